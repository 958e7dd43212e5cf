/*
 * Serializable record of one beer: its text details, award flags, a list of integer pub
 * references, and a brewery ID where -1 means no brewery is listed.
 */
package com.braranex.nearme;

import java.io.Serializable;
import java.util.ArrayList;

public class Beer implements Serializable {
	private static final long serialVersionUID = 3L;
	public String name;
	public String notes;
	public String brewery;
	public String abv;
	public String og;
	public boolean noTightSparkler = false;
	public boolean beerOfTheYear = false;
	public boolean camraNotes = false;
	public boolean champion = false;
	public ArrayList<Integer> pubs = new ArrayList<Integer>();
	public int brewID = -1;
}
