package uk.braranex.gbg;

import android.app.Activity;

/**
 * An activity that records itself as the current one while it is resumed.
 */
public class TrackedActivity extends Activity {
	public static Activity currentActivity;

	@Override
	protected void onResume() {
		super.onResume();
		currentActivity = this;
	}

	@Override
	protected void onPause() {
		if (currentActivity == this)
			currentActivity = null;
		super.onPause();
	}
}
