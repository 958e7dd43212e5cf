/*
 * Robolectric tests of the main tabs apart from searching. They cover filtering breweries, the My
 * Guide counts and lists, the taster lock on My Guide, and switching to the 2012 guide for an
 * account with a legacy id. They also cover distance units, the About and Key screens, and the
 * settings links. Each test seeds state through GuideTestSupport (ranBefore, saveSubscriber or
 * saveAccount) before launch. It then selects tabs by index and reads text from the screens it
 * reaches.
 */
package com.braranex.nearme;

import static com.braranex.nearme.GuideTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import uk.braranex.gbg.locations.LocationType;
import uk.braranex.gbg.myguide.MyGuideStore;

@RunWith(RobolectricTestRunner.class)
public class GuideListsTest {
	private static String subtitle(Activity myGuide, int section) {
		// Each My Guide section holds a buttonsubtitle view; this reads it from the section with
		// the given id.
		return ((TextView) myGuide.findViewById(section).findViewById(R.id.buttonsubtitle)).getText().toString();
	}

	@Test
	public void breweriesTabFiltersAndATapOpensTheBrewery() throws Exception {
		ranBefore();
		GBGAndroid main = (GBGAndroid) launch();
		main.getTabHost().setCurrentTab(2);
		BreweriesActivity breweries = tab(main, "Breweries");
		((EditText) breweries.findViewById(R.id.inputSearch)).setText("Bollo");
		// idle lets the text change run through the list's filter before the count is read.
		idle();
		ListView list = (ListView) breweries.findViewById(R.id.list_view);
		// Exactly one brewery is expected to match Bollo.
		assertEquals(1, list.getAdapter().getCount());
		shadowOf(list).performItemClick(0);
		EstablishmentActivity entry = next(EstablishmentActivity.class);
		assertEquals("Bollo Brook Brewery", entry.getTitle().toString());
	}

	@Test
	public void myGuideCountsAndListsAndRedoesAndClearsRecentSearches() throws Exception {
		saveSubscriber();
		GBGAndroid main = (GBGAndroid) launch();
		SearchActivity search = tab(main, "Search");
		((EditText) search.findViewById(R.id.searchtext)).setText("Lamb");
		// The name search runs first, so that one recent search exists for the counts below.
		search.findViewById(R.id.namesearchbutton).performClick();
		next(ResultsActivity.class);
		MyGuideStore store = app().getMyGuideStore();
		// The favourite, the visit and the comment are written straight to the store, each for a
		// different entry, so every section counts one.
		store.addFavourite(60001, LocationType.PUB);
		store.setVisited(60016, LocationType.PUB);
		store.setReview(60013, LocationType.PUB, "Lovely tiles");

		main.getTabHost().setCurrentTab(1);
		Activity myGuide = tab(main, "My Guide");
		assertEquals("1 favourites.", subtitle(myGuide, R.id.favsll));
		assertEquals("1 visited pubs and breweries", subtitle(myGuide, R.id.visitsll));
		assertEquals("1 comments.", subtitle(myGuide, R.id.commentsll));
		// The subtitle shows one recent search against 10.
		assertEquals("1/10 recent searches.", subtitle(myGuide, R.id.recentll));

		myGuide.findViewById(R.id.favsll).findViewById(R.id.myguidesection).performClick();
		assertEquals(Arrays.asList("The Crown"), resultNames(next(ResultsActivity.class)));
		myGuide.findViewById(R.id.commentsll).findViewById(R.id.myguidesection).performClick();
		CommentsActivity comments = next(CommentsActivity.class);
		// Each comment is listed as the entry's name and place, followed by the comment text.
		assertEquals(Arrays.asList("The Red Lion, Westminster", "Lovely tiles"), texts(comments.findViewById(R.id.commentlistll)));

		myGuide.findViewById(R.id.recentll).findViewById(R.id.myguidesection).performClick();
		RecentSearchActivity recents = next(RecentSearchActivity.class);
		// Tapping a recent search runs it again and gives the same single result.
		clickText(recents.findViewById(R.id.recentll), "Lamb");
		assertEquals(Arrays.asList("The Lamb & Flag"), resultNames(next(ResultsActivity.class)));

		clickText(recents.getWindow().getDecorView(), "Clear recent searches");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// idle runs the dialog's handler, so the recents are cleared before the check.
		idle();
		assertTrue(app().getRecents().isEmpty());
	}

