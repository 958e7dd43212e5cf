/*
 * Sorts establishment locations by name with String.compareTo, which is case-sensitive, so
 * uppercase letters sort before lowercase.
 */
package com.braranex.nearme;

import java.util.Comparator;

import uk.braranex.gbg.locations.EstablishmentLoc;

public class EstablishmentNameComparator
implements Comparator<EstablishmentLoc> {

	@Override
	public int compare(EstablishmentLoc object1, EstablishmentLoc object2) {
		return object1.name.compareTo(object2.name);
	}

}
