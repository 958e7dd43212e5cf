package uk.braranex.gbg.locations;

/**
 * The position of a pub or brewery, remembering its distance from the last location asked.
 */
public class EstablishmentLoc extends LocatableItem {
	public int ref;
	public LocationType type;
	private double mLastDistance;

	public EstablishmentLoc(double lat, double lon, int ref, String name, LocationType type) {
		this.lat = lat;
		this.lon = lon;
		this.ref = ref;
		this.name = name;
		this.type = type;
	}

	@Override
	public double distanceMeters(double fromLat, double fromLon) {
		mLastDistance = super.distanceMeters(fromLat, fromLon);
		return mLastDistance;
	}

	public double distanceMetersFromLastLoc() {
		return mLastDistance;
	}

	@Override
	public String toString() {
		return name;
	}
}
