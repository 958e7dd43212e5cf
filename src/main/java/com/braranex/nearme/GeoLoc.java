/*
 * A named place with latitude and longitude, built from geocoding replies.
 */
package com.braranex.nearme;

public class GeoLoc
{
	public String name;
	public double lat, lon;

	public GeoLoc(String name, double lat, double lon)
	{
		this.name = name;
		this.lat = lat;
		this.lon = lon;
	}
}
