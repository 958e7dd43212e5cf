/*
 * Shows a tappable row labelled as a pub or brewery visit, with an extra image added when the
 * location is marked visited. setup stores the guide store, location id, type and starting state,
 * installs the click handler and draws the row. Each click flips the flag, writes the change to
 * the store, then redraws. Every redraw rebuilds the whole child list, so setup must run before
 * any click or redraw reads the stored fields.
 */
package com.braranex.nearme;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import uk.braranex.gbg.locations.LocationType;
import uk.braranex.gbg.myguide.MyGuideStore;

//Specialized Table Cell for the Visited row in the Pub Details
public class PubVisitedCell extends LinearLayout {

	private static final String CELL_TEXT_Brewery = "Brewery Visited";
	private static final String CELL_TEXT_Pub = "Pub Visited";
	private LocationType mLocationType;  
    private MyGuideStore mMyGuide;
    private boolean mVisited;
    private int mLocationID;
    
	public PubVisitedCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PubVisitedCell(Context context) {
		super(context);
	}
	
	/**
	 * Initialise the cell with MyGuideStore System, & default visited status
	 */
	public void setup(MyGuideStore myGuide, boolean visited, int locationID, LocationType locationType) {
		this.setBackgroundResource(R.drawable.table_selector_sole);
		this.setClickable(true);
		this.setOnClickListener(new OnClickListener() {
			@Override 
			public void onClick(View v) {
				onVisitedCellClick();
			}
		});
		this.mMyGuide = myGuide;
		this.mVisited = visited;
		this.mLocationID = locationID;
		this.mLocationType = locationType;
		this.redraw();
	}

	/**
	 * Clears and redraws this view
	 */
	public void redraw() {
		// Children are rebuilt from scratch each time, so without this call every toggle would
		// append another label and image.
		removeAllViews();
		int cellPadding = this.getResources().getDimensionPixelSize(R.dimen.default_tablecell_padding); 
		TextView tv = new TextView(this.getContext());
		String Text = CELL_TEXT_Brewery;
		// Any type other than BREWERY, including null, gets the pub label.
		if (mLocationType == LocationType.BREWERY) {
			Text = CELL_TEXT_Brewery;
		} else {
			Text = CELL_TEXT_Pub;
		}
		tv.setText(Text);
		// The extra right padding keeps the label apart from the image added after it.
		tv.setPadding(cellPadding, cellPadding, cellPadding+20, cellPadding);
		tv.setTextColor(Color.BLACK);
		this.addView(tv);
		// The image and the centred gravity are only applied when visited; an unvisited cell shows
		// just the label.
		if (mVisited == true) {
			this.setGravity(android.view.Gravity.CENTER_VERTICAL);
			ImageView image = new ImageView(getContext());
			image.setBackgroundResource(R.drawable.est_visited);
			this.addView(image);
		}
	}

	public void onVisitedCellClick() {
		// The flag is flipped first so the store call and the redraw both see the new state. For
		// example, a visited cell becomes unvisited, calls removeVisited, and redraws without the
		// image.
		mVisited = !mVisited;
		if (mVisited) {
			mMyGuide.setVisited(mLocationID, mLocationType);
		} else {
			mMyGuide.removeVisited(mLocationID, mLocationType);
		}
        this.redraw();
	}
}
