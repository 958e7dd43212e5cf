/*
 * Follows the Search tab's name, near-me and tube station searches from launch to the results
 * screen. searchTab marks the app as run before, so launch skips the first-run account screen, and
 * it returns the Search tab's embedded activity. Tests that need full searches save a subscriber
 * first, while the others run without an account, as a taster. nameSearch types the text and taps
 * the name search button. Each test then checks for a started ResultsActivity, a toast or a
 * dialog, or checks that nothing was started.
 */
package com.braranex.nearme;

import static com.braranex.nearme.GuideTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	private SearchActivity searchTab() throws Exception {
		ranBefore();
		GBGAndroid main = (GBGAndroid) launch();
		return tab(main, "Search");
	}

	private void nameSearch(SearchActivity search, String text) {
		((EditText) search.findViewById(R.id.searchtext)).setText(text);
		search.findViewById(R.id.namesearchbutton).performClick();
		idle();
	}

	@Test
	public void nameSearchListsMatchingPubsAndBreweriesExactFirst() throws Exception {
		saveSubscriber();
		SearchActivity search = searchTab();
		nameSearch(search, "The Crown");
		ResultsActivity results = next(ResultsActivity.class);
		// The exact name comes first, then the longer name that contains it. The searched text is
		// also kept as the newest recent search.
		assertEquals(Arrays.asList("The Crown", "The Crown Inn"), resultNames(results));
		assertEquals("The Crown", app().getRecents().get(0).mText);

		nameSearch(search, "Minster Yard");
		assertEquals(Arrays.asList("Minster Yard Brewery"), resultNames(next(ResultsActivity.class)));
	}

	@Test
	public void resultsSurviveRotationAndANewSearchAfterAnEntryWasOpened() throws Exception {
		saveSubscriber();
		SearchActivity search = searchTab();
		nameSearch(search, "The Crown");
		// The results screen is built through a controller instead of next(), so the test can
		// recreate it as a rotation would and later drive its lifecycle by hand.
		ActivityController<ResultsActivity> results = Robolectric.buildActivity(ResultsActivity.class, shadowOf(app()).getNextStartedActivity()).setup().recreate();
		assertEquals(Arrays.asList("The Crown", "The Crown Inn"), resultNames(results.get()));

		((ViewGroup) results.get().findViewById(R.id.resultslist)).getChildAt(0).performClick();
		// Taking the intent started by tapping the first entry empties the queue, so the next
		// getNextStartedActivity returns the near-me results intent.
		assertNotNull(shadowOf(app()).getNextStartedActivity());
		results.pause().stop();
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		clickText(search.getWindow().getDecorView(), "Near me");
		// The near-me intent goes to the existing, stopped results screen, which then restarts and
		// resumes. The location is answered only after that, so the list shown must come from the
		// new search and not from the list kept across the recreation.
		results.newIntent(shadowOf(app()).getNextStartedActivity()).restart().resume();
		answerLocation(51.5143, -0.0755);
		assertEquals(Arrays.asList("The Brewer's Arms", "The Crown"), resultNames(results.get()).subList(0, 2));
	}

	@Test
	public void nameSearchWithoutMatchToastsAndEmptyTextAsksForText() throws Exception {
		saveSubscriber();
		SearchActivity search = searchTab();
		nameSearch(search, "zebra");
		assertEquals(search.getString(R.string.no_text_matches_found), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app()).getNextStartedActivity());

		// Text of only spaces counts as empty: no search runs, focus goes back to the text field,
		// and no screen is started.
		nameSearch(search, "   ");
		assertTrue(search.findViewById(R.id.searchtext).hasFocus());
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void tasterGetsTheTasterDialogForFullSearches() throws Exception {
		// No account is saved here, so the app runs as a taster and the name search opens the
		// taster dialog instead of results.
		SearchActivity search = searchTab();
		nameSearch(search, "crown");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(search.getString(R.string.taster_dialog_title), shadowOf(dialog).getTitle().toString());
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void nearMeListsTheNearestWithDistancesAndCompasses() throws Exception {
		// Also run as a taster. The list still fills to the max_results integer resource, with The
		// Brewer's Arms and The Crown as the first two entries.
		ResultsActivity results = nearMe(searchTab(), 51.5143, -0.0755);
		List<String> names = resultNames(results);
		assertEquals(app().getResources().getInteger(R.integer.max_results), names.size());
		assertEquals(Arrays.asList("The Brewer's Arms", "The Crown"), names.subList(0, 2));
		TextView distance = (TextView) ((android.view.ViewGroup) results.findViewById(R.id.resultslist)).getChildAt(0).findViewById(R.id.resultdistance);
		// The first entry's distance from the answered point is shown as the text 0.1 miles.
		assertEquals("0.1 miles", distance.getText().toString());
		assertTrue(texts(results.getWindow().getDecorView()).size() > 0);
		// The compass is expected as the third child, index 2, of the first result cell's top row.
		assertEquals(CompassPoint.class, ((android.view.ViewGroup) results.findViewById(R.id.resultcelltop)).getChildAt(2).getClass());
	}

	@Test
	public void nearMeWithoutLocationServicesShowsADialog() throws Exception {
		SearchActivity search = searchTab();
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		// Both providers are turned off, so the app has no location source. Tapping Near me must
		// then show the no-location-services dialog and start nothing.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		clickText(search.getWindow().getDecorView(), "Near me");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(search.getString(R.string.no_location_services), shadowOf((AlertDialog) dialog).getTitle().toString());
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void tubeStationListFiltersAndATapSearchesNearIt() throws Exception {
		saveSubscriber();
		SearchActivity search = searchTab();
		search.findViewById(R.id.tubestationsearchbutton).performClick();
		TubeStationActivity tube = next(TubeStationActivity.class);
		((EditText) tube.findViewById(R.id.inputSearch)).setText("Aldgate");
		// The list filters as the text changes; idling lets the filter finish before the adapter
		// is counted.
		idle();
		ListView list = (ListView) tube.findViewById(R.id.list_view);
		assertEquals(2, list.getAdapter().getCount());
		// Two stations match Aldgate. The second row is tapped, and its name follows the Near
		// title prefix on the results screen.
		shadowOf(list).performItemClick(1);
		ResultsActivity results = next(ResultsActivity.class);
		assertEquals(search.getString(R.string.resultsTitlePrefixNear) + " Aldgate", results.getTitle().toString());
		assertEquals(Arrays.asList("The Brewer's Arms", "The Crown"), resultNames(results).subList(0, 2));
		// Tube searches are recorded under their own recent search type.
		assertEquals(RecentSearch.RECENT_SEARCH_TYPE_TUBE, app().getRecents().get(0).mType);
	}
}
