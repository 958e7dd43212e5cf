/*
 * Serializable pair of a start value and a length, both longs, set only by the constructor.
 */
package com.braranex.nearme;

import java.io.Serializable;

public class BeerLoc implements Serializable {
	private static final long serialVersionUID = 1L;
	long mStart;
	long mLength;
	
	public BeerLoc(long start, long length) {
		mStart = start;
		mLength = length;
	}
	
}
