/*
 * Holds one saved search: its display text, a type code from the constants below, and optionally
 * coordinates. It is Serializable so instances can be stored and restored.
 */
package com.braranex.nearme;

import java.io.Serializable;

public class RecentSearch implements Serializable {
	
	private static final long serialVersionUID = 1L;
	public static final int RECENT_SEARCH_TYPE_NEARME = 0;
	public static final int RECENT_SEARCH_TYPE_ADDRESS = 1;
	public static final int RECENT_SEARCH_TYPE_NAME = 2;
	public static final int RECENT_SEARCH_TYPE_TUBE = 3;
	public String mText;
	public int mType;
	public double mLat;
	public double mLon; 
	
    /**
     * Leaves mLat and mLon at 0.0.
     */
    public RecentSearch(String text, int type) {
		this.mText = text;
		this.mType = type;
	}
    public RecentSearch(double lat, double lon, String text, int type) {
		this.mLat = lat;
		this.mLon = lon;
		this.mText = text;
		this.mType = type;
	}

}
