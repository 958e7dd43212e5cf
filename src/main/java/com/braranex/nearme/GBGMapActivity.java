/*
 * Stands in for a tiled map: no map library is available, so the locations are drawn as named markers
 * on a plain View, placed by a simple projection of their padded bounding box.
 */
package com.braranex.nearme;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.location.Location;
import android.os.Bundle;
import android.view.View;

import uk.braranex.gbg.locations.LocatableItem;
import uk.braranex.gbg.locations.LocationType;
import uk.braranex.gbg.locations.SearchResultItem;

public class GBGMapActivity extends Activity
{
	/**
	 * Smallest half-span, in degrees. It keeps a single marker, or several at one spot, from
	 * giving a zero span and an infinite scale in project().
	 */
	private static final double MIN_HALF_SPAN = 0.005;

	/**
	 * Items drawn as red markers; the list is filled once in onCreate.
	 */
	private final ArrayList<LocatableItem> mMarkers = new ArrayList<LocatableItem>();
	private Location mSearchLocation;
	private double mCentreLat;
	private double mCentreLon;
	private double mHalfLat;
	private double mHalfLon;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		GBGApplication app = (GBGApplication) getApplication();
		// An overview map plots every search result plus the search location; otherwise only the
		// current establishment is shown.
		if (Params.isOverviewMap(getIntent()))
		{
			SearchResultItem[] results = Params.getResultList(getIntent());
			if (results != null)
			{
				for (SearchResultItem item : results)
				{
					try
					{
						// A PUB result is looked up as a pub, and any other type as a brewery. A
						// lookup that throws is printed and skipped, so the remaining results
						// still load.
						LocatableItem loc = item.getType() == LocationType.PUB ? app.getPub(item.getRefId()) : app.getBrewery(item.getRefId());
						if (loc != null)
							mMarkers.add(loc);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			mSearchLocation = Params.getSearchLocation(getIntent());
		}
		else
			mMarkers.add(app.currentEstablishment());

		// The bounds start at opposite extremes so the first point sets both ends. With no points
		// they stay inverted: the centre is 0,0 and both half-spans fall back to the minimum.
		double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
		for (LocatableItem loc : mMarkers)
		{
			minLat = Math.min(minLat, loc.lat);
			maxLat = Math.max(maxLat, loc.lat);
			minLon = Math.min(minLon, loc.lon);
			maxLon = Math.max(maxLon, loc.lon);
		}
		if (mSearchLocation != null)
		{
			minLat = Math.min(minLat, mSearchLocation.getLatitude());
			maxLat = Math.max(maxLat, mSearchLocation.getLatitude());
			minLon = Math.min(minLon, mSearchLocation.getLongitude());
			maxLon = Math.max(maxLon, mSearchLocation.getLongitude());
		}
		mCentreLat = (minLat + maxLat) / 2;
		mCentreLon = (minLon + maxLon) / 2;
		// The 0.6 factor adds 20% padding on each side: a 1 degree spread gives a half-span of 0.6
		// instead of 0.5.
		mHalfLat = Math.max((maxLat - minLat) * 0.6, MIN_HALF_SPAN);
		mHalfLon = Math.max((maxLon - minLon) * 0.6, MIN_HALF_SPAN);

		setContentView(new MarkerView(this));
	}

	public List<LocatableItem> getMarkers()
	{
		return mMarkers;
	}

	public Location getSearchLocation()
	{
		return mSearchLocation;
	}

	/**
	 * Where the map view of the given size draws a location: north up, same scale both ways.
	 */
	public PointF project(double lat, double lon, int width, int height)
	{
		// A degree of longitude shrinks by cos(latitude). At 52 degrees north this is about 0.62,
		// so a degree of longitude is drawn 0.62 times as wide as a degree of latitude.
		double lonScale = Math.cos(Math.toRadians(mCentreLat));
		// The smaller of the two fits is used so the padded box fits both ways, leaving spare room
		// along one axis.
		double scale = Math.min(width / (2 * mHalfLon * lonScale), height / (2 * mHalfLat));
		// Screen y grows downward, so latitude is subtracted to keep north up.
		return new PointF((float) (width / 2 + (lon - mCentreLon) * lonScale * scale),
				(float) (height / 2 - (lat - mCentreLat) * scale));
	}

	@Override
	protected void onPause()
	{
		((GBGApplication) getApplication()).pauseGPS();
		// GPS is paused here and resumed in onResume, so it is not asked for while the map is
		// hidden.
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		((GBGApplication) getApplication()).resumeGPS();
		super.onResume();
	}

	private class MarkerView extends View
	{
		private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		public MarkerView(Context context)
		{
			super(context);
			setBackgroundColor(Color.rgb(230, 236, 220));
			// The text size is 14 scaled by screen density; drawMarker derives the marker radius
			// from it.
			mPaint.setTextSize(14 * getResources().getDisplayMetrics().density);
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			for (LocatableItem loc : mMarkers)
				drawMarker(canvas, loc.lat, loc.lon, loc.name, Color.RED);
			if (mSearchLocation != null)
				drawMarker(canvas, mSearchLocation.getLatitude(), mSearchLocation.getLongitude(), "Search location", Color.BLUE);
		}

		private void drawMarker(Canvas canvas, double lat, double lon, String name, int colour)
		{
			PointF p = project(lat, lon, getWidth(), getHeight());
			// The radius is half the text size, so markers scale with the labels.
			float r = mPaint.getTextSize() / 2;
			mPaint.setColor(colour);
			canvas.drawCircle(p.x, p.y, r, mPaint);
			mPaint.setColor(Color.BLACK);
			float w = mPaint.measureText(name);
			// The label goes 1.5 radii right of the marker. If it would run past the right edge,
			// it goes the same gap to the left instead.
			float x = p.x + r * 1.5f + w > getWidth() ? p.x - r * 1.5f - w : p.x + r * 1.5f;
			canvas.drawText(name, x, p.y + r / 2, mPaint);
		}
	}
}
