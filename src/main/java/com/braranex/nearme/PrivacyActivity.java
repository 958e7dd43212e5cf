/*
 * Displays a static privacy layout, pauses and resumes GPS with the activity lifecycle, and simply
 * finishes when back is pressed.
 */
package com.braranex.nearme;

import android.app.Activity;
import android.os.Bundle;

public class PrivacyActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.privacy);

	}

	@Override
	protected void onPause() {
		((GBGApplication) getApplication()).pauseGPS();
		super.onPause();
	}

	@Override
	protected void onResume() {
		((GBGApplication) getApplication()).resumeGPS();
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		finish();
	}

}
