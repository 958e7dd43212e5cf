/*
 * Cuts one bitmap resource into square icons and returns them by row and column. The constructor
 * decodes and slices the whole image up front, and getImage only looks them up.
 */
package com.braranex.nearme;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.lang.reflect.Array;

public class GBGImageStrip {

	private BitmapDrawable[][] mStripIcons;
	
	int mIconWidth;
	int mIconHeight;
	
	int mRows;
	int mCols;

	public GBGImageStrip(Resources res, int imageId) {
		int[] dimensions = new int[2];
		BitmapFactory.Options options = new BitmapFactory.Options();
        // Scaling is off so the decoded pixel size matches the file and the slices line up with
        // its own grid.
        options.inScaled = false;
        Bitmap bmp = BitmapFactory.decodeResource(
        		res,
        		imageId,
        		options);
        mIconHeight = bmp.getHeight();
        // Icons are square with the image's height as their side, so mRows is always 1; a 320 by
        // 32 image, for example, gives 10 icons of 32 by 32, and any width left over under 32
        // pixels is dropped.
        mIconWidth = mIconHeight;
        
        mRows = bmp.getHeight() / mIconHeight;
        mCols = bmp.getWidth() / mIconWidth;
                
        dimensions[0] = mRows;
        dimensions[1] = mCols;
        mStripIcons = (BitmapDrawable[][]) Array.newInstance(
        		BitmapDrawable.class,
        		dimensions);
                
        for (int i = 0; i < mRows; ++i) {
        	for (int j = 0; j < mCols; ++j) {
        		mStripIcons[i][j] = new BitmapDrawable(
        				res,
        				Bitmap.createBitmap(bmp, j*mIconWidth, i*mIconHeight, mIconWidth, mIconHeight));
        	}
        }
	}
	
	/**
	 * Returns null when the row or column is at or beyond the strip's count.
	 */
	public BitmapDrawable getImage(int rowPosition, int colPosition) {
		//
		// Return an image from the strip, protect against
		// incorrect access indexes.
		//
		if ((rowPosition < mRows) && (colPosition < mCols)) {
			return mStripIcons[rowPosition][colPosition];
		} else {
			return null;
		}
	}
}
