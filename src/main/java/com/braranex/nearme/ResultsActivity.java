/*
 * Shows pub and brewery search hits as a scrolling list of rows and opens the detail screen for a
 * tapped row. The hits come from the launching intent, or from a background nearest-establishment
 * search. That search runs straight away from the intent's location, or after the first GPS fix
 * when this is a near-me search. Rows are built in order, and each row's view id indexes the
 * parallel arrays mResultRefs, mLats, mLons and mCompasses, so these must stay aligned. Later
 * location and bearing callbacks update distances and compass needles in place. On resume, the
 * last opened row is refreshed to match changes in the personal guide.
 */
package com.braranex.nearme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import uk.braranex.gbg.locations.Brewery;
import uk.braranex.gbg.locations.EstablishmentLoc;
import uk.braranex.gbg.locations.LocatableItem;
import uk.braranex.gbg.locations.LocationFacilityDefines;
import uk.braranex.gbg.locations.LocationType;
import uk.braranex.gbg.locations.LocationUtils;
import uk.braranex.gbg.locations.NewEstablishment;
import uk.braranex.gbg.locations.SearchResultItem;
import uk.braranex.gbg.locations.SearchType;
import uk.braranex.gbg.myguide.MyGuideStore;

/**
 * Handles taps on pub rows itself, and receives location fixes and bearing changes through
 * GBGLocationListener.
 */
public class ResultsActivity extends Activity implements View.OnClickListener, GBGLocationListener{
	/**
	 * Personal guide store, queried for review, visited and favourite flags when rows are drawn or
	 * refreshed.
	 */
	private MyGuideStore mMyGuide; 
    /**
     * After buildResultsList finishes, this array holds only the refs that produced rows, so a
     * row's view id is a valid index into it.
     */
    private SearchResultItem[] mResultRefs; // List of hits from GBG or web.
    /**
     * Its size just before a ref is appended gives that ref's row id.
     */
    private ArrayList<SearchResultItem> mFinalResultRefs; // List of hits that are accessable to this customer.
    /**
     * Filled in row order by the build methods, so index i is the position of the row with id i.
     */
    private ArrayList<Double> mLats;	//Latitudes for the locations as the results are built.
    private ArrayList<Double> mLons;
    /**
     * One compass per row, in row order; created only for near-me searches, and otherwise stays
     * null.
     */
    private ArrayList<CompassPoint> mCompasses;
    /**
     * Last row opened; onResume uses it to refresh that single row.
     */
    private View mHighlighted;
    private boolean mWantLocation = false; // Whether or not we need to get the current location from the GPS
    								//That is, search nearest search type.
    private int mFirstPubIndex = -1;
    private int mFirstBrewIndex = -1;
    // This can be derived from the search location:
    // whether it was null or not. TODO
    private boolean mWantDistanceFromMe;
    /**
     * Centre for distance text; null when no location was given, and set by the first fix in
     * near-me mode.
     */
    private Location mSearchLocation;
    
    /**
     * Dialog id passed to showDialog and matched in onCreateDialog.
     */
    public static final int DIALOG_TASTER = 0;
    
