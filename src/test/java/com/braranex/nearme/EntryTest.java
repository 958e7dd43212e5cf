/*
 * Robolectric tests of one guide entry opened from a name search. They cover its tabs (info,
 * comments and visited, facilities, beers, and the map used elsewhere) and the taster rule that
 * opens only unlocked results. openEntry and showTab are package-visible, so other test classes
 * reach an entry the same way. Favourites, comments and visits are checked in the application's
 * MyGuideStore, not only on screen.
 */
package com.braranex.nearme;

import static com.braranex.nearme.GuideTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import uk.braranex.gbg.locations.LocationType;

@RunWith(RobolectricTestRunner.class)
public class EntryTest {
	/** Searches the name as a subscriber and opens the first result. */
	static EstablishmentActivity openEntry(String name) throws Exception {
		// Saving a subscriber first keeps the result rows from being padlocked.
		saveSubscriber();
		SearchActivity search = tab((GBGAndroid) launch(), "Search");
		((EditText) search.findViewById(R.id.searchtext)).setText(name);
		search.findViewById(R.id.namesearchbutton).performClick();
		// The first row of this results screen is tapped below, so the named entry must come first
		// in the search.
		ResultsActivity results = next(ResultsActivity.class);
		((ViewGroup) results.findViewById(R.id.resultslist)).getChildAt(0).performClick();
		return next(EstablishmentActivity.class);
	}

	static Activity showTab(EstablishmentActivity entry, int index) {
		entry.getTabHost().setCurrentTab(index);
		// idle lets the newly selected tab create its activity before it is fetched.
		idle();
		// Each tab's content is its own activity hosted by the entry's LocalActivityManager, so
		// views are looked up on that activity, not on the entry.
		return entry.getLocalActivityManager().getCurrentActivity();
	}

	@Test
	public void infoTabShowsTheEntryAndOffersACall() throws Exception {
		EstablishmentActivity entry = openEntry("The Crown");
		assertEquals("The Crown", entry.getTitle().toString());
		assertEquals(5, entry.getTabHost().getTabWidget().getTabCount());
		Activity info = showTab(entry, 0);
		List<String> texts = texts(info.getWindow().getDecorView());
		// The address lines are expected joined by newlines in a single text view.
		assertTrue(texts.contains("17 Aldgate High Street\nAldgate\nGreater London\nEC3N 1AH"));
		assertTrue(texts.contains("www.thecrown-aldgate.example.com"));
		clickText(info.getWindow().getDecorView(), "020 7946 0101");
		AlertDialog call = (AlertDialog) ShadowDialog.getLatestDialog();
		// Tapping the phone number asks for confirmation in a dialog instead of dialling at once.
		assertEquals("Call 020 7946 0101?", shadowOf(call).getTitle().toString());
	}

	@Test
	public void favouriteCanBeAddedRemovedAndAddedAgain() throws Exception {
		EstablishmentActivity entry = openEntry("The Crown");
		Activity info = showTab(entry, 0);
		View button = info.findViewById(R.id.addfavouritebutton);
		button.performClick();
		assertTrue(app().getMyGuideStore().isFavourite(60001, LocationType.PUB));
		button.performClick();
		assertFalse(app().getMyGuideStore().isFavourite(60001, LocationType.PUB));
		button.performClick();
		assertTrue(app().getMyGuideStore().isFavourite(60001, LocationType.PUB));
		// After add, remove and add there is exactly one favourite, so adding again leaves no
		// duplicate.
		assertEquals(1, app().getMyGuideStore().getFavouriteLocations().length);
	}

	@Test
	public void reviewTabAddsEditsAndDeletesACommentAndTogglesVisited() throws Exception {
		EstablishmentActivity entry = openEntry("The Crown");
		Activity review = showTab(entry, 1);
		// The tab's first text is expected to be a descriptive passage longer than 20 characters.
		assertTrue(texts(review.getWindow().getDecorView()).get(0).length() > 20);
		View cell = review.findViewById(R.id.reviewcommentcell);

		// The steps follow the screen: tap the add text, type, tap the cell, then tap save; the
		// comment should then be in the store.
		clickText(cell, CommentCell.ADD_COMMENT_TEXT);
		((EditText) cell.findViewById(CommentCell.COMMENT_EDIT_TEXT_ID)).setText("Good bitter");
		cell.performClick();
		clickText(cell, review.getString(R.string.comment_save_button_text));
		assertEquals("Good bitter", app().getMyGuideStore().getReview(60001, LocationType.PUB));

		// Tapping the cell again reopens the saved comment for editing.
		cell.performClick();
		((EditText) cell.findViewById(CommentCell.COMMENT_EDIT_TEXT_ID)).setText("Great bitter");
		clickText(cell, review.getString(R.string.comment_save_button_text));
		assertEquals("Great bitter", app().getMyGuideStore().getReview(60001, LocationType.PUB));

		cell.performClick();
		// Here the first clickable image in the editing cell is the delete control. Its
		// confirmation must be accepted and the looper run before the store is checked.
		findClickableImage(cell).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(app().getMyGuideStore().hasReview(60001, LocationType.PUB));
		// With the comment gone, the cell offers the add text again.
		assertTrue(texts(cell).contains(CommentCell.ADD_COMMENT_TEXT));

		View visited = review.findViewById(R.id.visitedCell);
		// Each tap on the visited cell flips the stored visited flag.
		visited.performClick();
		assertTrue(app().getMyGuideStore().hasVisited(60001, LocationType.PUB));
		visited.performClick();
		assertFalse(app().getMyGuideStore().hasVisited(60001, LocationType.PUB));
	}

