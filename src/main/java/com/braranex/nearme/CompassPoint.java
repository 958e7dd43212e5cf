/*
 * Draws an arrow toward a fixed target coordinate from the current position. The arrow is rotated
 * by the great-circle bearing minus the device heading and the screen-rotation offset. When
 * flagged as target, it draws a marker bitmap from the application instead. The position starts
 * from the application's last GPS fix and changes through onUpdateLocation, while onBearingChanged
 * supplies the heading; both invalidate the view. The view's size is fixed to the height and width
 * given at construction.
 */
package com.braranex.nearme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.Location;
import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

public class CompassPoint extends View implements GBGLocationListener {
	/**
	 * Degrees per radian, 180/π.
	 */
	public static final double RADIAN_TO_DEGREE_RATIO = 57.2957795;
	/**
	 * Zero is treated as no fix yet: onDraw skips rotation while mCurrentLat is 0, so the arrow
	 * points straight up.
	 */
	private double mCurrentLat = 0;
	private double mCurrentLon = 0;
	private double mTargetLat;
	private double mTargetLon;
	private float mBearingOffset = 0;
	/**
	 * Taken from the display rotation in init; replaced by newOrientationOffset.
	 */
	private float mOrientationOffset = 0;
	private Path mPath;
	private Paint mPaint; 
	private boolean mIsTarget;
	private int mHeight;
	private int mWidth;

	public CompassPoint(Context context, double lat, Double lon, int height, int width, int colour) {
		super(context);
		init(context, lat,lon,height,width,colour);
	}

	public CompassPoint(Context context, String lat, String lon, int height, int width, int colour) {
		super(context);
		// Double.parseDouble throws NumberFormatException for text that is not a number.
		init(context, Double.parseDouble(lat), Double.parseDouble(lon),height,width,colour);
	}


	void init(Context context,double lat, Double lon, int height, int width, int colour) {
		mHeight = height;
		mWidth = width;
		mPath = new Path();
		// Arrow centred on the origin with its tip up, using integer division. Example: height 40
		// and width 20 give the tip at (0,-16), the back corners at (-5,18) and (5,18), and the
		// notch at (0,14).
		mPath.moveTo(0, -((height-7)/2));
		mPath.lineTo(-(width/4), (height-3)/2);
		mPath.lineTo(0, (height-12)/2);
		mPath.lineTo(width/4, (height-3)/2);
		mPath.close();
		
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setColor(colour);
		mPaint.setStyle(Paint.Style.FILL);
		mTargetLat = lat;
		// lon is a boxed Double, so a null value throws NullPointerException when unboxed here.
		mTargetLon = lon;
		
		GBGApplication app = (GBGApplication)context.getApplicationContext();
		Location startLoc = app.currentGPSLocation();
		if (startLoc !=null){
			mCurrentLat = startLoc.getLatitude();
			mCurrentLon = startLoc.getLongitude();
		}
		this.setBackgroundColor(Color.TRANSPARENT);
		mIsTarget = false;
		
		WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		int rotation;
		// getRotation exists from API level 8; older devices use getOrientation. Both return
		// Surface rotation constants.
		if (Build.VERSION.SDK_INT >= 8) {
			rotation  = display.getRotation();
		} else {
			rotation  = display.getOrientation();
		}
		// Offsets are negative because onDraw subtracts them. For example, ROTATION_90 stores -90,
		// which adds 90 degrees to the arrow.
		switch(rotation){
		case Surface.ROTATION_0:
			break;
		case Surface.ROTATION_90:
			mOrientationOffset = -90;
			break;
		case Surface.ROTATION_180:
			mOrientationOffset = -180;
			break;
		case Surface.ROTATION_270:
			mOrientationOffset = -270;
			break;
		}
	}


	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec){
		// Ignores the parent's measure specs and always uses the size given at construction.
		setMeasuredDimension(mWidth, mHeight);
	}



	/**
	 * Initial great-circle bearing from point 1 to point 2, in degrees from -180 to 180, with 0 as
	 * north and positive toward east. Example: from (0,0) to (0,1), y = sin(1°) and x = 0, so
	 * atan2 gives 90.
	 */
	double calculateBearing(double lat1, double lon1, double lat2, double lon2) {
		double lat1Rad = Math.PI * lat1/180;
		double lon1Rad = Math.PI * lon1/180;
		double lat2Rad = Math.PI * lat2/180;
		double lon2Rad = Math.PI * lon2/180;
		double dLon = (lon2Rad-lon1Rad);

		double y = Math.sin(dLon) * Math.cos(lat2Rad);
		double x = Math.cos(lat1Rad)*Math.sin(lat2Rad) - Math.sin(lat1Rad)*Math.cos(lat2Rad)*Math.cos(dLon);
		double brng = Math.atan2(y, x)*RADIAN_TO_DEGREE_RATIO; 
		return brng;
	}

	public boolean isTarget() {
		return mIsTarget;
	}
	
	public void setTarget(boolean target){
		mIsTarget = target;
	}
	
	public void newOrientationOffset(float newOrientationOffset) {
		mOrientationOffset  = newOrientationOffset;

	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (!mIsTarget){
		// Moves the origin to the view centre so the path rotates about its middle.
		canvas.translate(mWidth/2, mHeight/2);
		if (mCurrentLat != 0){
			// Example: a bearing of 90, a heading of 30 and an offset of -90 give 90 - 30 + 90 =
			// 150 degrees of clockwise canvas rotation.
			canvas.rotate((float)calculateBearing(mCurrentLat, mCurrentLon, mTargetLat, mTargetLon)-mBearingOffset-mOrientationOffset);
		}
		canvas.drawPath(mPath, mPaint);
		} else {
			GBGApplication app = (GBGApplication)this.getContext().getApplicationContext();
			Bitmap targetMarker = app.getTargetBitmap();
			canvas.drawColor(Color.TRANSPARENT);
			// Uses the height for both the x and y offsets. Example: a height of 40 and a bitmap
			// 20 high draw it at (10,10).
			int bmXY = (mHeight/2) - (targetMarker.getHeight()/2);
			
			canvas.drawBitmap(targetMarker, bmXY, bmXY, null);
						
		}
	}

	public void finalize() {
	}

	@Override
	public void finish() {
	}

	@Override
	public void onBearingChanged(float bearing) {
		// The new heading replaces the old one; invalidate schedules onDraw.
		mBearingOffset = bearing;
		this.invalidate();	
	}

	@Override
	public void onUpdateLocation(Location newCurrentLocation) {
		mCurrentLat = newCurrentLocation.getLatitude();
		mCurrentLon = newCurrentLocation.getLongitude();
		this.invalidate();		
	}


}
