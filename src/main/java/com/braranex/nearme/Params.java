/*
 * Defines the Intent extra keys and typed getter/setter pairs used to pass search, location and
 * result parameters between activities. Each pair reads and writes a single key. Getters fall back
 * to a fixed default, or null for object types, when the extra is absent. Activities that build
 * and read these intents must go through the same pair for a value to round-trip.
 */
package com.braranex.nearme;

import android.content.Intent;
import android.location.Location;
import android.os.Parcelable;

import uk.braranex.gbg.locations.LocationType;
import uk.braranex.gbg.locations.SearchResultItem;

public final class Params {
	private static final String PARAM_LATITUDE = "com.braranex.nearme.reslat";
	private static final String PARAM_LONGITUDE = "com.braranex.nearme.reslon";
	private static final String PARAM_FACILITYLIST = "com.braranex.nearme.facilityints";
	private static final String PARAM_RESULTLIST = "com.braranex.nearme.resultints";
	private static final String PARAM_RESULTREF = "com.braranex.nearme.resultref";
	private static final String PARAM_ISFAVOURITES = "com.braranex.nearme.favourites";
	private static final String PARAM_ISNEARMESEARCH = "com.braranex.nearme.nmsearch";
	private static final String PARAM_ISOVERVIEW = "com.braranex.nearme.mapfromresults";
	private static final String PARAM_BEERID = "com.braranex.nearme.beerid";
	private static final String PARAM_FAVOURITETYPE = "com.braranex.nearme.favouritetype";
	private static final String PARAM_TITLE = "com.braranex.nearme.title";
	private static final String PARAM_SEARCHLOCATION = "com.braranex.nearme.searchlocation";
	private static final String PARAM_RESULTTYPE = "com.braranex.nearme.resulttype";

	/**
	 * Tells the results screen which personal list it is showing. 0 is also getFavouriteType's
	 * default, so an intent without the extra reads as favourites.
	 */
	public static final int FAVTYPE_FAVOURITES = 0;
	public static final int FAVTYPE_VISITS = 1;
	
	/*
	 * This flag tells whether the map is shown as an overview opened from the results
	 */
	public static boolean isOverviewMap(Intent intent){
		// Returns false when the extra was never set.
		return intent.getBooleanExtra(PARAM_ISOVERVIEW, false);
	}
	public static void setIsOverview(Intent intent, boolean b){
		intent.putExtra(PARAM_ISOVERVIEW, b);
	}
	
	public static LocationType getLocType(Intent intent){
		// Returns null when absent. The stored value must be a LocationType for the cast to
		// succeed.
		return (LocationType) intent.getSerializableExtra(PARAM_RESULTTYPE);
	}
	public static void setLocType(Intent intent, LocationType resultType){
		intent.putExtra(PARAM_RESULTTYPE, resultType);
	}
	
	public static Location getSearchLocation(Intent intent){
		return (Location) intent.getParcelableExtra(PARAM_SEARCHLOCATION);
	}
	public static void setSearchLocation(Intent i, Location searchLocation){
		i.putExtra(PARAM_SEARCHLOCATION, searchLocation);
	}
	
	public static String getBeerID(Intent intent){
		return intent.getStringExtra(PARAM_BEERID);
	}
	
	public static void setBeerID(Intent i, String beerId){
		i.putExtra(PARAM_BEERID, beerId);
	}
	
	public static void setResultRef(Intent i, int ref){
		i.putExtra(PARAM_RESULTREF, ref);
	}

	public static int getResultRef(Intent intent) {
		// Returns -1 when no reference was stored.
		return intent.getIntExtra(PARAM_RESULTREF, -1);
	}
	
	public static void setResultList(Intent i, SearchResultItem[] resultRefs){
		// getResultList reads this back as a Parcelable array.
		i.putExtra(PARAM_RESULTLIST, resultRefs);
	}

	/**
	 * getParcelableArrayExtra returns a Parcelable[], which cannot be cast as a whole, so each
	 * element is cast into a new array. A missing extra gives null, and an empty list gives an
	 * empty array.
	 */
	public static SearchResultItem[] getResultList(Intent intent) {
		SearchResultItem[] results = null;
		Parcelable[] parcels = intent.getParcelableArrayExtra(PARAM_RESULTLIST);
		
		if (parcels == null){
			return null;
		}
		else {
			results = new SearchResultItem[parcels.length];
			
			for (int n = 0; n < parcels.length; n++)
				results[n] = (SearchResultItem)parcels[n];
			
			return results;
		}
	}
	
	public static void setFacilities(Intent i, int[] facilities) {
		i.putExtra(PARAM_FACILITYLIST, facilities);
	}
	
	public static int[] getFacilities(Intent i) {
		// Returns null if no facility list was set.
		return i.getIntArrayExtra(Params.PARAM_FACILITYLIST);
	}
	
	public static double getLatitude(Intent intent) {
		// A missing extra reads as 0.0, the same as a real zero coordinate.
		return intent.getDoubleExtra(PARAM_LATITUDE, 0);
	}

	public static double getLongitude(Intent intent) {
		return intent.getDoubleExtra(PARAM_LONGITUDE, 0);
	}

	public static void setLatitude(Intent intent, double estLat) {
		intent.putExtra(PARAM_LATITUDE, estLat);

	}

	public static void setLongitude(Intent intent, double estLon) {
		intent.putExtra(PARAM_LONGITUDE, estLon);
	}

	public static void setIsFavourites(Intent intent, boolean b){
		intent.putExtra(PARAM_ISFAVOURITES, b);
	}
	public static boolean getIsFavourites(Intent intent){
		return intent.getBooleanExtra(PARAM_ISFAVOURITES, false);
	}
	public static void setIsNearmeSearch(Intent i, boolean b){
		i.putExtra(PARAM_ISNEARMESEARCH, b);
	}
	public static boolean getIsNearmeSearch(Intent intent){
		return intent.getBooleanExtra(PARAM_ISNEARMESEARCH, false);
	}
	public static void setFavouriteType(Intent i, int t){
		i.putExtra(PARAM_FAVOURITETYPE, t);
	}
	public static int getFavouriteType(Intent intent){
		// Defaults to FAVTYPE_FAVOURITES when the extra is absent.
		return intent.getIntExtra(PARAM_FAVOURITETYPE, FAVTYPE_FAVOURITES);
	}
	
	public static String getTitle(Intent intent) {		
		return intent.getStringExtra(PARAM_TITLE);
	}

	public static void setTitle(Intent i, String title) {
		i.putExtra(PARAM_TITLE, title);		
	}
}
