/*
 * Shows one beer's brewery and the pubs that list it, as two lists of tappable rows. The beer is
 * looked up from the ID in the launching intent. With no ID, or a lookup that fails, the activity
 * finishes at once. Each pub row stores its pub reference as its view ID, which PubClickListener
 * reads to open EstablishmentActivity, while the brewery row opens that activity for the beer's
 * brewID. GPS is resumed and paused along with the activity.
 */
package com.braranex.nearme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;

import uk.braranex.gbg.locations.EstablishmentLoc;
import uk.braranex.gbg.locations.LocationFacilityDefines;
import uk.braranex.gbg.locations.LocationType;
import uk.braranex.gbg.locations.NewEstablishment;
import uk.braranex.gbg.myguide.MyGuideStore;

public class BeerLinkActivity extends Activity {

	private Beer mBeer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String beerId = Params.getBeerID(getIntent());
		if (beerId == null) {
			finish();
			return;
		}
		// Any exception from the lookup is treated like a missing beer, so the else branch below
		// finishes the activity.
		try {
			mBeer = ((GBGApplication)getApplication()).getBeer(beerId);
		} catch (Exception e) {
			mBeer = null;
		}
		if (mBeer != null) {
			setContentView(R.layout.beerlinks);
			setTitle(mBeer.name);
			
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// brew
			int brewId = mBeer.brewID;
			LinearLayout llbrews = (LinearLayout)findViewById(R.id.brewlist);
			// A negative brewID shows the placeholder row. A brewery lookup that throws or returns
			// null adds no row at all, leaving the list empty rather than showing the placeholder.
			if (brewId >= 0) {
				EstablishmentLoc brewLoc = null;
				try {
					brewLoc = ((GBGApplication)getApplication()).getBreweryLoc(brewId);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if (brewLoc != null) {
					View brewListItem = inflater.inflate(R.layout.listview_item, llbrews, false);
				    TextView tv = (TextView)brewListItem.findViewById(R.id.text1);
				    tv.setText(brewLoc.name);
	
				    // The listener reads mBeer.brewID rather than the view, so the brewery row
				    // needs no ID of its own.
				    brewListItem.setOnClickListener(new BrewClickListener(this));
	
				    brewListItem.setClickable(true);
				    llbrews.addView(brewListItem);
				}
			} else {
				TextView brewListItem = (TextView)inflater.inflate(R.layout.listview_item, llbrews, false);
				TextView tv = (TextView)brewListItem.findViewById(R.id.text1);
				tv.setText("No Brewery Listed");
				llbrews.addView(brewListItem);
			}

			// pubs
			LinearLayout llpubs = (LinearLayout)findViewById(R.id.publist);
			if (mBeer.pubs.size() == 0) {
				TextView pubListItem = (TextView)inflater.inflate(R.layout.listview_item, llpubs, false);
				TextView tv = (TextView)pubListItem.findViewById(R.id.text1);
				tv.setText("No Pubs Listed");
				llpubs.addView(pubListItem);
			} else {
				for(int i = 0; i < mBeer.pubs.size(); i++) {
					buildResult(llpubs, mBeer.pubs.get(i));
				}
			}
		} else {
			finish();
		}
	}

	/**
	 * Builds one result row for a pub reference and appends it to addTo. If the pub lookup throws,
	 * nothing is added, so the visible list can be shorter than mBeer.pubs.
	 */
	public void buildResult(LinearLayout addTo, int pubRef) {
		MyGuideStore myGuide = ((GBGApplication)getApplication()).getMyGuideStore();
		NewEstablishment ne;
		try {
			ne = ((GBGApplication)getApplication()).getPub(pubRef);
		} catch (Exception e) {
			return;
		}
		
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.resulttablecell, addTo, false);
		view.setBackgroundResource(R.drawable.listbackselector);
					
		TextView tv = (TextView)view.findViewById(R.id.resultname);
		tv.setText(ne.name);
		
		tv = (TextView)view.findViewById(R.id.resultdistance);
		tv.setVisibility(TextView.INVISIBLE);

		tv = (TextView)view.findViewById(R.id.resultaddress);
		tv.setText(ne.region);
		
		LinearLayout llratings = (LinearLayout) view.findViewById(R.id.resultratings);
		LinearLayout llfeatures = (LinearLayout) view.findViewById(R.id.resultcellbottom);
		
		// Starts empty, so a failed facilities query still yields a row, just one without facility
		// icons.
		int[] facs = new int[0];
		try {
			facs = ((GBGApplication)getApplication()).getPubFacilities(pubRef);
		} catch (SQLException e) {
		} catch (IOException e) {
		}
		
		for(int count = 0;count < facs.length;count++) {
			int i = facs[count];
			
				ImageView iv = new ImageView(this);
				try {
				// A NullPointerException while setting the icon is swallowed, and the ImageView is
				// still added with no background.
				iv.setBackgroundDrawable(((GBGApplication)getApplication()).getCamraIcon(i));
				} catch(NullPointerException e) {
				}
				
				// Special facilities go with the rating icons; all others go in the bottom strip
				// of the row.
				if (LocationFacilityDefines.isSpecialFacility(i)) {
					llratings.addView(iv);
				} else {
					llfeatures.addView(iv);
				}
			
		}

		// The pub reference doubles as the view ID so that PubClickListener can recover it with
		// getId.
		view.setId(pubRef);
		view.setOnClickListener(new PubClickListener(this));

		// Icons from the user's own guide come after the facility icons: one if a review exists
		// and one if the pub has been visited.
		if (myGuide.hasReview(pubRef, LocationType.PUB)) {
			ImageView iv = new ImageView(this);
			iv.setBackgroundResource(R.drawable.est_comment);
			iv.setId(100);
			llratings.addView(iv);
		}

		if (myGuide.hasVisited(pubRef, LocationType.PUB)) {
			ImageView iv = new ImageView(this);
			iv.setBackgroundResource(R.drawable.est_visited);
			iv.setId(101);
			llratings.addView(iv);
		}

		addTo.addView(view);
		addTo.invalidate();
		
	}

	@Override
	protected void onPause() {
		((GBGApplication)getApplication()).pauseGPS();
		super.onPause();
	}
	
	@Override
	public void onResume() {
		((GBGApplication)getApplication()).resumeGPS();
		super.onResume();
	}

	public class PubClickListener implements View.OnClickListener {
		Context mContext;
		
		public PubClickListener(Context c) {
			mContext = c;
		}
	
		@Override
		public void onClick(View v) {
			Intent i = new Intent(mContext, EstablishmentActivity.class);
			Params.setResultRef(i, v.getId());
			Params.setLocType(i, LocationType.PUB);
			mContext.startActivity(i);
		}
	}

	public class BrewClickListener implements View.OnClickListener {
		Context mContext;
		
		public BrewClickListener(Context c) {
			mContext = c;
		}
	
		@Override
		public void onClick(View v) {
			Intent i = new Intent(mContext, EstablishmentActivity.class);
			Params.setResultRef(i, mBeer.brewID);
			Params.setLocType(i, LocationType.BREWERY);
			mContext.startActivity(i);
		}
	}
}
