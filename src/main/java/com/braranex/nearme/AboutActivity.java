/*
 * Shows an about screen that fills two text views with the app and data version strings, and
 * offers click handlers that open URLs held in string resources through an ACTION_VIEW intent.
 * While the activity is in the foreground the application's GPS is resumed, and it is paused again
 * when the activity leaves.
 */
package com.braranex.nearme;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class AboutActivity extends Activity {
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		TextView tv = (TextView)findViewById(R.id.aboutversion);
		tv.setText(Utilities.versionName(this));

		TextView tvData = (TextView)findViewById(R.id.dataversion);
		tvData.setText(Utilities.dataVersionName());

	}

	/**
	 * Builds an ACTION_VIEW intent from the URL in a string resource and starts it. The other link
	 * handlers follow the same pattern, each with a different resource.
	 */
	public void joinCamraLink(View v) {
		Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.join_camra_link)));
		startActivity(webIntent);
	}

	public void changeLog(View v) {
	}

	public void aboutCamraLink(View v) {
		Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.about_camra_link)));
		startActivity(webIntent);
	}

	public void oxfordSoftworksLink(View v) {
		Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.oxford_softworks_link)));
		startActivity(webIntent);
	}

	public void braranexLink(View v) {
		Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.braranex_link)));
		startActivity(webIntent);
	}	
	
	@Override
	protected void onPause() {
		((GBGApplication)getApplication()).pauseGPS();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		((GBGApplication)getApplication()).resumeGPS();
		super.onResume();
	}

}
