/*
 * Search scope: pubs only, breweries only, or both together.
 */
package uk.braranex.gbg.locations;

public enum SearchType {
	PUB,
	BREWERY,
	BOTH
}