	@Test
	public void reviewTabShowsASavedCommentWhenTheEntryIsOpenedAgain() throws Exception {
		EstablishmentActivity entry = openEntry("The Crown");
		// The comment is written before the tab is first shown, so the tab must read it from the
		// store when it builds.
		app().getMyGuideStore().setReview(60001, LocationType.PUB, "Dark and smooth porter");
		Activity review = showTab(entry, 1);
		View cell = review.findViewById(R.id.reviewcommentcell);
		View comment = findText(cell, "Dark and smooth porter");
		assertTrue(comment.getWidth() > 0);
		// The comment must be laid out with a width and must end inside the cell rather than run
		// past its right edge.
		assertTrue(comment.getLeft() + comment.getWidth() <= cell.getWidth());
	}

	private static View findClickableImage(View view) {
		// Depth-first search in child order. Returns the first ImageView that has a click
		// listener, or null when there is none.
		if (view instanceof ImageView && view.hasOnClickListeners())
			return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findClickableImage(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		}
		return null;
	}

	@Test
	public void facilitiesTabShowsSymbolsWithTitlesAndBlurbs() throws Exception {
		EstablishmentActivity entry = openEntry("The Crown");
		Activity facilities = showTab(entry, 2);
		List<String> texts = texts(facilities.getWindow().getDecorView());
		assertTrue(texts.containsAll(Arrays.asList("Lunchtime meals", "Evening meals", "Wi-Fi")));
		// CAMRA award is expected on the comments tab, not among the facilities.
		assertFalse(texts.contains("CAMRA award"));
		Activity review = showTab(entry, 1);
		assertTrue(texts(review.getWindow().getDecorView()).contains("CAMRA award"));
	}

	@Test
	public void beersTabArrowOpensTheBeersPageWithItsBreweryAndPubs() throws Exception {
		EstablishmentActivity entry = openEntry("The Crown");
		Activity beers = showTab(entry, 3);
		assertTrue(texts(beers.getWindow().getDecorView()).contains("Bollo Brook Brewery Bollo Bitter"));
		View cell = findText(beers.getWindow().getDecorView(), "Bollo Brook Brewery Bollo Bitter");
		// Climbs from the beer's text view to its enclosing DropTableCell, whose clickable image
		// is the arrow.
		while (!(cell instanceof DropTableCell))
			cell = (View) cell.getParent();
		findClickableImage(cell).performClick();
		BeerLinkActivity beer = next(BeerLinkActivity.class);
		assertEquals("Bollo Bitter", beer.getTitle().toString());
		assertEquals(Arrays.asList("Bollo Brook Brewery"), texts(beer.findViewById(R.id.brewlist)));
		assertTrue(texts(beer.findViewById(R.id.publist)).containsAll(Arrays.asList("The Crown", "The Bollo Tap")));
	}

	@Test
	public void tasterOpensOnlyTheFirstPubAndBreweryOthersArePadlocked() throws Exception {
		// Without saveSubscriber, the device is a taster.
		ranBefore();
		ResultsActivity results = nearMe((SearchActivity) tab((GBGAndroid) launch(), "Search"), 51.5143, -0.0755);
		ViewGroup list = (ViewGroup) results.findViewById(R.id.resultslist);
		// An empty accessory icon on the first row and a drawable on the second mark which rows
		// are locked.
		assertNull(((ImageView) list.getChildAt(0).findViewById(R.id.resultaccessoryicon)).getDrawable());
		assertNotNull(((ImageView) list.getChildAt(1).findViewById(R.id.resultaccessoryicon)).getDrawable());
		list.getChildAt(1).performClick();
		// Tapping a locked row starts nothing and shows the Taster Mode dialog instead.
		assertNull(shadowOf(app()).getNextStartedActivity());
		assertEquals("Taster Mode", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
		list.getChildAt(0).performClick();
		assertEquals("The Brewer's Arms", next(EstablishmentActivity.class).getTitle().toString());
	}
}
