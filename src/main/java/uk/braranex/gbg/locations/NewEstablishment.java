/*
 * Public fields only, no behaviour; opening hours are split into general and Sunday strings, and
 * beers starts empty.
 */
package uk.braranex.gbg.locations;

import java.util.ArrayList;

/**
 * A pub's guide entry.
 */
public class NewEstablishment extends LocatableItem {
	public String address1;
	public String telephone;
	public String stdcode;
	public String website;
	public String directions;
	public String maintext;
	public String openingHours;
	public String sunopeningHours;
	public String region;
	public ArrayList<String> beers = new ArrayList<String>();
}
