/*
 * Shows the details of one pub or brewery, picked by the location type in the launching intent
 * (pub when absent), and builds a column of title/value cells from the application's current pub
 * or brewery. When the intent carries a search location, it shows the distance to the place. For a
 * near-me search it also starts location updates from the application and adds a compass; later
 * GBGLocationListener callbacks refresh the distance text and the compass bearing. Tel and web
 * cells open a call confirmation dialog or a browser. The favourites button toggles the place in
 * the MyGuide store, or shows the taster dialog when the active data set is not full.
 */
package com.braranex.nearme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import uk.braranex.gbg.locations.Brewery;
import uk.braranex.gbg.locations.DistanceUnits;
import uk.braranex.gbg.locations.LocationType;
import uk.braranex.gbg.locations.LocationUtils;
import uk.braranex.gbg.locations.NewEstablishment;
import uk.braranex.gbg.myguide.MyGuideStore;

public class EstablishmentInfoActivity 
extends
	Activity
implements
	GBGLocationListener {

	/**
	 * Created only for near-me searches that have a search location; it stays null otherwise,
	 * which onBearingChanged checks before using it.
	 */
	CompassPoint mCompass;

	/**
	 * Coordinates of the shown place, read from the intent; used for the first distance and for
	 * every later location update.
	 */
	private double mLat;
	private double mLon;	
	/**
	 * Set from the intent in onCreate; it gates live location updates, compass creation and
	 * distance refresh.
	 */
	boolean mIsNearme = false;

	public static final int DIALOG_TASTER = 0;
	public static final int DIALOG_PHONE = 1;

	/**
	 * Phone text as shown (area code, a space, then number), kept for the call dialog; stays null
	 * when no number is shown.
	 */
	String mTel;
	/**
	 * Place name used in the call dialog's message.
	 */
	String mName;

	private MyGuideStore mMyGuide;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    setContentView(R.layout.establishmentinfo);
	    
		//
		// Get the MyGuide store instance
		//
		GBGApplication app = (GBGApplication) getApplication();
		mMyGuide = app.getMyGuideStore();
		
	    // A missing type falls back to pub, the same default onAddToFavouritesClick uses, so both
	    // favourite lookups hit the same entry.
	    LocationType resultType = Params.getLocType(getIntent());
	    if (resultType == null) {
	    	resultType = LocationType.PUB;
	    }
	    
		mLat = Params.getLatitude(getIntent());
		mLon = Params.getLongitude(getIntent());	    
	    
	    if (resultType == LocationType.PUB) {
	    	
			// Pub data comes from the application's current pub, not from the intent.
			NewEstablishment establishment =
				((GBGApplication) getApplication()).currentPub();

			//
			// Name
			//
		    TextView name = (TextView)findViewById(R.id.locationname);
		    name.setText(establishment.name);
		    mName = establishment.name;
		    
		    LinearLayout infoDetails = (LinearLayout)findViewById(R.id.locationinfodetails); 
	    	View detailsCell;
	    	
		    //
		    // Address
		    //
	    	String address = establishment.address1;
		    // The address row is added only when the first address line exists.
		    if (address != null) {
			    detailsCell = View.inflate(this, R.layout.establishmentinfocell, null);
			    
		    	((TextView)detailsCell.findViewById(R.id.locationinfocelltitle)).setText(R.string.address_title);
		    	((TextView)detailsCell.findViewById(R.id.locationinfocellvalue)).setText(address);
		    	infoDetails.addView(detailsCell);
		    }
		    	
		    //
		    // Opening hours
		    //
		    detailsCell = View.inflate(this, R.layout.establishmentinfocell, null);
	    	((TextView)detailsCell.findViewById(R.id.locationinfocelltitle)).setText("Opening Hours");
	    	// Sunday hours, when present, are appended to the opening hours after a space.
	    	String opening = establishment.openingHours; 
	    	if (establishment.sunopeningHours != null) {
	    		opening += " " + establishment.sunopeningHours;
	    	}
	    	((TextView)detailsCell.findViewById(R.id.locationinfocellvalue)).setText(opening);
	    	infoDetails.addView(detailsCell);
	    	
	    	//
	    	// Tel
	    	//
	    	if (establishment.telephone != null) {
	    		// For example, area code 0123 and number 456789 give "0123 456789"; without an
	    		// area code the text is just the number.
	    		String tel = "";
	    		if (establishment.stdcode != null) {
		    		tel += establishment.stdcode + " ";
	    		}
	    		tel += establishment.telephone;
	    		
			    detailsCell = View.inflate(this, R.layout.establishmentinfocell, null);
		    	((TextView)detailsCell.findViewById(R.id.locationinfocelltitle)).setText("Tel");
		    	((TextView)detailsCell.findViewById(R.id.locationinfocellvalue)).setText(tel);
		    	// Tapping this row shows DIALOG_PHONE, which reads mTel, so mTel is set before the
		    	// row is added to the view.
		    	detailsCell.setOnClickListener(new TelClickListener());
		    	mTel = tel;
		    	infoDetails.addView(detailsCell);
	    	}
	    	
	    	// The raw site text is passed on; WebClickListener adds a scheme when it needs one.
	    	if (establishment.website != null) {
			    detailsCell = View.inflate(this, R.layout.establishmentinfocell, null);
		    	((TextView)detailsCell.findViewById(R.id.locationinfocelltitle)).setText("WWW");
		    	((TextView)detailsCell.findViewById(R.id.locationinfocellvalue)).setText(establishment.website);
		    	detailsCell.setOnClickListener(new WebClickListener(establishment.website));
		    	infoDetails.addView(detailsCell);
	    	}

	    } else {

	    	Brewery establishment =
				((GBGApplication) getApplication()).currentBrewery();

			//
			// Name
			//
	    	((TextView)findViewById(R.id.distanceText)).setText("");
		    ((TextView)findViewById(R.id.locationname)).setText(establishment.name);
		    mName = establishment.name;

		    LinearLayout infoDetails =
		    		(LinearLayout)findViewById(R.id.locationinfodetails); 
	    	View detailsCell;	    		    
		    
		    //
		    // Organisation
		    //
		    if (establishment.organisation != null) {
			    detailsCell = View.inflate(this, R.layout.establishmentinfocell, null);
		    	((TextView)detailsCell.findViewById(R.id.locationinfocelltitle)).setText("Organisation");
		    	((TextView)detailsCell.findViewById(R.id.locationinfocellvalue)).setText(establishment.organisation);				
				infoDetails.addView(detailsCell);
		    }
		    
		    //
		    // Address
		    //
		    detailsCell = View.inflate(this, R.layout.establishmentinfocell, null);
	    	String address = establishment.address1;
		    if (address != null) {
		    	((TextView)detailsCell.findViewById(R.id.locationinfocelltitle)).setText("Address");
		    	((TextView)detailsCell.findViewById(R.id.locationinfocellvalue)).setText(address);
		    	infoDetails.addView(detailsCell);
		    }

	    	//
	    	// Tel
	    	//
	    	if (establishment.tel != null) {
	    		String tel = "";
	    		if (establishment.stdcode != null) {
		    		tel += establishment.stdcode + " ";
	    		}
	    		tel += establishment.tel;
	    		
			    detailsCell = View.inflate(this, R.layout.establishmentinfocell, null);
		    	((TextView)detailsCell.findViewById(R.id.locationinfocelltitle)).setText("Tel");
		    	((TextView)detailsCell.findViewById(R.id.locationinfocellvalue)).setText(tel);
		    	detailsCell.setOnClickListener(new TelClickListener());
		    	mTel = tel;
		    	infoDetails.addView(detailsCell);
	    	}
	    	
	    	if (establishment.web != null) {
	    		detailsCell = View.inflate(this, R.layout.establishmentinfocell, null);
		    	((TextView)detailsCell.findViewById(R.id.locationinfocelltitle)).setText("WWW");
		    	((TextView)detailsCell.findViewById(R.id.locationinfocellvalue)).setText(establishment.web);
		    	detailsCell.setOnClickListener(new WebClickListener(establishment.web));
		    	infoDetails.addView(detailsCell);
	    	}
	    	
	    	if (establishment.tours != null) {
	    		detailsCell = View.inflate(this, R.layout.establishmentinfocell, null);
		    	((TextView)detailsCell.findViewById(R.id.locationinfocelltitle)).setText("Tour");
		    	((TextView)detailsCell.findViewById(R.id.locationinfocellvalue)).setText(establishment.tours);
		    	infoDetails.addView(detailsCell);
	    	}
	    }
	    
	    // The search location and the near-me flag both come from the intent.
	    Location searchLocation = Params.getSearchLocation(getIntent());
	    mIsNearme = Params.getIsNearmeSearch(getIntent());
	    
	    // Distance is shown only for a search location with latitude above 0.001; otherwise the
	    // whole distance container is hidden.
	    if ((searchLocation != null) && (searchLocation.getLatitude() > 0.001)) {
    	    // distanceBetween writes the distance in meters to results[0] and bearings to the
    	    // other slots; results[0] stays 0 if it isn't called.
    	    float[] results = new float[3];
    	    	
    	    if (searchLocation.getLatitude() > 0.001
    	    		|| searchLocation.getLongitude() > 0.001) {
    	    	// Known target location or phone GPS location
    	    	Location.distanceBetween(
        				searchLocation.getLatitude(),
        				searchLocation.getLongitude(),
        				mLat,
        				mLon,
        				results);
    	    }
    	    
	    	// Units come from the application's settings, and LocationUtils formats the meters in
	    	// them.
	    	DistanceUnits units =
		    		((GBGApplication) getApplication()).distanceUnits();
	    	
	    	TextView distance =
	    			(TextView)findViewById(R.id.distanceText);
	    	distance.setText(
	    			LocationUtils.distanceText(results[0], units));
	    	
	    	// Near-me searches register this activity for live updates, which arrive in
	    	// onUpdateLocation and onBearingChanged.
	    	if (mIsNearme) {
	    		((GBGApplication) getApplication()).startLocation(
	    				this);
	    		
		        // The compass points at the place's coordinates and is drawn 32 by 32 in black.
		        mCompass = new CompassPoint(
		        		this,
		        		mLat,
		        		mLon,
		        		32,
		        		32,
		        		Color.BLACK);
		        
		        // When the first distance in meters is below the compass_target_distance_meters
		        // resource, the compass switches to target mode; onUpdateLocation never re-checks
		        // this.
		        if (results[0] < getResources().getInteger(
		        		R.integer.compass_target_distance_meters)) {
		        	mCompass.setTarget(true);
		        }
		        
		        ((LinearLayout)findViewById(R.id.locationdistancecontainer))
		        	.addView(mCompass, 0);
	    	}
	    } else {
	    	findViewById(R.id.locationdistancecontainer)
    			.setVisibility(View.GONE);
	    }
	    
	    //
	    // Set the favourites icon
	    //
		ImageButton favButton =
				(ImageButton)findViewById(R.id.addfavouritebutton);

		// Favourite state is keyed by the result reference and type from the intent, and the icon
		// is set to selected or idle to match.
		int result = Params.getResultRef(getIntent());
		if (mMyGuide.isFavourite(result, resultType)) {
			favButton.setImageResource(R.drawable.myguide_favs_select);
		} else {
			favButton.setImageResource(R.drawable.myguide_favs_idle);
		}
	}

	/**
	 * Recomputes the meters to the place from each new fix and rewrites the distance text; fixes
	 * are ignored unless this is a near-me search.
	 */
	@Override
	public void onUpdateLocation(Location newLocation) {
		if (mIsNearme) {
			//
			// Update the distance to the current pub
			//				
					
			double distance = LocationUtils.distanceMeters(
					newLocation.getLatitude(),
					newLocation.getLongitude(),
					mLat,
					mLon);					
			String textDistance = LocationUtils.distanceText(
					distance, ((GBGApplication) getApplication()).distanceUnits());
							
			TextView distanceView = (TextView)findViewById(R.id.distanceText);
			distanceView.setText(textDistance);
		}
	}

	/**
	 * Passes bearing changes to the compass; does nothing when no compass was built.
	 */
	@Override
	public void onBearingChanged(float fBearing) {
		if (mCompass != null) {
			mCompass.onBearingChanged(fBearing);
		}
	}

	/**
	 * Shows the call dialog, which takes its number from mTel and not from the tapped view.
	 */
	public class TelClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			showDialog(DIALOG_PHONE);
		}
	}
	
	/**
	 * Opens the site in whatever activity handles ACTION_VIEW for its URI.
	 */
	public class WebClickListener implements View.OnClickListener {
		String mUrl;
		
		public WebClickListener(String url) {
			mUrl = url;
		}
		
		@Override
		public void onClick(View v) {
			if (!mUrl.contains("http:")
					&& !mUrl.contains("https:")) {
				mUrl = "http://" + mUrl;
			}
			
			Intent webIntent =
					new Intent(
							Intent.ACTION_VIEW,
							Uri.parse(mUrl));
			
			startActivity(webIntent);
		}
		
	}

    /**
     * Builds dialogs for showDialog; the framework keeps each built dialog per id and reuses it,
     * so the call dialog's title and message use mTel and mName as they were when it was first
     * shown. Unknown ids return null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;

		if (id == DIALOG_TASTER) {
			//
			// Not full data set - display taster dialog
			//
	        AlertDialog.Builder adb = new AlertDialog.Builder(this);
	        // Taster dialog: the positive button opens AccountActivity and the negative button
	        // only closes it.
	        adb.setTitle(getString(R.string.taster_dialog_title));
	        adb.setMessage(getString(R.string.taster_dialog_body));
	        adb.setPositiveButton(getText(R.string.taster_dialog_account_button),
	        			new DialogInterface.OnClickListener() {
	        	                @Override
	        	                public void onClick(
	        	                		DialogInterface dialog,
	        	                		int which) { 
	        	                	// Show the Account activity
	        	                	Intent i = new Intent(
	        	                			EstablishmentInfoActivity.this,
	        	                			AccountActivity.class);
	        	                	startActivity(i);
	        	                }
	        	            }
	        			);
	        adb.setNegativeButton(getText(R.string.taster_dialog_close_button),
	        			new DialogInterface.OnClickListener() {
	        	                @Override
	        	                public void onClick(DialogInterface dialog, int which) { 
	        	                	// do nothing
	        	                }
	        	            }
	        			);
	        dialog = adb.create();	  
		} else if (id == DIALOG_PHONE) {
	        AlertDialog.Builder adb = new AlertDialog.Builder(this);
	        adb.setTitle("Call " + mTel + "?");
	        adb.setMessage("Do you want to ring " + mName + " ( " + mTel + " ) ?");
	        
	        // Swallows the first press of the search key (repeat count 0) so it does nothing while
	        // the dialog is up; other keys pass through.
	        adb.setOnKeyListener(
	        		new DialogInterface.OnKeyListener() {	
	        	@Override
	        	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
	        		if ((keyCode == KeyEvent.KEYCODE_SEARCH)
	        				&& event.getRepeatCount() == 0) {
	        			return true;
	        		}
	        		return false;
	        	}
	        });
	        dialog = adb.create();
	        // Not cancelable, so back can't dismiss it and the user must answer yes or no.
	        dialog.setCancelable(false);
	        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "yes", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            	// ACTION_CALL places the call straight away, using a tel: URI built from mTel
	            	// as shown, space included.
	            	Intent callIntent = new Intent(Intent.ACTION_CALL);
	                callIntent.setData(Uri.parse("tel:" + mTel));
	                startActivity(callIntent);
	            }	
	        });
	        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "no", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            	// do nothing
	            }	
	        });
		}
		return dialog;
    }
    
    /**
     * Called when the user clicks the add favourite
     * button
     * @param v
     */
    public void onAddToFavouritesClick(View v) {
		DataSet dataSet = 
				((GBGApplication) getApplication()).getActiveDataSet();
		// Favourites need the full data set; otherwise only the taster dialog is shown and nothing
		// changes.
		if (dataSet.isFull()) {
			//
			// Got access to favourites
			//
			int result = Params.getResultRef(getIntent());
			LocationType resultType = Params.getLocType(getIntent());
			// Same pub default as in onCreate, so the toggle changes the entry the icon was set
			// from.
			if (resultType == null)
				resultType = LocationType.PUB;
			
			// Toggles the entry: an existing favourite is removed and the icon goes idle,
			// otherwise it is added and the icon shows selected.
			if (mMyGuide.isFavourite(result, resultType)) {
				//
				// Is a favourite, remove it
				//
				mMyGuide.removeFavourite(result, resultType);
				((ImageButton)v).setImageResource(R.drawable.myguide_favs_idle);
			} else {
				//
				// Is not a favourite, add it
				//
				mMyGuide.addFavourite(result, resultType);
				((ImageButton)v).setImageResource(R.drawable.myguide_favs_select);
			}
		} else {
			//
			// Taster only, display dialog
			//
			showDialog(DIALOG_TASTER);			
		}
    }
}
