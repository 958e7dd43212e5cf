package uk.braranex.gbg.locations;

/**
 * Anything with a name and a position.
 */
public class LocatableItem {
	public String name;
	public double lat;
	public double lon;

	public double distanceMeters(double fromLat, double fromLon) {
		return LocationUtils.distanceMeters(lat, lon, fromLat, fromLon);
	}
}
