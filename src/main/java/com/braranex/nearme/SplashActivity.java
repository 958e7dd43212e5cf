package com.braranex.nearme;

import android.app.Activity;
import android.os.Bundle;

/**
 * The launcher: preloads the guide, then hands on to the account screen or the tabs.
 */
public class SplashActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		GBGApplication app = (GBGApplication) getApplication();
		app.preload(this);
		app.finishSplashScreen(this);
	}
}
