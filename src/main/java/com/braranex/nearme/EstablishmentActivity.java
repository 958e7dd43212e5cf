/*
 * Shows one pub or brewery as a tabbed screen. onCreate reads the reference, type, coordinates and
 * search location from the launching intent and asks the application to load that establishment.
 * It then adds child activities as tabs, copying into each one's intent the extras it needs.
 * Review and Map are always added, while Info, Facilities and Beers depend on what the loaded data
 * holds. Favourite toggling goes through the shared MyGuideStore, and GPS is paused and resumed
 * with the activity.
 */
package com.braranex.nearme;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.SQLException;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TabHost;

import java.io.IOException;

import uk.braranex.gbg.locations.LocationType;
import uk.braranex.gbg.locations.SearchResultItem;
import uk.braranex.gbg.myguide.MyGuideStore;

public class EstablishmentActivity extends TabActivity {
	public static final int DIALOG_TASTER = 0;
	/**
	 * The establishment reference and type, kept so the favourite methods can pass them to the
	 * MyGuideStore.
	 */
	int mLocid;
	int mCurrentTab = 0;
	LocationType mLocType;

	MyGuideStore mMyGuide;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.establishmenttabs);

		GBGApplication app = (GBGApplication) getApplication();
		mMyGuide = app.getMyGuideStore();

		ImageButton favButton = (ImageButton) this.findViewById(R.id.addfavouritebutton);

		mLocid = Params.getResultRef(getIntent());
		LocationType resultType = Params.getLocType(getIntent());

		// An intent without a type is treated as a pub for loading, for the tab checks and in
		// every child intent.
		if (resultType == null) {
			resultType = LocationType.PUB;
		}
		mLocType = resultType;
		double estLat = Params.getLatitude(getIntent());
		double estLon = Params.getLongitude(getIntent());
		Location searchLocation = Params.getSearchLocation(getIntent());

		// Only pubs and breweries are loaded here. Load errors are printed and onCreate goes on
		// building the tabs.
		try {
			if (resultType == LocationType.PUB) {
				app.loadPub(mLocid);
			} else if (resultType == LocationType.BREWERY) {
				app.loadBrewery(mLocid);
			}
		} catch (ClassNotFoundException cnfe) {
			cnfe.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}

		Intent intent = null;
		TabHost.TabSpec spec = null;

		TabHost tabHost = getTabHost(); // The activity TabHost

		// A pub always gets the Info tab. A brewery gets it only when it has at least one of
		// address, phone, web or organisation. Because of short-circuiting, currentBrewery() is
		// called only for breweries.
		if (resultType != LocationType.BREWERY || app.currentBrewery().address1 != null
				|| app.currentBrewery().tel != null || app.currentBrewery().web != null
				|| app.currentBrewery().organisation != null) {
			intent = new Intent().setClass(this, EstablishmentInfoActivity.class);

			Params.setResultRef(intent, mLocid);
			Params.setLocType(intent, resultType);
			Params.setLatitude(intent, estLat);
			Params.setLongitude(intent, estLon);
			Params.setSearchLocation(intent, searchLocation);

			// Passes the near-me flag on unchanged from the launching intent.
			Params.setIsNearmeSearch(intent, Params.getIsNearmeSearch(getIntent()));

			spec = tabHost
					.newTabSpec("Info")
					.setIndicator("Info", getResources().getDrawable(R.drawable.icon_info))
					.setContent(intent);
			tabHost.addTab(spec);
		}

		intent = new Intent().setClass(this, EstablishmentReviewActivity.class);
		Params.setLocType(intent, resultType);
		Params.setResultRef(intent, mLocid);
		Params.setSearchLocation(intent, searchLocation);
		spec = tabHost
				.newTabSpec("Review")
				.setIndicator("Review", getResources().getDrawable(R.drawable.icon_review))
				.setContent(intent);
		tabHost.addTab(spec);

		// SQL or IO failures leave facs null, and an empty array has the same effect: the
		// Facilities tab is simply not added.
		int[] facs = null;

		try {
			facs = app.getCurrentEstablishmentFacilities();
		} catch (SQLException e) {
		} catch (IOException e) {
		}
		if (facs == null || facs.length <= 0) {

		} else {
			intent = new Intent().setClass(this, EstablishmentFacilitiesActivity.class);
			Params.setLocType(intent, resultType);
			Params.setFacilities(intent, facs);
			spec = tabHost
					.newTabSpec("Facilities")
					.setIndicator("Facilities", getResources().getDrawable(R.drawable.icon_features))
					.setContent(intent);
			tabHost.addTab(spec);
		}

		// breweries only get a beers tab when they have beers listed
		if (resultType != LocationType.BREWERY || (app.currentBrewery().beers.size() > 0)) {

			intent = new Intent().setClass(this, EstablishmentBeersActivity.class);
			Params.setLocType(intent, resultType);
			Params.setSearchLocation(intent, searchLocation);
			spec = tabHost
					.newTabSpec("Beers")
					.setIndicator("Beers", getResources().getDrawable(R.drawable.icon_beers))
					.setContent(intent);
			tabHost.addTab(spec);
		}

		// The Map tab gets the whole result list and favourites flag from the launching intent,
		// not only this establishment's position, and is told it is not the overview map.
		intent = new Intent().setClass(this, GBGMapActivity.class);
		Params.setIsOverview(intent, false);
		Params.setLocType(intent, resultType);
		SearchResultItem[] allResults = Params.getResultList(getIntent());
		Params.setResultList(intent, allResults);
		Params.setIsFavourites(intent, Params.getIsFavourites(getIntent()));
		spec = tabHost
				.newTabSpec("Map")
				.setIndicator("Map", getResources().getDrawable(R.drawable.icon_map))
				.setContent(intent);
		tabHost.addTab(spec);

		// Index zero is the first tab added, so a pub opens on Info. A brewery with no contact
		// details opens on Review.
		tabHost.setCurrentTab(0);

		setTitle(app.currentEstablishment().name);

		// The favourite button is hidden for every establishment type.
		favButton.setVisibility(View.GONE);
	}

	/**
	 * Returning false from here and from onPrepareOptionsMenu means no options menu is displayed.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {

		return false;
	}

	/**
	 * Any selected item flips this establishment's favourite state before the default handling
	 * runs.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		if (mMyGuide.isFavourite(mLocid, mLocType)) {
			mMyGuide.removeFavourite(mLocid, mLocType);
		} else {
			mMyGuide.addFavourite(mLocid, mLocType);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		final GBGApplication app = (GBGApplication) getApplication();

		// GPS is paused before the superclass call and resumed before super.onResume, so location
		// updates follow the activity's visibility.
		app.pauseGPS();
		super.onPause();
	}

	@Override
	protected void onResume() {
		final GBGApplication app = (GBGApplication) getApplication();
		final AccountInformation account = app.getAccountDetails();
		if (account.hasValidSubscription()) {
		}
		app.resumeGPS();
		super.onResume();
	}

	/**
	 * Create popup dialogs - initialise if necessary
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		AlertDialog.Builder adb;

		Dialog dialog = null;

		switch (id) {
		case (DIALOG_TASTER): {
			// alert box offering the account screen or closing
			adb = new AlertDialog.Builder(this);
			adb.setTitle(getString(R.string.taster_dialog_title));
			adb.setMessage(getString(R.string.taster_dialog_body));

			adb.setPositiveButton(getText(R.string.taster_dialog_account_button),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							final Intent i = new Intent(EstablishmentActivity.this, AccountActivity.class);
							EstablishmentActivity.this.startActivity(i);
						}
					});
			adb.setNegativeButton(getText(R.string.taster_dialog_close_button),
					new DialogInterface.OnClickListener() {
						// The close button adds no action of its own. The dialog dismisses itself
						// on any button press.
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
						}
					});
			dialog = adb.create();
			break;
		}
		}
		return dialog;
	}

	/**
	 * Only a full data set may change favourites; a taster data set shows DIALOG_TASTER instead.
	 * The button is tinted red when added, and semi-transparent black (alpha 153 of 255) when
	 * removed.
	 */
	public void onAddToFavouritesClick(View v) {
		final GBGApplication app = (GBGApplication) getApplication();
		final DataSet ds = app.getActiveDataSet();

		if (ds.isFull()) {
			if (mMyGuide.isFavourite(mLocid, mLocType)) {
				mMyGuide.removeFavourite(mLocid, mLocType);
				((ImageButton) v).setColorFilter(Color.argb(153, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
			} else {
				mMyGuide.addFavourite(mLocid, mLocType);
				((ImageButton) v).setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
			}
		} else {
			showDialog(DIALOG_TASTER);
		}
	}
}
