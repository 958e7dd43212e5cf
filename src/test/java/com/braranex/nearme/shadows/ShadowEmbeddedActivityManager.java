package com.braranex.nearme.shadows;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Builds each tab's activity once per id and intent, as a device's LocalActivityManager would embed it. */
@Implements(LocalActivityManager.class)
public class ShadowEmbeddedActivityManager {
	/**
	 * Keyed by tab id, in insertion order. Each activity is kept for the life of this shadow.
	 */
	private final Map<String, Activity> mActivities = new LinkedHashMap<String, Activity>();
	private String mCurrentId;

	@Implementation
	protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
		Activity activity = mActivities.get(id);
		// A tab is rebuilt only when its intent differs under filterEquals, which ignores extras.
		if (activity == null || !activity.getIntent().filterEquals(intent)) {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			// Taken to resumed without visible(), as its window is handed back for the host to
			// embed.
			activity = Robolectric.buildActivity(cls, intent).create().start().postCreate(null).resume().get();
			mActivities.put(id, activity);
		}
		// The current id moves even when a cached activity is reused.
		mCurrentId = id;
		return activity.getWindow();
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return mCurrentId == null ? null : mActivities.get(mCurrentId);
	}

	@Implementation
	protected String getCurrentId() {
		return mCurrentId;
	}

	@Implementation
	protected Activity getActivity(String id) {
		return mActivities.get(id);
	}

	/**
	 * Lifecycle dispatches from the host do nothing, so tab activities stay resumed once built.
	 */
	@Implementation
	protected void dispatchCreate(Bundle state) {
	}

	@Implementation
	protected void dispatchResume() {
	}

	@Implementation
	protected void dispatchPause(boolean finishing) {
	}

	@Implementation
	protected void dispatchStop() {
	}

	@Implementation
	protected void dispatchDestroy(boolean finishing) {
	}
}
