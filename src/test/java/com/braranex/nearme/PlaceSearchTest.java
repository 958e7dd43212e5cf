/*
 * Drives the place search from the Search tab against a GuideServiceStub started fresh for each
 * test. The text goes in the search field, the place search button is tapped, and the test follows
 * whichever screen the app opens. One matching place leads straight to results. Several lead to a
 * list to choose from. None leaves the user on the search screen with a toast. Where results
 * appear, the search must also be the newest recent search, of the address type.
 */
package com.braranex.nearme;

import static com.braranex.nearme.GuideTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import uk.braranex.gbg.stubserver.GuideServiceStub;

@RunWith(RobolectricTestRunner.class)
public class PlaceSearchTest {
	private GuideServiceStub mStub;

	@Before
	public void startService() throws Exception {
		// A new stub for every test, and stopService runs after each one even when the test fails,
		// so each test gets its own stub.
		mStub = GuideServiceStub.start(8642);
	}

	@After
	public void stopService() {
		mStub.stop();
	}

	/** Searches the place as a subscriber who has seen the service news. */
	private SearchActivity placeSearch(String text) throws Exception {
		// Both are needed: the subscriber for full searches, and seen news so that no news screen
		// is started ahead of the one the test follows.
		saveSubscriber();
		newsSeen();
		SearchActivity search = tab((GBGAndroid) launch(), "Search");
		((EditText) search.findViewById(R.id.searchtext)).setText(text);
		search.findViewById(R.id.postcodesearchbutton).performClick();
		// The click only queues work; idling the main looper lets the search finish before the
		// caller looks for the next started screen.
		idle();
		return search;
	}

	@Test
	public void placeWithOneMatchShowsTheResultsNearIt() throws Exception {
		placeSearch("York");
		ResultsActivity results = next(ResultsActivity.class);
		assertEquals("Near York", results.getTitle().toString());
		assertEquals("The Snickelway", resultNames(results).get(0));
		assertEquals(RecentSearch.RECENT_SEARCH_TYPE_ADDRESS, app().getRecents().get(0).mType);
	}

	@Test
	public void placeWithSeveralMatchesListsThemAndATapShowsTheResultsNearTheChosenOne() throws Exception {
		placeSearch("newcastle");
		GeocodeResultsActivity places = next(GeocodeResultsActivity.class);
		ListView list = places.getListView();
		// Two places match. The first row's text is the place the tap chooses, and it becomes both
		// the title suffix and the recent search's text.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Newcastle upon Tyne", list.getAdapter().getItem(0));
		shadowOf(list).performItemClick(0);
		ResultsActivity results = next(ResultsActivity.class);
		assertEquals("Near Newcastle upon Tyne", results.getTitle().toString());
		assertEquals("Tyne Quay Brewery", resultNames(results).get(0));
		RecentSearch recent = app().getRecents().get(0);
		assertEquals("Newcastle upon Tyne", recent.mText);
		assertEquals(RecentSearch.RECENT_SEARCH_TYPE_ADDRESS, recent.mType);
	}

	@Test
	public void placeWithoutMatchToasts() throws Exception {
		SearchActivity search = placeSearch("Atlantis");
		assertEquals(search.getString(R.string.geocode_search_failed), ShadowToast.getTextOfLatestToast());
		// Null means no screen was started, so the user stays on the search tab.
		assertNull(shadowOf(app()).getNextStartedActivity());
	}
}
