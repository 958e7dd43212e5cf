package uk.braranex.gbg.locations;

/**
 * Units for showing distances. The ordinal is stored in the preferences: DO NOT REORDER.
 */
public enum DistanceUnits {
	MILES,
	KM
}
