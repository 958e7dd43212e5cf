/*
 * Checks the app's work with the guide service, run as a GuideServiceStub started fresh for each
 * test: signing in at launch, syncing My Guide through the sync bar, the service's error messages,
 * and service news. Accounts and My Guide data are set up on the stub, either through the stub's
 * own methods or through syncElsewhere, which signs in and sends a sync as another device would.
 * These jobs finish on background threads, so the tests use waitFor to run the main looper until
 * the app shows or stores the expected result.
 */
package com.braranex.nearme;

import static com.braranex.nearme.GuideTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.braranex.gbg.locations.LocationType;
import uk.braranex.gbg.myguide.MyGuideDatabase;
import uk.braranex.gbg.myguide.MyGuideStore;
import uk.braranex.gbg.network.ServerInterface;
import uk.braranex.gbg.requests.InitSigninRequest;
import uk.braranex.gbg.requests.SyncMyGuideRequest;
import uk.braranex.gbg.servicenews.ServiceNewsActivity;
import uk.braranex.gbg.servicenews.ServiceNewsController;
import uk.braranex.gbg.servicenews.WhatsNewItem;
import uk.braranex.gbg.stubserver.GuideServiceStub;
import uk.braranex.gbg.util.MD5;

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
	private static final String EMAIL = "drinker@example.org";
	private static final String PASSWORD = "secret";
	/**
	 * Computed once, when the class loads: the current time in seconds plus 31,536,000 seconds.
	 * Every test in the class therefore sees the same expiry.
	 */
	private static final long IN_A_YEAR = System.currentTimeMillis() / 1000 + ONE_YEAR_SECONDS;
	private GuideServiceStub mStub;

	@Before
	public void startService() throws Exception {
		mStub = GuideServiceStub.start(8642);
	}

	@After
	public void stopService() {
		mStub.stop();
	}

	/** Sends My Guide changes straight to the service, as the user's other device would. */
	private void syncElsewhere(int uid, String favourites) throws Exception {
		ServerInterface server = app().getServerInterface();
		InitSigninRequest init = new InitSigninRequest(EMAIL);
		server.processRequest(init);
		// The sign-in starts with the email alone. The token is then derived from the request and
		// the MD5 of the password, and it is sent with the user id in the sync.
		JSONObject data = new JSONObject().put("uid", uid).put("token", init.token(MD5.fromString(PASSWORD)));
		// Each favourites entry sets one location's favourite flag. Favourited 0 removes the
		// favourite, as the second test does for 60005.
		server.processRequest(new SyncMyGuideRequest(data.put("favourites", new JSONArray(favourites))));
	}

	private static void tapSyncBar(Activity myGuide, String expected) {
		myGuide.findViewById(R.id.sync_bar).performClick();
		TextView status = (TextView) myGuide.findViewById(R.id.sync_status);
		// waitFor gives up after 500 rounds of idling and 10 ms sleeps, so a sync that never shows
		// the expected status fails after about five seconds.
		waitFor("the sync", () -> status.getText().toString().startsWith(expected));
	}

	@Test
	public void signInAtStartRefreshesAccountEditionsAndMyGuide() throws Exception {
		int uid = mStub.addUser(EMAIL, PASSWORD);
		mStub.setSubscribedUntil(EMAIL, IN_A_YEAR);
		mStub.setLegacyUid(EMAIL, 4242);
		mStub.confirmEmail(EMAIL);
		syncElsewhere(uid, "[{locid: 60001, loctype: 'pub', favourited: 1}]");
		// The expiry and legacy id are saved as 0, so the values asserted below can only have come
		// from the sign-in at launch.
		saveAccount(EMAIL, PASSWORD, 0, 0);
		launch();
		waitFor("My Guide from the service", () -> app().getMyGuideStore().isFavourite(60001, LocationType.PUB));

		AccountInformation account = app().getAccountDetails();
		assertEquals(uid, account.userID);
		assertEquals(1, account.deviceID);
		assertEquals(IN_A_YEAR, account.expiryTime);
		assertTrue(account.emailConfirmed);
		// Reads the account file back to show that the refreshed details were saved to the file as
		// well as held in memory.
		assertEquals(uid, new AccountInformation(new InputStreamReader(app().openFileInput("account3"))).userID);
		assertEquals(2, app().getEditionManager().getEditions().size());
		assertTrue(app().getActiveDataSet().isFull());
	}

	@Test
	public void syncBarSendsMyGuideAndASecondInstallGetsItBackLessWhatWasRemovedElsewhere() throws Exception {
		int uid = mStub.addUser(EMAIL, PASSWORD);
		mStub.setSubscribedUntil(EMAIL, IN_A_YEAR);
		saveAccount(EMAIL, PASSWORD, IN_A_YEAR, 0);
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// The network is taken away before launch and put back only just before the tap, so the
		// changes made in between go to the service through the sync bar.
		shadowOf(cm).setActiveNetworkInfo(null);
		GBGAndroid main = (GBGAndroid) launch();
		waitFor("the sign-in", () -> app().getAccountDetails().userID == uid);
		MyGuideStore store = app().getMyGuideStore();
		store.addFavourite(60001, LocationType.PUB);
		store.addFavourite(60005, LocationType.PUB);
		store.setVisited(60016, LocationType.PUB);
		store.setReview(60013, LocationType.PUB, "Lovely tiles");
		main.getTabHost().setCurrentTab(1);
		Activity myGuide = tab(main, "My Guide");
		shadowOf(cm).setActiveNetworkInfo(online);
		tapSyncBar(myGuide, "Synced:");
		assertFalse(store.hasPending());

		// Another device removes 60005 from the favourites. The next sync must drop it here while
		// keeping 60001.
		syncElsewhere(uid, "[{locid: 60005, loctype: 'pub', favourited: 0}]");
		tapSyncBar(myGuide, "Synced:");
		assertFalse(store.isFavourite(60005, LocationType.PUB));
		assertTrue(store.isFavourite(60001, LocationType.PUB));

		// Deleting the My Guide database and launching again acts as a second install, so
		// everything it shows must come back from the service.
		app().deleteDatabase(MyGuideDatabase.dbName());
		launch();
		MyGuideStore second = app().getMyGuideStore();
		// A different store instance, so the assertions below cannot pass from the first store's
		// memory.
		assertNotSame(store, second);
		waitFor("the second install's sync", () -> second.lastSynced() != null);
		assertTrue(second.isFavourite(60001, LocationType.PUB));
		assertFalse(second.isFavourite(60005, LocationType.PUB));
		assertTrue(second.hasVisited(60016, LocationType.PUB));
		assertEquals("Lovely tiles", second.getReview(60013, LocationType.PUB));
	}

	@Test
	public void syncBarShowsTheServiceErrorForAnUnknownEmailThenAWrongPassword() throws Exception {
		saveAccount(EMAIL, PASSWORD, IN_A_YEAR, 0);
		// A user id is set but the stub has no such user, so the sync reaches the service and
		// shows its no-account error.
		app().getAccountDetails().userID = 1; // as saved by an earlier run's sign-in
		app().saveAccountDetails();
		GBGAndroid main = (GBGAndroid) launch();
		main.getTabHost().setCurrentTab(1);
		Activity myGuide = tab(main, "My Guide");
		tapSyncBar(myGuide, "Sync Error: There is no account for " + EMAIL);

		// The user now exists but with a different password, which turns the error into a failed
		// sign-in.
		mStub.addUser(EMAIL, "changed elsewhere");
		tapSyncBar(myGuide, "Sync Error: Sign-in failed: incorrect email address or password");
	}

	private static int newsCount(Activity news) {
		return ((ListView) news.findViewById(R.id.listView1)).getAdapter().getCount();
	}

	@Test
	public void newerNewsShowsOnceSettingsShowsAllAndAViewedLinkStaysViewed() throws Exception {
		ranBefore();
		// Marks news up to version 1 as viewed, so newer items on the stub open a news screen at
		// launch.
		app().getSharedPreferences("ServiceNews", Context.MODE_PRIVATE).edit().putFloat("lastVersionViewed", 1).commit();
		GBGAndroid main = (GBGAndroid) launch();
		// peek leaves the intent queued, so that next() can build the news screen from it.
		waitFor("the news", () -> shadowOf(app()).peekNextStartedActivity() != null);
		assertEquals(2, newsCount(next(ServiceNewsActivity.class)));
		launch();
		// The second launch starts nothing: news already shown once does not open again.
		assertNull(shadowOf(app()).getNextStartedActivity());

		main.getTabHost().setCurrentTab(3);
		// Settings is tab index 3. Its Service news entry lists every item, including the ones
		// already viewed.
		clickText(tab(main, "Settings").getWindow().getDecorView(), "Service news");
		ServiceNewsActivity news = next(ServiceNewsActivity.class);
		assertEquals(3, newsCount(news));
		clickText(news.getWindow().getDecorView(), "Beer festival calendar");
		assertEquals("https://www.camra.org.uk/beer-festivals-and-events/", shadowOf(app()).getNextStartedActivity().getDataString());
		ListView list = (ListView) news.findViewById(R.id.listView1);
		// Row 1 is built into the view reused from row 0, to check that a reused row still shows
		// its link.
		View row = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.url).getVisibility());
		list.getAdapter().getView(2, row, list).performClick();
		assertNull(shadowOf(app()).getNextStartedActivity());

		// showAll starts the news screen with every item. Only the linked item was opened above,
		// so each item's viewed flag must equal whether it has a link.
		new ServiceNewsController(app()).showAll(news);
		ArrayList<WhatsNewItem> items = shadowOf(app()).getNextStartedActivity().getParcelableArrayListExtra(ServiceNewsActivity.INTENT_ITEMS);
		assertEquals(3, items.size());
		for (WhatsNewItem item : items)
			assertEquals(item.url != null, item.urlViewed);
	}
}