    /**
     * Favourites mode hides the map button and, on resume, drops rows that no longer qualify.
     */
    private boolean mFavourites;
    /**
     * Either Params.FAVTYPE_FAVOURITES or Params.FAVTYPE_VISITS, deciding which guide flag a row
     * must keep.
     */
    private int mFavType;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // onRetainNonConfigurationInstance returns null, so this is null and the layout and
        // content are rebuilt on every create.
        Object retainedData = getLastNonConfigurationInstance();
        if (retainedData == null)
        {
        	setContentView(R.layout.results);
        	buildContent();
        }
    }
    
    /**
     * Resets state from the current intent and takes one of three paths: wait for GPS, search in
     * the background, or build rows from a list passed in.
     */
    private void buildContent()
    {
    	GBGApplication app = ((GBGApplication) getApplication());
    	mMyGuide = app.getMyGuideStore();
        mSearchLocation = null;
        mResultRefs = null;
        mHighlighted = null;
    	mFavourites = Params.getIsFavourites(getIntent());
    	mFavType = Params.getFavouriteType(getIntent());
        String title = Params.getTitle(getIntent());
        if (title != null)
        {
        	setTitle(title);
        }
        else
        {
        	setTitle("Search Results");
        }
        
        mSearchLocation = 
        		Params.getSearchLocation(getIntent());
        mWantLocation = Params.getIsNearmeSearch(getIntent());
        // Example: not favourites and no search location gives true, so each later GPS fix
        // rewrites the row distances.
        mWantDistanceFromMe = (mSearchLocation == null) && !mFavourites;
        // The search is deferred until onUpdateLocation delivers the first fix.
        if (mWantLocation) // This may arrive later
        {
        	app.showBusyDialog("Determining your location", this);
        	app.startLocation(this);
        }
        else
        {
        	mResultRefs = Params.getResultList(getIntent());
        	// No list supplied: search around the given location off the UI thread, with a busy
        	// dialog until onPostExecute.
        	if (mResultRefs == null)
        	{
        		app.showBusyDialog("Searching...", this);
        		new SearchLocation().execute(mSearchLocation);
        	}
        	else
        		buildResultsList();
        }
    }
    
    /**
     * Returning null means nothing survives a configuration change; onCreate rebuilds from the
     * intent instead.
     */
    public Object onRetainNonConfigurationInstance() {
		return null;
}
    
    // There's a chance that we might receive focus from the estab view or a
    // favourite removal.
    @Override
    protected void onNewIntent(Intent intent)
    {
    	// Must come before buildContent, which reads every parameter through getIntent.
    	setIntent(intent);
    	buildContent();
    	super.onNewIntent(intent);
    }
    
    @Override
    public void onResume()
    {
    	((GBGApplication) getApplication()).resumeGPS();
    	Object retainedData = getLastNonConfigurationInstance();
        if (retainedData == null)
        {
	    	if (mHighlighted != null)
	    	{
	    		// The view id indexes the compacted mResultRefs, so it maps directly to this row's
	    		// ref.
	    		SearchResultItem loc = mResultRefs[mHighlighted.getId()];
	    		LinearLayout llratings = (LinearLayout) mHighlighted
				.findViewById(R.id.resultratings);
		    	LinearLayout.LayoutParams ratingsLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,	LayoutParams.WRAP_CONTENT);
		    	ratingsLayout.setMargins(4, 0, 4, 0);
		    		
				// Existing icons are removed first so re-adding below never doubles them after the
				// detail screen changes the guide.
				ImageView favouriteIcon = (ImageView) llratings
						.findViewById(FAVOURITE_ICON_ID);
				if (favouriteIcon != null)
					llratings.removeView(favouriteIcon);
				ImageView commentIcon = (ImageView) llratings
						.findViewById(COMMENT_ICON_ID);
				if (commentIcon != null)
					llratings.removeView(commentIcon);
				ImageView visitedIcon = (ImageView) llratings
						.findViewById(VISITED_ICON_ID);
				if (visitedIcon != null)
					llratings.removeView(visitedIcon);	
				
				// Only pub rows get their review and visited icons refreshed here.
				if (mResultRefs[mHighlighted.getId()].getType() == LocationType.PUB)
				{
					if (mMyGuide.hasReview(loc.getRefId(), loc.getType()))
					{
						ImageView commentView = new ImageView(ResultsActivity.this);
						commentView.setBackgroundResource(R.drawable.est_comment);
						commentView.setId(COMMENT_ICON_ID);
						llratings.addView(commentView, ratingsLayout );
					}
					if (mMyGuide.hasVisited(loc.getRefId(), loc.getType()))
					{
						ImageView visitedView = new ImageView(ResultsActivity.this);
						visitedView.setBackgroundResource(R.drawable.est_visited);
						visitedView.setId(VISITED_ICON_ID);
						llratings.addView(visitedView, ratingsLayout);
					}
				}
				// Only want to remove/replace the current - not all in the list.
				if (mFavourites)
		    	{
					// This may have changed
			    	if (mFavType == Params.FAVTYPE_FAVOURITES && !mMyGuide.isFavourite(loc.getRefId(), loc.getType()))
			    	{
			    		// Removing the view leaves other rows' ids untouched, so they still index
			    		// the parallel arrays correctly.
			    		LinearLayout rl = (LinearLayout) mHighlighted.getParent();
			    		rl.removeView(mHighlighted);
			    		// When the last favourite goes, a text row takes its place so the list is
			    		// not blank.
			    		if (rl.getChildCount() == 0) // Show placholder
			    		{
			    			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    	    	View view = inflater.inflate(R.layout.listview_item, rl, false);
			    	    	((TextView) view.findViewById(R.id.text1)).setText("No favourites!");
			    	    	rl.addView(view);
			    		}
			    	}// This may have changed
			    	if (mFavType == Params.FAVTYPE_VISITS && !mMyGuide.hasVisited(loc.getRefId(), loc.getType()))
			    	{
			    		LinearLayout rl = (LinearLayout) mHighlighted.getParent();
			    		rl.removeView(mHighlighted);
			    		if (rl.getChildCount() == 0) // Show placholder
			    		{
			    			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    	    	View view = inflater.inflate(R.layout.listview_item, rl, false);
			    	    	((TextView) view.findViewById(R.id.text1)).setText("No Visits!");
			    	    	rl.addView(view);
			    		}
			    	}
		    	}
	    	}
	    	// Restarts location updates after a pause, except in favourites mode, with no search
	    	// location, or when the location was set by the app (provider "appset").
	    	if (!mFavourites &&
	    			// An app set latlon gives "appset." NOT null
	    			(mSearchLocation != null) && !mSearchLocation.getProvider().equals("appset"))
	    		((GBGApplication) getApplication()).startLocation(this);
        }
        	
    	super.onResume();
    }
    
    /**
     * Fixed ids let onResume find and replace the icons inside a row's ratings layout.
     */
    private static final int COMMENT_ICON_ID = 100;
    
    private static final int VISITED_ICON_ID = 101;
    
    private static final int FAVOURITE_ICON_ID = 102;
    
    /**
     * Clears the list, resets the parallel lists, builds one row per ref, then compacts
     * mResultRefs. Example: 5 refs where ref 2 has no location gives 4 rows with ids 0 to 3, and
     * mResultRefs becomes length 4.
     */
    public void buildResultsList()
    {
    	LinearLayout rl = (LinearLayout) findViewById(R.id.resultslist);
    	rl.removeAllViews();
    	if (mFavourites)
    	{
    		LinearLayout ll = (LinearLayout) findViewById(R.id.resultslinearlayout);
    		Button b = (Button) findViewById(R.id.resultsmapbutton);
    		ll.removeView(b);
    	}
    	mLons = new ArrayList<Double>();
    	mLats = new ArrayList<Double>();
    	mFinalResultRefs = new ArrayList<SearchResultItem>();
    	Location currentLoc = mSearchLocation;
    	// showDistanceAndCompass appends to this list on near-me searches, so it must exist before
    	// any row is built.
    	if (Params.getIsNearmeSearch(getIntent()))
    		mCompasses = new ArrayList<CompassPoint>();
    	for (int i=0; i<mResultRefs.length; i++)
    	{
    		// A failure stops only this result, which is then not added to the final list; the
    		// loop goes on with the next ref.
    		try {
				buildResult(i,rl,currentLoc);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	// Replaces the original hits with only those that produced rows, so view ids and array
    	// indexes agree.
    	mResultRefs = new SearchResultItem[mFinalResultRefs.size()];
    	for (int n=0; n<mFinalResultRefs.size(); n++)
    		mResultRefs[n] = mFinalResultRefs.get(n);
    }
    
    /**
     * Looks up the ref's location to learn its type and skips refs with no location. It records
     * the first pub or brewery index and delegates row building, then appends the ref to the final
     * list after its row id was taken.
     */
    public void buildResult(int id, LinearLayout l, Location currentLoc) 
    		throws ClassNotFoundException, IOException
    {
    	GBGApplication app = (GBGApplication) getApplication();
    	EstablishmentLoc e = app.getEstablishmentLoc(mResultRefs[id],mFavourites);
    	if (e == null)
    	{
    		Log.e("ResultsActivity","Ref "+mResultRefs[id].getRefId() +", returned null location");
    		return;
    	}
    	switch (e.type)
    	{
    	case PUB:
    		// Set only once, so later pubs keep the first pub's index.
    		mFirstPubIndex = (mFirstPubIndex == -1) ? id : mFirstPubIndex;
    		buildPubResult(id, l, currentLoc);
    		break;
    	case BREWERY:
    		mFirstBrewIndex = (mFirstBrewIndex == -1) ? id : mFirstBrewIndex;
    		buildResultBrew(id, l, currentLoc);
    		break;
    	default:
    		Log.e("ResultsActivity","Unknown Location Type");
    	}
    	mFinalResultRefs.add(mResultRefs[id]);
    }
    
    /**
     * Writes the distance from searchCenter into the row. A null centre makes the text INVISIBLE,
     * so it still keeps its space. Near-me searches also add a 27 by 27 compass to the top line.
     */
    private void showDistanceAndCompass(
    		View view, LocatableItem location,
    		Location searchCenter)
    {
    	TextView tv = (TextView) view.findViewById(R.id.resultdistance);
    	if (searchCenter != null)
    	{
    		double distance =
    			location.distanceMeters(
    					searchCenter.getLatitude(), searchCenter.getLongitude());
    		
    		tv.setText(LocationUtils.distanceText(distance, 
    				((GBGApplication) getApplication())
        			.distanceUnits()));

			if (Params.getIsNearmeSearch(getIntent()))
			{
				tv.setPadding(0, 0, 5, 0);
				CompassPoint cp = new CompassPoint(
						this,
						location.lat, location.lon,
						27, 27, Color.BLACK);
				
				mCompasses.add(cp);
				
				// Rows closer than the configured threshold show the compass in its target state
				// instead of a needle.
				if (distance < getResources().getInteger(R.integer.compass_target_distance_meters))
			    	cp.setTarget(true );
				
				((LinearLayout)
						view.findViewById(R.id.resultcelltop)).addView(cp);
			}
    	}
    	else
			tv.setVisibility(TextView.INVISIBLE);
    }
    //TODO. Generalise pub/brew
    public void buildResultBrew(int result, LinearLayout layout, Location currentLoc) 
    				throws ClassNotFoundException, IOException {
        // Unlocked when the active data set is full or this is the first brewery; other rows get a
        // padlock.
        boolean full = (((GBGApplication) getApplication()).getActiveDataSet().isFull() ||
        				(result == mFirstBrewIndex));
        SearchResultItem loc = mResultRefs[result];
        
        Brewery brewery = ((GBGApplication) getApplication()).getBrewery(loc.getRefId());
        EstablishmentLoc brewLoc = ((GBGApplication) getApplication()).getBreweryLoc(loc.getRefId());
        // Equals this row's index after compaction, because the ref is appended to
        // mFinalResultRefs only after this method returns.
        int viewID = mFinalResultRefs.size();
        // Appended in the same order as rows, keeping mLats and mLons aligned with view ids.
        mLats.add(brewLoc.lat);
        mLons.add(brewLoc.lon);
    	LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	View view = inflater.inflate(R.layout.resulttablecell, layout, false);
        	view.setBackgroundResource(R.drawable.listbackselector);
        	if (!full)
			{
				ImageView padlockIcon = (ImageView) view
						.findViewById(R.id.resultaccessoryicon);
				padlockIcon.setImageResource(R.drawable.padlock);
			}
        	TextView nameView = (TextView) view.findViewById(R.id.resultname);
        	nameView.setText(brewery.name);
        	showDistanceAndCompass(view, brewery, currentLoc);
        	TextView addressView = (TextView) view
					.findViewById(R.id.resultaddress);
			addressView.setText(brewery.town);
			LinearLayout llratings = (LinearLayout) view.findViewById(R.id.resultratings);
	    	LinearLayout.LayoutParams ratingsLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,	LayoutParams.WRAP_CONTENT);
	    	ratingsLayout.setMargins(4, 0, 4, 0);
		    		
			if (full)
			{
				LinearLayout llfeatures = (LinearLayout) view
						.findViewById(R.id.resultcellbottom);
				LinearLayout.LayoutParams ivLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,	LayoutParams.WRAP_CONTENT);
				ImageView iv = new ImageView(this);
				BitmapDrawable img;
				try {
					// A lead icon goes first, with a right margin of half its width to separate it
					// from the facility icons. If it is missing, an empty ImageView is still
					// added.
					img = ((GBGApplication) getApplication())
							.getCamraIcons().getImage(0, 33);
					iv.setBackgroundDrawable(img);
					ivLayout.setMargins(0, 0, img.getBitmap().getWidth() / 2, 0);
				} catch (NullPointerException e) {
					// No icon? Move on
				}
				llfeatures.addView(iv, ivLayout);
				// One icon per facility code; a code with no icon still adds an empty view.
				int[] facs = ((GBGApplication) getApplication())
						.getBreweryFacilities(mResultRefs[result].getRefId());
				for (int count = 0; count < facs.length; count++) {
					int i = facs[count];
					iv = new ImageView(this);
					try {
						iv.setBackgroundDrawable(((GBGApplication) getApplication())
								.getCamraIcon(i));

					} catch (NullPointerException e) {
						// Do nothing. Missing term type, not in our DB
					}
					llfeatures.addView(iv);
					
				}
			}
			if (mMyGuide.hasReview(loc.getRefId(), loc.getType()))
			{
				ImageView commentView = new ImageView(ResultsActivity.this);
				commentView.setBackgroundResource(R.drawable.est_comment);
				commentView.setId(COMMENT_ICON_ID);
				llratings.addView(commentView, ratingsLayout );
			}
			if (mMyGuide.hasVisited(loc.getRefId(), loc.getType()))
			{
				ImageView visitedView = new ImageView(ResultsActivity.this);
				visitedView.setBackgroundResource(R.drawable.est_visited);
				visitedView.setId(VISITED_ICON_ID);
				llratings.addView(visitedView, ratingsLayout);
			}
    	view.setId(viewID);
        // Brewery rows use BrewClickListener, while pub rows use this activity's onClick.
        view.setOnClickListener(new BrewClickListener());
        layout.addView(view);
        layout.invalidate();
    }
    
    //TODO. Generalise pub/brew
    public void buildPubResult(int result, LinearLayout layout, Location currentLoc) 
    				throws ClassNotFoundException, IOException {
        /*
         * This flag dictates whether the item is padlocked.
         */
        
        GBGApplication app = ((GBGApplication) getApplication());
        // Same locking rule as breweries, keyed on the first pub index.
        boolean full = (app.getActiveDataSet().isFull() ||
        				(result == mFirstPubIndex));
        
        // Pub details supply the coordinates, name and region shown in the row.
        NewEstablishment ne = app.getPub(mResultRefs[result].getRefId());
        int viewID = mFinalResultRefs.size();
        mLats.add(ne.lat);
        mLons.add(ne.lon);
    	LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	View view = inflater.inflate(R.layout.resulttablecell, layout, false);
        	view.setBackgroundResource(R.drawable.listbackselector);
        	if (!full)
			{
				ImageView padlockIcon = (ImageView) view
						.findViewById(R.id.resultaccessoryicon);
				padlockIcon.setImageResource(R.drawable.padlock);
			}
        	TextView nameView = (TextView) view.findViewById(R.id.resultname);
        	nameView.setText(ne.name);
        	showDistanceAndCompass(view, ne, currentLoc);
        	TextView addressView = (TextView) view
					.findViewById(R.id.resultaddress);
			addressView.setText(ne.region);
			
			LinearLayout llratings = (LinearLayout) view.findViewById(R.id.resultratings);
			LinearLayout llfeatures = (LinearLayout) view
					.findViewById(R.id.resultcellbottom);
			LinearLayout.LayoutParams ratingsLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,	LayoutParams.WRAP_CONTENT);
	    	ratingsLayout.setMargins(4, 0, 4, 0);
	    	BitmapDrawable img;
			if (full)
			{
				LinearLayout.LayoutParams ivLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,	LayoutParams.WRAP_CONTENT);
				ImageView iv = new ImageView(this);
				try {
					img = ((GBGApplication) getApplication())
						.getCamraIcons().getImage(0, 32);
					iv.setBackgroundDrawable(img);
					ivLayout.setMargins(0, 0, img.getBitmap().getWidth() / 2, 0);
				} catch (NullPointerException e) {
					//No icon? Never mind. Move on
				}
				llfeatures.addView(iv, ivLayout);
				
				int[] facs = app
					.getPubFacilities(mResultRefs[result].getRefId());
				for (int count = 0; count < facs.length; count++) {
					int i = facs[count];
					iv = new ImageView(this);
					try {
						iv.setBackgroundDrawable(app.getCamraIcon(i));
					} catch (NullPointerException e) {
						// Do nothing. Missing term type, not in our DB
					}
					// Special facilities sit in the ratings row beside the review and visited
					// icons; the rest go in the features row.
					if (LocationFacilityDefines.isSpecialFacility(i))
						llratings.addView(iv, ratingsLayout);
					else
						llfeatures.addView(iv);
				}
			}
        view.setId(viewID);
        // Tapping a pub row lands in onClick below.
        view.setOnClickListener(this);
        SearchResultItem loc = mResultRefs[result];
        if (mMyGuide.hasReview(loc.getRefId(), loc.getType()))
		{
			ImageView commentView = new ImageView(ResultsActivity.this);
			commentView.setBackgroundResource(R.drawable.est_comment);
			commentView.setId(COMMENT_ICON_ID);
			llratings.addView(commentView, ratingsLayout );
		}
		if (mMyGuide.hasVisited(loc.getRefId(), loc.getType()))
		{
			ImageView visitedView = new ImageView(ResultsActivity.this);
			visitedView.setBackgroundResource(R.drawable.est_visited);
			visitedView.setId(VISITED_ICON_ID);
			llratings.addView(visitedView, ratingsLayout);
		}
		layout.addView(view);
        layout.invalidate();
    }
    
    @Override
    public void onClick(View view) {
        // Without a full data set, any row other than the first pub shows the subscription dialog
        // instead of opening.
        if (!((GBGApplication) getApplication()).getActiveDataSet().isFull() &&
        		(view.getId() != mFirstPubIndex))
        {
    		showDialog(DIALOG_TASTER);
        }
        else
        {
        	// Remembered so onResume can refresh this row after the detail screen returns.
        	mHighlighted = view;
        	//TODO: Set type of result here. To change establ view to take a more 
        	// generic ref as new type
	        Intent i = new Intent(this, EstablishmentActivity.class);
	        // The row id indexes the compacted arrays; the whole list is passed on so later
	        // screens need not search again.
	        Params.setResultRef(i,mResultRefs[view.getId()].getRefId());
	        Params.setLatitude(i,mLats.get(view.getId()));
	        Params.setLongitude(i,mLons.get(view.getId()));
	        Params.setIsFavourites(i, mFavourites);
	        Params.setSearchLocation(i, mSearchLocation);
	        Params.setIsNearmeSearch(i, Params.getIsNearmeSearch(getIntent()));
	        Params.setResultList(i, mResultRefs);
	        // Alternative would be to set an app-wide "currentEstablishment" value
	        startActivity(i);
        }
    	
    }
    
    // TODO: This assumes we have full data

    public void goToResultsMap(View v)
    {
    	// Opens the map in overview mode with every result and the search centre.
    	Intent i = new Intent().setClass(this, GBGMapActivity.class);
    	Params.setIsOverview(i, true);
    	Params.setResultList(i, mResultRefs);
        Params.setSearchLocation(i, mSearchLocation);
    	startActivity(i);
    }
    
    @Override
	public void onUpdateLocation(Location newLocation) {
		if (mWantLocation)
		{
			mWantLocation = false;
			mSearchLocation = newLocation;
			((GBGApplication) getApplication()).showBusyDialog("Searching...", this);
			new SearchLocation().execute(mSearchLocation);
		}
		else if ((mResultRefs != null ) && mWantDistanceFromMe)
			reorderResults(newLocation);
	}
    
    /**
     * Updates each row's distance and compass from the new position without moving any rows, since
     * moving them would break the link between row id and array index. Children past the end of
     * mLats, such as a placeholder, have their distance text hidden.
     */
    public void reorderResults(Location newLocation)
    {
		double newLat = newLocation.getLatitude();
		double newLon = newLocation.getLongitude();

		LinearLayout ll = (LinearLayout) findViewById(R.id.resultslist);
		// We don't want to remove items: - since the position index of
		// the establShort needs to be kept in line with
		// the position/id of the view.
		for (int i = 0; i < ll.getChildCount(); i++) {
			View v = ll.getChildAt(i);
			TextView tv = (TextView) v.findViewById(R.id.resultdistance);
			if (i < mLats.size()) {
				tv.setVisibility(TextView.VISIBLE);
				float distance = LocationUtils.distanceMeters(
						mLats.get(i), mLons.get(i), newLat,
						newLon);
				String textDistance = LocationUtils.distanceText(
						distance, ((GBGApplication) getApplication())
								.distanceUnits());
				tv.setText(textDistance);
				if (Params.getIsNearmeSearch(getIntent()))
				{
					if (mCompasses == null)
						mCompasses = new ArrayList<CompassPoint>();
					CompassPoint c = null;
					// A compass is reused when one exists for this index; otherwise one is
					// created, appended and added to the row, keeping the list in row order.
					if (mCompasses.size() > i)
						c = mCompasses.get(i);
					else
					{
						c = new CompassPoint(this,
								mLats.get(i), mLons.get(i),
								27, 27, Color.BLACK);
						mCompasses.add(c);
						((LinearLayout) v.findViewById(R.id.resultcelltop))
											.addView(c);
					}
					if (c != null)
					{
						// Close rows switch to the target state; farther ones leave it and re-aim
						// their needle at the new position.
						if (distance < getResources().getInteger(R.integer.compass_target_distance_meters)) // Quite close.
						{
							if (!c.isTarget())
								c.setTarget(true );
						}
						else
						{
							if (c.isTarget())
								c.setTarget(false );
							c.onUpdateLocation(newLocation);
						}
					}
				}
			}
			else
				tv.setVisibility(TextView.GONE);
		}
	}
    
    // There may not always be a location when we do the OnResume. Maybe
    // just enable once there is one?
	@Override
	public void onBearingChanged(float azimuth) {
		// The list stays null outside near-me searches, and then there are no compasses to turn.
		if (mCompasses != null)
		for (Iterator<CompassPoint> icp = mCompasses.iterator();
			 icp.hasNext();)
		{
			CompassPoint c = icp.next();
			c.onBearingChanged(azimuth);
		}
	}
	
    /**
     * Pauses GPS while hidden; onResume resumes it.
     */
    @Override
    protected void onPause()
    {
    	((GBGApplication) getApplication()).pauseGPS();
    	super.onPause();
    }
    
    /**
     * Finds establishments of both types near a location in the background. The UI thread then
     * builds the rows and hides the busy dialog shown before execute.
     */
    private class SearchLocation extends AsyncTask<Location, Void, SearchResultItem[]>
    {
    	protected SearchResultItem[] doInBackground(Location... params)
    	{
    		// Keeps the centre that distances and compasses are measured from.
    		mSearchLocation = params[0];
	    	GBGApplication app = ((GBGApplication) getApplication());
			return app.findNearestEstablishmentsTo(mSearchLocation, SearchType.BOTH);
    	}
    	
    	protected void onPostExecute(SearchResultItem[] results)
    	{
    		// buildResultsList runs on the UI thread here and replaces this array with its
    		// compacted copy.
    		mResultRefs = results;
    		buildResultsList();
    		GBGApplication app = ((GBGApplication) getApplication());
    		app.hideBusyDialog();
    	}
    }
    
    /**
     * Brewery counterpart of onClick. It is unlocked only for the first brewery, passes the
     * BREWERY type, and uses SINGLE_TOP with CLEAR_TOP so an existing detail activity in the task
     * is reused.
     */
    public class BrewClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (!((GBGApplication) getApplication()).getActiveDataSet().isFull() &&
            		(view.getId() != mFirstBrewIndex))
            {
        		showDialog(DIALOG_TASTER);
            }
            else
            {
            	// Remembered for the refresh that onResume does on return.
            	mHighlighted = view;
	            Intent i = new Intent(ResultsActivity.this, EstablishmentActivity.class);
	            Params.setResultRef(i,mResultRefs[view.getId()].getRefId());
	            Params.setLatitude(i,mLats.get(view.getId()));
	            Params.setLongitude(i,mLons.get(view.getId()));
	            Params.setIsFavourites(i, mFavourites);
	            Params.setLocType(i, LocationType.BREWERY);
	            Params.setResultList(i, mResultRefs);
	            Params.setSearchLocation(i, mSearchLocation);
	            Params.setIsNearmeSearch(i, Params.getIsNearmeSearch(getIntent()));
	            // Alternative would be to set an app-wide "currentEstablishment" value
	            i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            startActivity(i);
            }
        }
    }
    
    /**
     * Builds the taster dialog for DIALOG_TASTER; any other id gives null.
     */
    @Override
	protected Dialog onCreateDialog(int id) {
    	AlertDialog alertDialog = null;
    	switch (id)
    	{
    	case DIALOG_TASTER:
    		AlertDialog.Builder adb = new AlertDialog.Builder(this);
    		adb.setTitle("Taster Mode");
    		adb.setMessage("Access further results by buying a subscription");
    		// The Account button opens the account screen; Close only dismisses the dialog.
    		adb.setPositiveButton("Account", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which) {
                    // Go to account
                	Intent i = new Intent(ResultsActivity.this, AccountActivity.class);
                	startActivity(i);
                }
            });
    		adb.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which) {
                    // Do nothing.
                }
            });
    		alertDialog = adb.create();
    		break;
    	}
    	return alertDialog;
    }
    
}
