/*
 * Lists the guide store's recent searches as tappable rows and runs the tapped one through the
 * application object. It also offers a confirmation dialog that clears the history. Each row's
 * view id is its position in the list from getRecents, and onClick passes that id back as the
 * search index, so the rows and the list must stay in the same order. GPS is resumed and paused
 * through the application along with the activity's lifecycle.
 */
package com.braranex.nearme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import uk.braranex.gbg.myguide.MyGuideStore;

public class RecentSearchActivity extends Activity implements View.OnClickListener {

	public static final int DIALOG_CLEARRUSURE = 0;	
	private MyGuideStore mMyGuide;
	public View mHighlighted;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recent);
        GBGApplication app = (GBGApplication)this.getApplication();
        mMyGuide = app.getMyGuideStore();
		// setup reads mMyGuide, so the store must be fetched before it runs.
		setup();
	}
	public void setup() {
		ArrayList<RecentSearch> searches = mMyGuide.getRecents();
		LinearLayout ll = (LinearLayout)findViewById(R.id.recentll);
		LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for (int i = 0; i < searches.size(); i++) {
			RecentSearch rs = searches.get(i);
			View view = inflater.inflate(R.layout.recenttablecell, ll, false);
			TextView tv = (TextView)view.findViewById(R.id.resultname);
			tv.setText(rs.mText);
			TextView typeText = (TextView)view.findViewById(R.id.resulttype);
			// A type outside the four constants leaves the type label as the inflated layout set
			// it.
			switch (rs.mType) {
				case RecentSearch.RECENT_SEARCH_TYPE_NEARME: typeText.setText("Nearme");break;
				case RecentSearch.RECENT_SEARCH_TYPE_ADDRESS: typeText.setText("Address");break;
				case RecentSearch.RECENT_SEARCH_TYPE_NAME: typeText.setText("Pub Name");break;
				case RecentSearch.RECENT_SEARCH_TYPE_TUBE: typeText.setText("Tube Station");break;
			}
			// The list index doubles as the view id, which onClick reads back as the search to
			// repeat; the third row, for example, gets id 2.
			view.setId(i);	
			view.setOnClickListener(this);
			ll.addView(view);
		}
	}

	public void clearRecents(View v) {
		// Shows the dialog that onCreateDialog builds for this id; nothing is cleared until the
		// user confirms.
		this.showDialog(DIALOG_CLEARRUSURE);
	}
	
	 @Override
	 public void onResume() {
		 if (mHighlighted != null) {
			 mHighlighted = null;
		 }
        GBGApplication app = (GBGApplication)this.getApplication();
 		app.resumeGPS();
		super.onResume();
	 }

	@Override
	public void onClick(View v) {
		// Keeps the tapped row; onResume drops it when the user returns.
		mHighlighted = v;
		int searchint = v.getId();
		GBGApplication app = (GBGApplication)this.getApplication();
		app.doRecentSearch(searchint, this);
	}

	 @Override
	 protected void onPause() {
			GBGApplication app =(GBGApplication)this.getApplication();
			app.pauseGPS();
	     super.onPause();
	 }

	 protected Dialog onCreateDialog(int id) {
	     Dialog dialog = null;
	  
	     switch(id) {
	         case DIALOG_CLEARRUSURE:
	        	 AlertDialog.Builder adb = new AlertDialog.Builder(this);
	        	 adb.setTitle("Clear Recent Searches");
	        	 adb.setMessage("Are you sure?");
	        	 adb.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
               		 public void onClick(DialogInterface dialog, int which) {
               			// Clears the stored history, then closes the screen rather than emptying
               			// the rows already shown.
               			mMyGuide.clearSearchHistory();	
               			finish();
               			}
               		 });        		 
	        	 adb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        		 public void onClick(DialogInterface dialog, int which) {
        			}
        		 });
	        	 dialog = adb.create();
	         break;
	     }
	     return dialog;
	 }
	 
}
