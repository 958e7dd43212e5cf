/*
 * Lists every location that has a stored comment, each row showing the comment and the location's
 * name and place, and opens EstablishmentActivity for a tapped row. onCreate gets the MyGuideStore
 * from the application and builds the rows. onResume clears and rebuilds them so changes made
 * elsewhere appear, and resumes GPS; onPause pauses it. Each row's view id is its index into
 * mResults, which onClick uses to find the item.
 */
package com.braranex.nearme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import uk.braranex.gbg.locations.EstablishmentLoc;
import uk.braranex.gbg.locations.SearchResultItem;
import uk.braranex.gbg.myguide.MyGuideStore;

public class CommentsActivity extends Activity implements View.OnClickListener {

	private MyGuideStore mMyGuide;
	/**
	 * Replaced on every setup; row ids index into it, so the array and the rows must always be
	 * rebuilt together.
	 */
	private SearchResultItem[] mResults;

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		setContentView(R.layout.commentlist);
		GBGApplication app = (GBGApplication)this.getApplication();
		mMyGuide = app.getMyGuideStore();
		setup();
	}

	public void setup(){
		GBGApplication app = (GBGApplication)this.getApplication();

		mResults = mMyGuide.getReviewedLocations();

		LinearLayout commentList = (LinearLayout)this.findViewById(R.id.commentlistll);
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		for (int i=0; i<mResults.length; i++){
			View view = inflater.inflate(R.layout.commenttablecell, commentList, false);

			TextView commentText = (TextView)view.findViewById(R.id.comment);
			SearchResultItem loc = mResults[i];
			String comment = mMyGuide.getReview(loc.getRefId(),loc.getType());
			commentText.setText(comment);
			
			TextView pubName = (TextView)view.findViewById(R.id.commentpub);
			pubName.setText(app.getEstablishmentNameAndLoc(loc));
			
			view.setBackgroundResource(R.drawable.listbackselector);
			commentList.addView(view);
			// Example: the fourth row gets id 3, and a tap on it reads mResults[3].
			view.setId(i);
			view.setOnClickListener(this);
		}
	}

	@Override
	public void onResume(){
		// setup only appends, so the old rows are removed first. onResume also runs after
		// onCreate, which would otherwise show each row twice.
		LinearLayout commentList = (LinearLayout)this.findViewById(R.id.commentlistll);
		commentList.removeAllViews();	
		this.setup();
		GBGApplication app = (GBGApplication)this.getApplication();
		app.resumeGPS();
		super.onResume();
	}
	@Override
	public void onClick(View v) {
		GBGApplication app = (GBGApplication)this.getApplication();
		SearchResultItem item = mResults[v.getId()];
		EstablishmentLoc loc = app.getEstablishmentLoc(item,true);

		// If no location can be found, the tap is ignored.
		if (loc != null){

			Intent i = new Intent(this,EstablishmentActivity.class);
			Params.setResultRef(i, item.getRefId());
			Params.setLocType(i, item.getType());
			// Passes the whole result list along with the tapped item's ref, type and coordinates.
			Params.setIsFavourites(i, true);
			Params.setLatitude(i, loc.lat);
			Params.setLongitude(i, loc.lon);
			Params.setResultList(i,mResults);				
			this.startActivity(i);

		}

	}

	@Override
	protected void onPause() {
		GBGApplication app = (GBGApplication)this.getApplication();
		app.pauseGPS();
		super.onPause();
	}

}
