/*
 * Maps facility rating codes, numbered from 1, to a title and a description held in one fixed
 * table. Every lookup goes through facility(), which throws for any code outside 1 to the table
 * length. So an unknown code fails the same way whether the caller wants the title, the blurb or
 * the icon index. Codes from FIRST_SPECIAL up to the last entry form a separate special group.
 */
package uk.braranex.gbg.locations;

public class LocationFacilityDefines {
	/**
	 * Codes 21 to 23 (the two inventories and the award) count as special.
	 */
	private static final int FIRST_SPECIAL = 21;

	// Code n (the rating in pub_ratings and brewery_ratings) is FACILITIES[n - 1]; its icon is column n - 1 of camra_symbols.
	private static final String[][] FACILITIES = {
		{ "Real fire", "A real fire burns in cold weather." },
		{ "Quiet pub", "No background music, television or fruit machines." },
		{ "Garden", "A garden or outdoor drinking area." },
		{ "Accommodation", "Rooms to stay in." },
		{ "Lunchtime meals", "Meals are served at lunchtime." },
		{ "Evening meals", "Meals are served in the evening." },
		{ "Public bar", "A separate public bar or games room." },
		{ "Disabled access", "Easy access and toilets for disabled visitors." },
		{ "Family friendly", "Children are welcome; a family room or area." },
		{ "Camping", "A campsite within half a mile." },
		{ "Near railway station", "Within half a mile of a railway station." },
		{ "Near Underground, Metro or tram", "Within half a mile of an Underground, Metro or tram stop." },
		{ "Real cider", "Real cider or perry is served." },
		{ "Pub games", "Traditional pub games are played." },
		{ "Wi-Fi", "Free Wi-Fi for customers." },
		{ "Dogs welcome", "Dogs are allowed inside." },
		{ "Car park", "Parking for customers." },
		{ "Sports TV", "Live sport is shown on television." },
		{ "Brewery shop", "The brewery sells its beers to callers." },
		{ "Brewery tours", "Visitors are welcome; tours by arrangement." },
		{ "National Inventory", "An interior of outstanding national importance, on CAMRA's National Inventory of Historic Pub Interiors." },
		{ "Regional Inventory", "An interior of regional importance, on CAMRA's Regional Inventory of Historic Pub Interiors." },
		{ "CAMRA award", "A recent winner of a CAMRA Pub of the Year award." },
	};

	public static int[] getFacs() {
		// Returns every known code in order, 1 to 23. It is built from the table length, so it
		// follows any change to the table.
		int[] facs = new int[FACILITIES.length];
		for (int i = 0; i < facs.length; i++) {
			facs[i] = i + 1;
		}
		return facs;
	}

	public static boolean isSpecialFacility(int rating) {
		return rating >= FIRST_SPECIAL && rating <= FACILITIES.length;
	}

	public static String getTitleForRating(int rating) {
		return facility(rating)[0];
	}

	public static String getBlurbForRating(int rating) {
		return facility(rating)[1];
	}

	public static int getIndexForRating(int rating) {
		// facility() is called only for its range check. For example, code 5 passes and gives
		// index 4.
		facility(rating);
		return rating - 1;
	}

	// The callers catch NullPointerException for a code the guide does not know.
	private static String[] facility(int rating) {
		if (rating < 1 || rating > FACILITIES.length) {
			throw new NullPointerException("Unknown facility " + rating);
		}
		return FACILITIES[rating - 1];
	}
}
