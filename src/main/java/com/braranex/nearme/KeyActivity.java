/*
 * Builds a legend screen that explains the app's map and list symbols. On creation it inflates the
 * key layout and fills its vertical container in two stages. First it adds one row for each
 * facility code returned by LocationFacilityDefines. Then it adds four fixed rows: personal
 * comment, visited, compass pointer and in-range target. Each row is the same cell layout with an
 * icon, a title and a body text. GPS is paused and resumed through the application object in step
 * with the activity lifecycle.
 */
package com.braranex.nearme;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import uk.braranex.gbg.locations.LocationFacilityDefines;

public class KeyActivity extends Activity {
	
	
	@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.camrakey);
			
			// The rows are appended to this container, so the key layout must contain a
			// LinearLayout with this id.
			LinearLayout ll = (LinearLayout)findViewById(R.id.keyll);
			
			addKeys(ll);
		}
	
	/**
	 * Rows are added in a fixed order: facility rows first, then the four fixed rows. A spacer
	 * view follows every row except the last.
	 */
	public void addKeys(LinearLayout ll){
		// programatically add a row for each camra facility
		int[] facs = LocationFacilityDefines.getFacs();
		
		for(int count = 0; count < facs.length;count++){
			// The facility code, not the loop position, picks the icon, title and blurb.
			// Reordering the array from getFacs therefore reorders the rows.
			int index = facs[count];
			
			View symbolView = View.inflate(this, R.layout.symbolkeycell, null);
			
			ImageView iv = (ImageView)symbolView.findViewById(R.id.symbolcellimage);
			// The application object supplies the icon drawable for the facility code.
			iv.setBackgroundDrawable( ((GBGApplication)getApplication()).getCamraIcon(index) );
			
			TextView tvtitle = (TextView)symbolView.findViewById(R.id.symbolcelltitle);
			tvtitle.setText( LocationFacilityDefines.getTitleForRating(index) );
			
			TextView tvblurb = (TextView)symbolView.findViewById(R.id.symbolcelltext);
			tvblurb.setText( LocationFacilityDefines.getBlurbForRating(index) );
			
			ll.addView(symbolView);
			
			// Add a spacer
			View spacer = View.inflate(this, R.layout.tablecellspacer, null);
			ll.addView(spacer);
		}
		
		
		
		
		
		// The fixed rows come from resources rather than facility codes, so they do not change
		// when the facility list changes.
		View symbolView = View.inflate(this, R.layout.symbolkeycell, null);
		
		ImageView iv = (ImageView)symbolView.findViewById(R.id.symbolcellimage);
		iv.setBackgroundResource(R.drawable.est_comment);
		
		TextView tv = (TextView)symbolView.findViewById(R.id.symbolcelltitle);
		tv.setText(R.string.key_personal_comment_title);
		
		tv = (TextView)symbolView.findViewById(R.id.symbolcelltext);
		tv.setText(R.string.key_personal_comment_body);
		
		ll.addView(symbolView);
		
		// Add a spacer
		View spacer = View.inflate(this, R.layout.tablecellspacer, null);
		ll.addView(spacer);
		
		
		
		
		symbolView = View.inflate(this, R.layout.symbolkeycell, null);
		
		iv = (ImageView)symbolView.findViewById(R.id.symbolcellimage);
		iv.setBackgroundResource(R.drawable.est_visited);
		
		tv = (TextView)symbolView.findViewById(R.id.symbolcelltitle);
		tv.setText(R.string.key_pub_visited_title);
		
		tv = (TextView)symbolView.findViewById(R.id.symbolcelltext);
		tv.setText(R.string.key_pub_visited_body);
		
		ll.addView(symbolView);
		
		// Add a spacer
		spacer = View.inflate(this, R.layout.tablecellspacer, null);
		ll.addView(spacer);
		
		
		symbolView = View.inflate(this, R.layout.symbolkeycell, null);
		
		iv = (ImageView)symbolView.findViewById(R.id.symbolcellimage);
		iv.setBackgroundResource(R.drawable.compass_pointer);
		
		tv = (TextView)symbolView.findViewById(R.id.symbolcelltitle);
		tv.setText(R.string.key_compass_pointer_title);
		
		tv = (TextView)symbolView.findViewById(R.id.symbolcelltext);
		tv.setText(R.string.key_compass_pointer_body);
		
		ll.addView(symbolView);
		
		// Add a spacer
		spacer = View.inflate(this, R.layout.tablecellspacer, null);
		ll.addView(spacer);
		
		
		symbolView = View.inflate(this, R.layout.symbolkeycell, null);
		
		iv = (ImageView)symbolView.findViewById(R.id.symbolcellimage);
		iv.setBackgroundResource(R.drawable.compass_target);
		
		tv = (TextView)symbolView.findViewById(R.id.symbolcelltitle);
		tv.setText(R.string.key_location_within_range_title);
		
		// The body string is used as a format pattern and filled with the distance integer from
		// resources. If the body held "%d m" and the integer were 50, the text would read "50 m".
		String rangeString = String.format(getResources().getString(R.string.key_location_within_range_body), getResources().getInteger(R.integer.compass_target_distance_meters));
		
		tv = (TextView)symbolView.findViewById(R.id.symbolcelltext);
		tv.setText(rangeString);
		
		// No spacer is added after this final row.
		ll.addView(symbolView);
		
	}
	
	@Override
	protected void onPause() {
		// GPS is paused before the superclass call and resumed before it in onResume, matching the
		// other screens.
		GBGApplication gbgapp = (GBGApplication)getApplication();
		gbgapp.pauseGPS();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		GBGApplication gbgapp = (GBGApplication)getApplication();
		gbgapp.resumeGPS();
		super.onResume();
	}
	
}
