/*
 * Kinds of place. SearchResultItem parcels the ordinal, so keep this order.
 */
package uk.braranex.gbg.locations;

public enum LocationType {
	PUB,
	BREWERY
}
