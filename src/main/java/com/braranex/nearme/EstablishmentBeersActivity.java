/*
 * Lists the beers of the currently loaded pub or brewery as expandable DropTableCells, one per
 * beer reference. Each reference is looked up in the application's beer store. Unknown references
 * become locked cells titled with the raw reference. Known beers get a brewery-and-name title plus
 * notes and strength text, hidden behind a taster message for non-full access without a search
 * location. When no cell was made, a placeholder explains the empty list.
 */
package com.braranex.nearme;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Iterator;

import uk.braranex.gbg.locations.Brewery;
import uk.braranex.gbg.locations.LocationType;
import uk.braranex.gbg.locations.NewEstablishment;

public class EstablishmentBeersActivity extends Activity implements View.OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.establishmentbeers);

		DropTableCell dtc = null;
		LinearLayout beerContainer = (LinearLayout) findViewById(R.id.beercontainer);
		LocationType resultType = Params.getLocType(getIntent());
		Location searchLocation = Params.getSearchLocation(getIntent());

		Iterator<String> bIt;

		// Any type other than PUB, including null, is read as a brewery.
		if (resultType == LocationType.PUB) {
			NewEstablishment establishment = ((GBGApplication) getApplication()).currentPub();
			bIt = establishment.beers.iterator();
		} else // BREWERY
		{
			Brewery brewery = ((GBGApplication) getApplication()).currentBrewery();
			bIt = brewery.beers.iterator();
		}

		while (bIt.hasNext()) {
			String bRef = bIt.next();

			// An exception while building a cell drops only that beer and the loop moves on.
			try {
				// get the beer from the beer store
				Beer b = ((GBGApplication) getApplication()).getBeer(bRef);

				if (b == null) {
					dtc = new DropTableCell(this, true, bRef, null, null, false, bRef);
					dtc.setLockedClosed();
				}
				else // got beer
				{
					String content = "";
					boolean open = false;

					// With no search location and a non-full data set, the taster message replaces
					// the beer's own notes.
					if (searchLocation == null && !((GBGApplication) getApplication()).getActiveDataSet().isFull()) {
						open = true;
						content += getString(R.string.taster_brewery_beer_notes);
					}
					else // search location present, or full access
					{
						if (b.notes != null) {
							open = true;
							content += b.notes;
						}

						// Strength text, e.g. OG 1040 with ABV 4.0 appends " (OG 1040, ABV 4.0%)",
						// and ABV alone appends " (ABV 4.0%)".
						if (b.og != null) {
							open = true;

							if (b.abv != null) {
								content += (" (OG " + b.og + ", ABV " + b.abv + "%)");
							} else {
								content += (" (OG " + b.og + ")");
							}
						} else if (b.abv != null) {
							open = true;
							content += (" (ABV " + b.abv + "%)");
						}
					}
					String title;

					// A brewID of -1 means the title uses the beer's own brewery text, if any.
					// Otherwise the brewery name is fetched by ID.
					if (b.brewID == -1) {
						title = ((b.brewery == null) ? "" : b.brewery + " ") + b.name;
					} else {
						String brewName = ((GBGApplication) getApplication()).getNameForBrewery(b.brewID);
						title = brewName + " " + b.name;
					}
					// A beer with no notes, OG or ABV gets a locked, closed cell with no content.
					if (open) {
						dtc = new DropTableCell(this, true, title, content, null, false, bRef);
					} else {
						dtc = new DropTableCell(this, false, title, null, null, false, bRef);
						dtc.setLockedClosed();
					}
				}
				dtc.setOnClickListener(this);
				beerContainer.addView(dtc);
			} catch (Exception e) {
			}

		}
		// A non-null dtc means at least one beer cell was made, and the latest is marked as last.
		if (dtc != null) {
			dtc.setAsLast();
		} else {
			// Breweries get an open explanatory cell. Pubs get a locked cell saying the range
			// varies.
			if (resultType == LocationType.BREWERY) {
				dtc = new DropTableCell(this, true, "No Beers Listed", "This may be because the brewery is new and we do not have any information about its beers, or because the brewery only produces seasonal and/or one-off beers available for less than three months of the year, which are not listed in the Good Beer Guide", null, false, null);
			} else {
				dtc = new DropTableCell(this, true, "Beer range varies", null, null, false, null);
				dtc.setLockedClosed();
			}
			beerContainer.addView(dtc);

			dtc.setAsLast();
		}

	}

	/**
	 * Every cell registers this listener, so a tap toggles that cell open or closed.
	 */
	public void onClick(View v) {
		DropTableCell dtc = (DropTableCell) v;
		dtc.toggleOpen();
	}
}
