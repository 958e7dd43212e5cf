package com.braranex.nearme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import uk.braranex.gbg.TrackedActivity;

/** Starts the app as a user does and follows it from screen to screen. */
public final class GuideTestSupport {
	/**
	 * One year in seconds, ignoring leap days: 365 × 24 × 3600 = 31,536,000. Expiry times here are
	 * in seconds, so this is added to currentTimeMillis() / 1000.
	 */
	public static final long ONE_YEAR_SECONDS = 365L * 24 * 3600;

	private GuideTestSupport() {
	}

	public static GBGApplication app() {
		return (GBGApplication) RuntimeEnvironment.getApplication();
	}

	/** Leaves an account on the device as an earlier run would have, with an expiry this test sets itself. */
	public static void saveAccount(String email, String password, long expirySeconds, long legacyUID) throws IOException, JSONException {
		AccountInformation account = new AccountInformation();
		account.email = email;
		account.password = password;
		account.expiryTime = expirySeconds;
		account.legacyUID = legacyUID;
		// Written to "account3" in private mode, the same file ServerJobsTest reads the account
		// back from.
		try (Writer out = new OutputStreamWriter(app().openFileOutput("account3", Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
			account.save(out);
		}
		// Saving an account also marks the app as run before, so launch() skips the first-run
		// account screen.
		ranBefore();
	}

	/** The app has run before (the first-run account screen has been seen). */
	public static void ranBefore() {
		// commit() rather than apply() writes the value before returning, so the next launch sees
		// it.
		GBGApplication.getSharedPreferences().edit().putBoolean("firstrun", false).commit();
	}

	/** The service news on the stand-in service has been seen, so none opens over the screens a test follows. */
	public static void newsSeen() {
		// A last-downloaded version of 99 is kept above the news versions, so no news counts as
		// newer.
		app().getSharedPreferences("ServiceNews", Context.MODE_PRIVATE).edit().putFloat("lastVersionDownloaded", 99).commit();
	}

	/** A subscriber's account that has run the app before. */
	public static void saveSubscriber() throws IOException, JSONException {
		// Expires one year from now, in seconds, so the account counts as subscribed. The legacy
		// UID is 0.
		saveAccount("drinker@example.org", "secret", System.currentTimeMillis() / 1000 + ONE_YEAR_SECONDS, 0);
	}

	/** Launches SplashActivity and returns the screen it hands on to. */
	public static Activity launch() {
		// Order matters. Old news threads are ended and the tracked activity is cleared before
		// this launch, so nothing from an earlier launch reaches this one.
		stopEarlierNewsThreads();
		TrackedActivity.currentActivity = null;
		// AsyncTasks run on the calling thread, so their work is done before the call that started
		// them returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Robolectric.buildActivity(SplashActivity.class).setup();
		// SplashActivity only hands on, so the screen it starts is the one returned.
		return next();
	}

	/** An earlier test's service news thread waits to retry; as its app is gone, end it (it stops when interrupted). */
	private static void stopEarlierNewsThreads() {
		// A thread matches if any frame on its stack is in ServiceNewsController, wherever it is
		// blocked.
		for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : entry.getValue()) {
				if (frame.getClassName().endsWith("ServiceNewsController"))
					entry.getKey().interrupt();
			}
		}
	}

	/** Builds the activity the app last asked to start, as the system would. */
	public static Activity next() {
		// Pending main-looper work runs first, so an activity started from a posted callback is
		// recorded before the check.
		idle();
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertNotNull("no activity was started", intent);
		try {
			// The class comes from the intent's component. An intent without a component fails
			// here with an exception.
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			// setup() takes the activity through create, start, postCreate, resume and visible, as
			// a shown screen would be.
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Class<T> expected) {
		Activity activity = next();
		// The class must match exactly; a subclass of the expected class fails.
		assertEquals(expected, activity.getClass());
		return (T) activity;
	}

	/** The tab's embedded activity of the main screen. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T tab(GBGAndroid main, String tag) {
		// Null if no tab with that tag has been started. The cast is unchecked, so a wrong type
		// fails where the result is used.
		return (T) main.getLocalActivityManager().getActivity(tag);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, as the app's background threads post back. */
	public static void waitFor(String what, BooleanSupplier condition) {
		// 500 rounds with a 10 ms sleep each gives about 5 seconds before timing out.
		for (int i = 0; i < 500; i++) {
			idle();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** Taps Near me with location services on, and answers the app's location request as the device would. */
	public static ResultsActivity nearMe(SearchActivity search, double lat, double lon) {
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		// With GPS enabled, Near me goes to the results screen rather than the no-location dialog.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		clickText(search.getWindow().getDecorView(), "Near me");
		ResultsActivity results = next(ResultsActivity.class);
		// The location is answered only once the results screen has been built.
		answerLocation(lat, lon);
		return results;
	}

	/** Answers the app's location request as the device would. */
	public static void answerLocation(double lat, double lon) {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(lat);
		here.setLongitude(lon);
		// Timestamped now, as a live fix would be.
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		idle();
	}

	/** The names in a results list, in order. */
	public static List<String> resultNames(Activity results) {
		List<String> names = new ArrayList<String>();
		// Only the list's direct children are read. Each row must hold a TextView with id
		// resultname, or this throws.
		ViewGroup list = (ViewGroup) results.findViewById(R.id.resultslist);
		for (int i = 0; i < list.getChildCount(); i++) {
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.resultname)).getText().toString());
		}
		return names;
	}

	/** Clicks the view showing the text, or its nearest clickable parent, as a tap would. */
	public static void clickText(View root, String text) {
		View view = findText(root, text);
		assertNotNull("no view shows " + text, view);
		// Climbs parents until one has a click listener. A view with no clickable ancestor ends in
		// an exception rather than an assertion.
		while (!view.hasOnClickListeners())
			view = (View) view.getParent();
		view.performClick();
		idle();
	}

	public static View findText(View view, String text) {
		// Whole text, case-sensitive. The first match in depth-first order wins.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return view;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = findText(group.getChildAt(i), text);
				if (found != null)
					return found;
			}
		}
		// Null when nothing matches; clickText turns that into an assertion failure.
		return null;
	}

	/** The texts of all TextViews under the view, in order. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		collectTexts(view, out);
		return out;
	}

	private static void collectTexts(View view, List<String> out) {
		if (view instanceof TextView) {
			// Depth-first, parent before children, so the list follows layout order.
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), out);
			}
		}
	}
}
