/*
 * Hosts the main screen as four tabs, each launching its own activity: Search, My Guide, Breweries
 * and Settings, at indexes 0 to 3. As the tab host's delegate, it blocks My Guide (index 1) and
 * shows the taster dialog while the active data set isn't full, and it sets the window title to
 * the chosen tab's title. In onStart it adds a padlock overlay to the My Guide tab.
 * onGBGApplicationDataChanged shows or hides that padlock; the application calls it while this
 * activity is registered between onStart and onStop, and onResume calls it directly. GPS is paused
 * and resumed along with the activity.
 */
package com.braranex.nearme;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

public class GBGAndroid
		extends		TabActivity
		implements	CustomTabHost.CustomTabHostDelegate, 
		GBGApplication.GBGApplicationDataListener {

	/**
	 * Negative taster button; closing the dialog is all it does.
	 */
	private class ShowTasterDialogListener implements DialogInterface.OnClickListener {
		@Override
        public void onClick(DialogInterface dialog, int which) {
			// Do nothing
        }
	}
	
	/**
	 * Positive taster button, which opens AccountActivity.
	 */
	private class ShowAccountListener
			implements DialogInterface.OnClickListener {
		@Override
        public void onClick(DialogInterface dialog, int which) {
        	// Show the Account activity
        	Intent i = new Intent(GBGAndroid.this, AccountActivity.class);
        	startActivity(i);
        }
	}
	
    public static final int DIALOG_TASTER = 0;
	
	/**
	 * View id given to the padlock image, so onStart can tell whether it was already added and the
	 * data handler can find it.
	 */
	private static final int VIEW_ID_TAB_PADLOCK = 0xFF;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frontpage);
        
        Resources res = getResources(); // Resource object to get Drawables
        CustomTabHost tabHost = (CustomTabHost)findViewById(android.R.id.tabhost);
        // Setting this activity as the delegate routes tab selection through
        // customTabHostShouldSelectTab.
        tabHost.setDelegate(this);

        // Create an Intent to launch an Activity for the tab
        final Intent intentSearch = new Intent().setClass(this, SearchActivity.class);
        TabHost.TabSpec tabSpecSearch = tabHost.newTabSpec("Search")
        	.setIndicator("Search", res.getDrawable(R.drawable.icon_search))
            .setContent(intentSearch);       
        
        final Intent intentMyGuide = new Intent().setClass(this, MyGuideActivity.class);
        TabHost.TabSpec tabSpecMyGuide = tabHost.newTabSpec("My Guide")
            .setIndicator("My Guide", res.getDrawable(R.drawable.icon_myguide))
            .setContent(intentMyGuide);
        
        final Intent intentBreweries = new Intent().setClass(this, BreweriesActivity.class);
        TabHost.TabSpec tabSpecBreweries = tabHost.newTabSpec("Breweries")
            .setIndicator("Breweries", res.getDrawable(R.drawable.icon_breweries))
            .setContent(intentBreweries);
            
        final Intent intentSettings = new Intent().setClass(this, SettingsActivity.class);
        TabHost.TabSpec tabSpecSettings = tabHost.newTabSpec("Settings")
            .setIndicator("Settings", res.getDrawable(R.drawable.icon_settings))
            .setContent(intentSettings);
        

        // Add ordered Tabs to the TabHost (dictates position of tab)
        tabHost.addTab(tabSpecSearch);
        tabHost.addTab(tabSpecMyGuide);
        tabHost.addTab(tabSpecBreweries);
        tabHost.addTab(tabSpecSettings);
        
        // Starts on Search; customTabHostShouldSelectTab never blocks index 0.
        tabHost.setCurrentTab(0);
        
    }

    /**
     * Lock image on the My Guide tab
     */
    @Override
	protected void onStart() {
        // onStart runs on every return to the activity, so the id check keeps copies of the
        // padlock from stacking up on the My Guide tab (child 1).
        CustomTabHost tabHost = (CustomTabHost)findViewById(android.R.id.tabhost);
    	ViewGroup vg = (ViewGroup)tabHost.getTabWidget()
    			.getChildTabViewAt(1);
    	
    	if (vg.findViewById(VIEW_ID_TAB_PADLOCK) == null) {
			RelativeLayout.LayoutParams params = 
			    	new RelativeLayout.LayoutParams(
			    			RelativeLayout.LayoutParams.WRAP_CONTENT,
			    			RelativeLayout.LayoutParams.WRAP_CONTENT);
			// Pins the padlock to the bottom-right corner of the tab icon.
			params.addRule(RelativeLayout.ALIGN_RIGHT, android.R.id.icon);
			params.addRule(RelativeLayout.ALIGN_BOTTOM, android.R.id.icon);
			
			ImageView iv = new ImageView(this);
			iv.setId(VIEW_ID_TAB_PADLOCK);	
			iv.setImageDrawable(getResources().getDrawable(R.drawable.padlock));
    		vg.addView(iv, params);
    	}
    	
    	GBGApplication app =
				(GBGApplication) getApplication();
    	// Registered here and removed in onStop, so data changes reach this activity only while it
    	// is started.
    	app.addDataListener(this);
    	
    	super.onStart();
	}
    
    @Override
    protected void onPause() {
    	GBGApplication app =
				(GBGApplication) getApplication();
    	// GPS is paused while the activity isn't in front and resumed in onResume.
    	app.pauseGPS();
    	super.onPause();
    }
    
    @Override
    protected void onStop() {
    	((GBGApplication) getApplication()).removeDataListener(this);
    	super.onStop();
    }
    
    @Override
    protected void onResume() {
    	GBGApplication app =
				(GBGApplication) getApplication();
    	app.resumeGPS();
    	
    	//
    	// Ensure the icons etc are correct
    	//
    	onGBGApplicationDataChanged();
    	super.onResume();
    }
    
    @Override
	public void onBackPressed() {	
    	GBGApplication app =
				(GBGApplication) getApplication();
		// Back leaves through the application's exit handling instead of the default finish.
		app.exitAppFromActivity(this);		
	}
    
    @Override
    protected void onNewIntent(Intent intent) {
    	if (intent != null) {
    		if (intent.getExtras() != null) {
    			// A switchTab extra selects that tab index, for example 2 for Breweries, and the
    			// key is then removed from the extras.
    			if (intent.getExtras().containsKey("switchTab")) {
    				int tab = intent.getExtras().getInt("switchTab");
    				
    		        CustomTabHost tabHost =
    		        		(CustomTabHost)findViewById(android.R.id.tabhost);
    		        
    		        tabHost.setCurrentTab(tab);
    		        
    		        intent.getExtras().remove("switchTab");
    			}
    		}
    	}    	
    	super.onNewIntent(intent);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		// Only DIALOG_TASTER is built; other ids give null.
		if (id == DIALOG_TASTER) {
			//
			// Not full data set - display taster dialog
			//
	        AlertDialog.Builder adb = new AlertDialog.Builder(this);
	        adb.setTitle(getString(R.string.taster_dialog_title));
	        adb.setMessage(getString(R.string.taster_dialog_body));
	        adb.setPositiveButton(getText(R.string.taster_dialog_account_button),
	        			new ShowAccountListener()
	        			);
	        adb.setNegativeButton(getText(R.string.taster_dialog_close_button),
	        			new ShowTasterDialogListener()
	        			);
	        dialog = adb.create();	        

		}
		return dialog;
    }

	@Override
	public boolean customTabHostShouldSelectTab(int index) {
		boolean ret = false;
		// My Guide (index 1) needs the full data set; without it the taster dialog is shown and
		// false is returned, so the tab doesn't change. Every other index is allowed.
		if (index == 1) { // MyGuide
			GBGApplication app =
					(GBGApplication) getApplication();
			DataSet edition = app.getActiveDataSet();
			if (!edition.isFull()) {
				showDialog(DIALOG_TASTER);
			} else {
				ret = true;
			}
		} else {
			ret = true;
		}
			
		if (ret) {
			//
			// Set the activity title to match the tab title
			//
			CustomTabHost tabHost =
					(CustomTabHost)findViewById(android.R.id.tabhost);
			// The title is read from the tab's own title view, for example "Breweries" for index
			// 2.
			TextView tabTitle =
					(TextView)tabHost.getTabWidget().getChildAt(index).findViewById(android.R.id.title);
			setTitle(tabTitle.getText());
		}
		return ret;
	}

	@Override
	public void onGBGApplicationDataChanged() {
    	GBGApplication app =
				(GBGApplication) getApplication();
        DataSet edition = app.getActiveDataSet();
        
        CustomTabHost tabHost =
        		((CustomTabHost)findViewById(android.R.id.tabhost));
        TabWidget tabWidget =
        		tabHost.getTabWidget();
        
		View tabView = tabWidget.getChildTabViewAt(1);
		ImageView tabIcon =
				((ImageView)tabView.findViewById(VIEW_ID_TAB_PADLOCK));
		// The padlock is hidden when the data set is full and visible otherwise.
		tabIcon.setVisibility((edition.isFull())?View.GONE:View.VISIBLE);
		tabView.invalidate();
		
		// If the data set stops being full while My Guide is showing, the user is moved back to
		// Search.
		if (!edition.isFull()) {
        	//
        	// If on MyGuide, switch to search
        	//
    		if (tabHost.getCurrentTab() == 1) {
    			//
    			// The tab is selected, switch to search.
    			//
    			tabHost.setCurrentTab(0);
      		}
		}
	}
}
