package com.braranex.nearme;

import android.location.Location;

/**
 * Receives location and bearing updates. finish matches Activity.finish, so an activity can
 * implement this interface without extra code.
 */
public interface GBGLocationListener {
	/** Called to notify the GPS has found a new location */
	public abstract void onUpdateLocation(Location newLocation);
	
	public abstract void onBearingChanged(float fBearing);
	
	public abstract void finish();
}
