/*
 * Public fields only, no behaviour; the beers list starts empty rather than null.
 */
package uk.braranex.gbg.locations;

import java.util.ArrayList;

/**
 * A brewery's guide entry.
 */
public class Brewery extends LocatableItem {
	public String address1;
	public String tel;
	public String stdcode;
	public String web;
	public String email;
	public String desc;
	public String town;
	public String shop;
	public String tours;
	public String organisation;
	public ArrayList<String> beers = new ArrayList<String>();
}
