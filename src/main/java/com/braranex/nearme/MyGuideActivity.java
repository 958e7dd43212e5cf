/*
 * Shows the user's personal guide as four summary buttons (favourites, visits, comments and recent
 * searches), an edition spinner and a sync status bar. onCreate inflates a shared button layout
 * into each section and prepares the spinner and sync bar. onResume selects the active edition and
 * fills the buttons through setup. Between resume and pause the activity observes the
 * MyGuideStore; each notification is posted to the UI thread, refreshes the sync bar, and rebuilds
 * the buttons when a sync has just finished. Picking a different edition in the spinner switches
 * the application's data set, then refreshes the buttons.
 */
package com.braranex.nearme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.text.DateFormat;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import uk.braranex.gbg.locations.SearchResultItem;
import uk.braranex.gbg.myguide.MyGuideStore;

public class MyGuideActivity extends Activity implements OnItemSelectedListener, Observer {

	/**
	 * Number of initial spinner selection callbacks to ignore before a selection is treated as a
	 * user choice.
	 */
	private static final int TOTAL_SPINNERS = 1;
	/**
	 * Counts ignored callbacks. Reset to 0 in onCreate.
	 */
	int mSpinnersInitialized = 0;
	private static final String LOGTAG = "MyGuideActivity";
	/**
	 * Taken from the application in onCreate. Every section count, launcher and sync-bar update
	 * reads from it.
	 */
	private MyGuideStore mMyGuide = null;