	@Test
	public void tasterSeesThePadlockDialogInsteadOfMyGuide() throws Exception {
		ranBefore();
		GBGAndroid main = (GBGAndroid) launch();
		main.getTabHost().setCurrentTab(1);
		// Selecting My Guide as a taster leaves the first tab selected and shows the taster
		// dialog.
		assertEquals(0, main.getTabHost().getCurrentTab());
		assertEquals(main.getString(R.string.taster_dialog_title), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
	}

	@Test
	public void accountWithLegacyIdSwitchesToThe2012Archive() throws Exception {
		// The account is saved with a subscription a year ahead and 4242 as its last argument.
		saveAccount("old@example.org", "secret", System.currentTimeMillis() / 1000 + ONE_YEAR_SECONDS, 4242);
		GBGAndroid main = (GBGAndroid) launch();
		// A second main activity is set up, then paused and stopped, to see what a data set switch
		// does to a screen that is not running.
		GBGAndroid stopped = Robolectric.buildActivity(GBGAndroid.class).setup().pause().stop().get();
		// The view found by id 0xFF in that activity's second tab indicator is forced visible
		// here.
		View stoppedPadlock = stopped.getTabHost().getTabWidget().getChildTabViewAt(1).findViewById(0xFF);
		stoppedPadlock.setVisibility(View.VISIBLE);
		SearchActivity search = tab(main, "Search");
		Spinner spinner = (Spinner) search.findViewById(R.id.spinner1);
		// The edition spinner is shown and holds two choices for this account.
		assertEquals(View.VISIBLE, spinner.getVisibility());
		assertEquals(2, spinner.getCount());
		// Choosing the second item makes 2012 the active edition.
		spinner.setSelection(1);
		idle();
		assertEquals(2012, app().getActiveDataSet().getEdition());
		// The switch leaves the stopped activity's view as it was.
		assertEquals(View.VISIBLE, stoppedPadlock.getVisibility());

		((EditText) search.findViewById(R.id.searchtext)).setText("old crown");
		search.findViewById(R.id.namesearchbutton).performClick();
		// The search after the switch runs against the 2012 data.
		assertEquals(Arrays.asList("The Old Crown"), resultNames(next(ResultsActivity.class)));
	}

	@Test
	public void settingsDistanceUnitsAreFollowedByResults() throws Exception {
		ranBefore();
		GBGAndroid main = (GBGAndroid) launch();
		main.getTabHost().setCurrentTab(3);
		SettingsActivity settings = tab(main, "Settings");
		TextView units = (TextView) settings.findViewById(R.id.distanceunit);
		// Miles are the default unit, and one tap switches to kilometres.
		assertEquals(settings.getString(R.string.distance_units_miles), units.getText().toString());
		units.performClick();
		assertEquals(settings.getString(R.string.distance_units_kilometres), units.getText().toString());

		ResultsActivity results = nearMe((SearchActivity) tab(main, "Search"), 51.5143, -0.0755);
		View first = ((ViewGroup) results.findViewById(R.id.resultslist)).getChildAt(0);
		// The first near-me result is then shown as 0.1 km.
		assertEquals("0.1 km", ((TextView) first.findViewById(R.id.resultdistance)).getText().toString());
	}

	@Test
	public void aboutShowsAppAndDataVersionsAndTheKeyListsEverySymbol() throws Exception {
		ranBefore();
		GBGAndroid main = (GBGAndroid) launch();
		main.getTabHost().setCurrentTab(3);
		SettingsActivity settings = tab(main, "Settings");
		clickText(settings.getWindow().getDecorView(), "About");
		AboutActivity about = next(AboutActivity.class);
		// The app and data version strings are read from the About screen.
		assertEquals("5.0", ((TextView) about.findViewById(R.id.aboutversion)).getText().toString());
		assertEquals("2018.1", ((TextView) about.findViewById(R.id.dataversion)).getText().toString());

		// Key to symbols is tapped on the same Settings view that opened About.
		clickText(settings.getWindow().getDecorView(), "Key to symbols");
		KeyActivity key = next(KeyActivity.class);
		List<String> texts = texts(key.findViewById(R.id.keyll));
		// The key is expected to list guide symbols and also the personal markers for comments and
		// visits.
		assertTrue(texts.containsAll(Arrays.asList("Real fire", "National Inventory", "CAMRA award",
				key.getString(R.string.key_personal_comment_title), key.getString(R.string.key_pub_visited_title))));
	}

	@Test
	public void settingsOpenTheSupportSiteAndEmailsWithTheAccountsDetails() throws Exception {
		ranBefore();
		GBGAndroid main = (GBGAndroid) launch();
		main.getTabHost().setCurrentTab(3);
		View settings = ((Activity) tab(main, "Settings")).getWindow().getDecorView();
		clickText(settings, "Support website");
		// The support link starts a view intent on the support page.
		Intent site = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("http://m.beerguide.example/support.php?mob=1", site.getDataString());
		clickText(settings, "Email us");
		// Email goes through a chooser, so the send intent is unwrapped from its EXTRA_INTENT
		// extra.
		Intent email = shadowOf(app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		// With no account, the body reports the email as unregistered and the subscription as
		// Taster.
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Email: unregistered\nSubscription: Taster"));
		clickText(settings, "Recommend to a friend");
		email = shadowOf(app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(app().getString(R.string.recommend_email_body), email.getStringExtra(Intent.EXTRA_TEXT));
	}
}
