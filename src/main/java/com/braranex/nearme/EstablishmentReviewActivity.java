/*
 * Shows the review text for the current pub or brewery and lets the user keep a personal comment
 * and a visited flag in the MyGuide store. For pubs it also lists special facilities as expandable
 * rating cells; this activity is their click listener and toggles them open or closed. The type
 * and reference come from the launching intent, with pub as the default type.
 */
package com.braranex.nearme;

import android.app.Activity;
import android.database.SQLException;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;

import uk.braranex.gbg.locations.Brewery;
import uk.braranex.gbg.locations.LocationFacilityDefines;
import uk.braranex.gbg.locations.LocationType;
import uk.braranex.gbg.locations.NewEstablishment;
import uk.braranex.gbg.myguide.MyGuideStore;

public class EstablishmentReviewActivity
	extends 
		Activity
	implements
		View.OnClickListener {

	private MyGuideStore mMyGuide;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    setContentView(R.layout.establishmentreview);
	    
		//
		// Get the MyGuide store instance
		//
		GBGApplication app = (GBGApplication) getApplication();
		mMyGuide = app.getMyGuideStore();
		// The comment cell may be absent from the layout; when it is null, the comment and visited
		// cells are not set up and back behaves normally.
		cc = (CommentCell)findViewById(R.id.reviewcommentcell);
		
	    LocationType resultType = Params.getLocType(getIntent());
	    if (resultType == null) {
	    	resultType = LocationType.PUB;
	    }

	    int resultRef = Params.getResultRef(getIntent());
	    
	    Location searchLocation = Params.getSearchLocation(getIntent());

	    if (resultType == LocationType.PUB) {
	    
			NewEstablishment establishment =
					app.currentPub();
			
			TextView reviewText =
					(TextView)findViewById(R.id.reviewbody);
			reviewText.setText(establishment.maintext);
	
			// Starts empty, so a failed facility lookup (an SQL or IO error) just shows no
			// ratings.
			int[] facs = new int[0];
			try {
				facs = app.getCurrentPubFacilities();
			} catch (SQLException e) {
			} catch (IOException e) {
			}
			
			LinearLayout reviewRatingContainer = 
					(LinearLayout)findViewById(R.id.reviewratingcontainer);
			
			DropTableCell rating = null;
			for (int count = 0; count < facs.length; ++count) {			
				int i = facs[count];
				// Only special facilities get a rating cell, and rating ends up holding the last
				// cell added.
				if (LocationFacilityDefines.isSpecialFacility(i)) {
					try {
					 rating = new DropTableCell(this,
								false,
								LocationFacilityDefines.getTitleForRating(i),
								LocationFacilityDefines.getBlurbForRating(i),
								((GBGApplication) getApplication()).getCamraIcon(i),
								false, null);
	
						rating.setOnClickListener(this);
						
						reviewRatingContainer.addView(rating);
					} catch (NullPointerException e) {
						
					}
				}
			}
			
			TextView ratingsTitle =
					(TextView)findViewById(R.id.ratingstitle);
			// With at least one cell, the container gets its table background, the final cell is
			// marked last and the title is shown; with none, the title is hidden.
			if (rating != null) {
				reviewRatingContainer.setBackgroundResource(R.drawable.tablebackground);
				rating.setAsLast();
				ratingsTitle.setVisibility(View.VISIBLE);
			} else {
				ratingsTitle.setVisibility(View.GONE);
			}
	    } else {
	    	
	    	Brewery establishment =
					((GBGApplication) getApplication()).currentBrewery();
			
			TextView reviewText =
					(TextView)findViewById(R.id.reviewbody);
			// The taster text replaces the brewery description only when the data set isn't full
			// and there is no search location.
			if (!((GBGApplication) getApplication()).getActiveDataSet().isFull()
					&& searchLocation == null) {
				reviewText.setText(
						getString(
								R.string.taster_brewery_review));
			} else {
				reviewText.setText(establishment.desc);
			}
			
			TextView ratingsTitle =
					(TextView)findViewById(R.id.ratingstitle);
			ratingsTitle.setVisibility(View.GONE);
	    }
		
		if (cc != null) { 
			// The stored comment and visited state for this reference and type are loaded before
			// the cells are bound to the store.
			String pubComment = mMyGuide.getReview(resultRef, resultType);
			cc.setup(mMyGuide, pubComment, 
					resultRef, resultType);
			PubVisitedCell pvc = (PubVisitedCell)findViewById(R.id.visitedCell);
			pvc.setup(mMyGuide, mMyGuide.hasVisited(
					resultRef, resultType),
					resultRef,
					resultType);
		}
	}
	
	private CommentCell cc;
	
	@Override
	public void onClick(View v) {
		// Only rating cells use this listener, so the view is cast straight to DropTableCell.
		DropTableCell dtc = ((DropTableCell)v);
		dtc.toggleOpen();
	}
	
	@Override
	public void onBackPressed() {
		// Back first closes the comment keyboard; when hideKeyboard reports true the press ends
		// there, otherwise the activity goes back.
		if ((cc == null)
				|| (!cc.hideKeyboard())) {
			super.onBackPressed();
		}	
	}
}