	private TextView mSyncStatusLabel;
	private ProgressBar mSyncProgress;
	private View mSyncPendingLabel;
	/**
	 * Sync state seen at the previous store notification. It lets update detect the change from
	 * syncing to finished.
	 */
	private boolean mWasSyncing = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myguide);

		GBGApplication gbgapp = (GBGApplication) getApplication();

		mMyGuide = gbgapp.getMyGuideStore();

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup favView = (ViewGroup) findViewById(R.id.favsll);
		// Inflating with a root attaches the button into the section container. setup later finds
		// it there by its myguidesection id.
		inflater.inflate(R.layout.infobutton, favView);

		ViewGroup visitsView = (ViewGroup) findViewById(R.id.visitsll);
		inflater.inflate(R.layout.infobutton, visitsView);

		ViewGroup commentsView = (ViewGroup) findViewById(R.id.commentsll);
		inflater.inflate(R.layout.infobutton, commentsView);

		ViewGroup recentsView = (ViewGroup) findViewById(R.id.recentll);
		inflater.inflate(R.layout.infobutton, recentsView);

		Spinner spinner = (Spinner) findViewById(R.id.spinner1);
		List<DataSet> editions = gbgapp.getEditionManager().getEditions();
		// The spinner is shown only when there is more than one edition to choose from.
		if (editions.size() > 1) {
			ArrayAdapter<DataSet> dataAdapter = new ArrayAdapter<DataSet>(this,
					android.R.layout.simple_spinner_item, editions);
			dataAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(dataAdapter);
			spinner.setVisibility(View.VISIBLE);
		} else {
			spinner.setVisibility(View.GONE);
		}

		// Resetting the counter means the first selection callback after creation does not switch
		// editions.
		mSpinnersInitialized = 0;
		
		// This must run after setContentView because it looks up the sync bar views.
		setupSyncBar();
	}

	@Override
	public void onDestroy() {
		Log.d(LOGTAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public void onStart() {
		Log.d(LOGTAG, "onStart");
		super.onStart();
	}

	@Override
	public void onStop() {
		Log.d(LOGTAG, "onStop");
		super.onStop();
	}

	@Override
	public void onRestart() {
		Log.d(LOGTAG, "onRestart");
		super.onRestart();
	}

	@Override
	protected void onPause() {
		Log.d(LOGTAG, "onPause");
		// Stops observing while paused, so store notifications do not update a hidden screen. This
		// pairs with addObserver in onResume.
		mMyGuide.deleteObserver(this);
		GBGApplication gbgapp = (GBGApplication) getApplication();
		gbgapp.pauseGPS();
		super.onPause();
	}

	@Override
	protected void onResume() {
		Log.d(LOGTAG, "onResume");
		Spinner spinner = (Spinner) findViewById(R.id.spinner1);
		spinner.setOnItemSelectedListener(this);
		GBGApplication gbgapp = (GBGApplication) getApplication();

		DataSet edition = gbgapp.getActiveDataSet();
		List<DataSet> editions = gbgapp.getEditionManager().getEditions();
		// This selects the currently active edition. Because onItemSelected skips its first
		// callback, this initial selection does not trigger a data switch.
		spinner.setSelection(editions.indexOf(edition));
		
		setup();

		gbgapp.resumeGPS();
		// The observer is registered after setup, so notifications arrive once the buttons and
		// sync bar are filled.
		mMyGuide.addObserver(this);

		super.onResume();
	}

	// Setup the links to the other views.
	public void setup() {
		// Each of the four sections follows the same steps: find the inflated button, set its
		// title, count the matching items in the store and show the count as a subtitle. A count
		// of 0 shows a hint instead and clears the click listener, so the button does nothing.
		// Otherwise the button opens the matching list. It runs on resume, after an edition switch
		// and after a sync finishes.
		View myGuide;
		ImageView buttonImage;
		TextView buttonTitle;
		TextView buttonSubTitle;
		int numLocs;

		myGuide = ((LinearLayout) findViewById(R.id.favsll))
				.findViewById(R.id.myguidesection);
		buttonTitle = ((TextView) myGuide.findViewById(R.id.buttontitle));
		buttonTitle.setText("My Favourites");
		numLocs = mMyGuide.getFavouriteLocations().length;
		String subText = numLocs + " favourites.";
		if (numLocs == 0){
			subText = "No Favourites. To add favourites, click the button in the title when viewing a pub.";
			myGuide.setOnClickListener(null);
		} else
			myGuide.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startBookmarks(v);
				}
			});
		buttonSubTitle = ((TextView) myGuide.findViewById(R.id.buttonsubtitle));
		buttonSubTitle.setText(subText);
		buttonImage = ((ImageView) myGuide.findViewById(R.id.buttonimage));
		buttonImage.setImageResource(R.drawable.est_favourite);
		buttonImage.setScaleType(ScaleType.CENTER_INSIDE);

		myGuide = ((LinearLayout) findViewById(R.id.visitsll))
				.findViewById(R.id.myguidesection);
		buttonTitle = ((TextView) myGuide.findViewById(R.id.buttontitle));
		buttonTitle.setText("My Visits");
		numLocs = mMyGuide.getVisitedLocations().length;
		subText = numLocs + " visited pubs and breweries";
		if (numLocs == 0){
			subText = "No visited locations. You can mark a location as visited on its review page";
			myGuide.setOnClickListener(null);
		} else
			myGuide.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startVisits(v);
				}
			});
		buttonSubTitle = ((TextView) myGuide.findViewById(R.id.buttonsubtitle));
		buttonSubTitle.setText(subText);
		buttonImage = ((ImageView) myGuide.findViewById(R.id.buttonimage));
		buttonImage.setImageResource(R.drawable.est_visited);
		buttonImage.setScaleType(ScaleType.CENTER_INSIDE);

		myGuide = ((LinearLayout) findViewById(R.id.commentsll))
				.findViewById(R.id.myguidesection);
		buttonTitle = ((TextView) myGuide.findViewById(R.id.buttontitle));
		buttonTitle.setText("My Comments");
		numLocs = mMyGuide.getReviewedLocations().length;
		subText = numLocs + " comments.";
		if (numLocs == 0){
			subText = "No comments. You can add a comment on a location's review screen";
			myGuide.setOnClickListener(null);
		} else
			myGuide.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startComments(v);
				}
			});
		buttonSubTitle = ((TextView) myGuide.findViewById(R.id.buttonsubtitle));
		buttonSubTitle.setText(subText);
		buttonImage = ((ImageView) myGuide.findViewById(R.id.buttonimage));
		buttonImage.setImageResource(R.drawable.est_comment);
		buttonImage.setScaleType(ScaleType.CENTER_INSIDE);
		

		myGuide = ((LinearLayout) findViewById(R.id.recentll))
				.findViewById(R.id.myguidesection);
		buttonTitle = ((TextView) myGuide.findViewById(R.id.buttontitle));
		buttonTitle.setText("My Recent Searches");
		numLocs = mMyGuide.getRecents().size();
		// With 3 recent searches and max_recents of 10, the subtitle reads "3/10 recent searches."
		subText = numLocs +"/"+getResources().getInteger(R.integer.max_recents)+" recent searches.";
		
		if (numLocs == 0){
			subText = "No recent searches. This will list your last "+getResources().getInteger(R.integer.max_recents)+" recent searches.";
			myGuide.setOnClickListener(null);
		} else
			myGuide.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startRecents(v);
				}
			});
		buttonSubTitle = ((TextView) myGuide.findViewById(R.id.buttonsubtitle));
		buttonSubTitle.setText(subText);
		buttonImage = ((ImageView) myGuide.findViewById(R.id.buttonimage));
		buttonImage.setImageResource(R.drawable.myguide_recents);
		buttonImage.setScaleType(ScaleType.CENTER_INSIDE);
		
		// Refreshed here too, so the sync bar matches the store whenever the counts are rebuilt.
		updateSyncBar();
	}

	/**
	 * Passes the favourites array itself as an extra, flagged as a favourites list, to the results
	 * screen. CLEAR_TOP with SINGLE_TOP reuses an existing results activity in the task and
	 * removes any activities above it.
	 */
	public void startBookmarks(View v) {

		SearchResultItem[] favourites = mMyGuide.getFavouriteLocations();

		Intent i = new Intent(this, ResultsActivity.class);
		Params.setIsFavourites(i, true);
		Params.setFavouriteType(i, Params.FAVTYPE_FAVOURITES);
		Params.setResultList(i, favourites);
		Params.setTitle(i, "My Favourites");
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(i);
	}

	/**
	 * Same as startBookmarks, but sends the visited locations tagged with the visits type.
	 */
	public void startVisits(View v) {

		SearchResultItem[] resultItems = mMyGuide.getVisitedLocations();

		Intent i = new Intent(this, ResultsActivity.class);
		Params.setFavouriteType(i, Params.FAVTYPE_VISITS);
		Params.setIsFavourites(i, true);
		Params.setResultList(i, resultItems);
		Params.setTitle(i, "My Visits");
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(i);
	}

	/**
	 * Unlike favourites and visits, no list is passed; the comments screen is started with a bare
	 * intent.
	 */
	public void startComments(View v) {
		Intent i = new Intent(this, CommentsActivity.class);
		startActivity(i);
	}

	public void startRecents(View v) {
		Intent i = new Intent(this, RecentSearchActivity.class);
		startActivity(i);
	}

	/**
	 * Back asks the application to exit rather than just finishing this activity.
	 */
	@Override
	public void onBackPressed() {		
		((GBGApplication) getApplication()).exitAppFromActivity(this);
	}

	@Override
	public void onItemSelected(AdapterView<?> adapter, View view, int pos,
			long id) {

		// Ignores the first TOTAL_SPINNERS callbacks, which come from the spinner's initial
		// selection rather than the user.
		if (mSpinnersInitialized < TOTAL_SPINNERS) {
			mSpinnersInitialized++;
		} else {
			GBGApplication gbgapp = (GBGApplication) getApplication();
			// The busy dialog brackets setData, which runs on the UI thread. If setData throws
			// IOException, the trace is printed and the screen still refreshes from whichever data
			// set is active.
			gbgapp.showBusyDialog("Switching Edition...", this);
			try {
				DataSet edition = (DataSet) adapter.getItemAtPosition(pos);
				gbgapp.setData(edition);
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
			gbgapp.hideBusyDialog();
			setup();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		
	}

	/**
	 * Caches the sync bar views for updateSyncBar, and makes a tap anywhere on the bar start a
	 * sync in the store.
	 */
	private void setupSyncBar(){
		View syncBar = findViewById(R.id.sync_bar);
		
		mSyncStatusLabel = (TextView)findViewById(R.id.sync_status);
		mSyncProgress = (ProgressBar)findViewById(R.id.sync_progress);
		mSyncPendingLabel = findViewById(R.id.sync_pending);
		
		mSyncStatusLabel.setText("Sync Status: Initialising");
		syncBar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mMyGuide.startSync();
			}
		});
		
		updateSyncBar();
	}
	
	/**
	 * Status precedence: an active sync first, then the last error, then the time of the last
	 * sync, then "not yet synced". The pending marker and progress bar use INVISIBLE, so they keep
	 * their space and the bar does not shift.
	 */
	private void updateSyncBar(){
		if (mMyGuide.isSyncing()) {
			mSyncStatusLabel.setText("Syncing...");
		}
		else if (mMyGuide.lastSyncError() != null){
			mSyncStatusLabel.setText("Sync Error: " + mMyGuide.lastSyncError());
		}
		else if (mMyGuide.lastSynced() != null){
			DateFormat fmt = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
			mSyncStatusLabel.setText("Synced: " + fmt.format(mMyGuide.lastSynced()));
		}
		else {
			mSyncStatusLabel.setText("Not yet Synced");
		}
		
		mSyncPendingLabel.setVisibility((mMyGuide.hasPending() == true ? View.VISIBLE : View.INVISIBLE));
		mSyncProgress.setVisibility((mMyGuide.isSyncing() == true ? View.VISIBLE : View.INVISIBLE));
		
	}
	
	@Override
	public void update(Observable observable, Object data) {
		Log.d(LOGTAG, "My Guide Updated");
		// The observer callback may come from a non-UI thread, so all view work is posted to the
		// UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				updateSyncBar();
				
				// The lists are rebuilt only when a sync has just ended, not on every
				// notification.
				if (mWasSyncing && !mMyGuide.isSyncing()){
					//List has changed so update
					setup();
				}
				mWasSyncing = mMyGuide.isSyncing();
			}
		}); 
	}
}
