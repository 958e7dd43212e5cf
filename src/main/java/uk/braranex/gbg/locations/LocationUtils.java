/*
 * Distance helpers: Android's great-circle distance in metres, and text in kilometres or, for any
 * other unit, miles.
 */
package uk.braranex.gbg.locations;

import android.location.Location;

import java.util.Locale;

public class LocationUtils {
	private static final double METRES_PER_MILE = 1609.344;

	public static float distanceMeters(double lat1, double lon1, double lat2, double lon2) {
		float[] results = new float[1];
		Location.distanceBetween(lat1, lon1, lat2, lon2, results);
		return results[0];
	}

	public static String distanceText(double metres, DistanceUnits units) {
		if (units == DistanceUnits.KM) {
			// Locale.UK fixes the decimal point. For example, 2500 metres gives 2.5 km, or 1.6
			// miles.
			return String.format(Locale.UK, "%.1f km", metres / 1000);
		}
		return String.format(Locale.UK, "%.1f miles", metres / METRES_PER_MILE);
	}
}
