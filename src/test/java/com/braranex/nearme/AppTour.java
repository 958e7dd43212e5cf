/*
 * Drives a new device from the account screen through Continue to the main tabs. A PNG of each
 * screen reached is written under target/tour, numbered in the order it was taken.
 */
package com.braranex.nearme;

import static com.braranex.nearme.GuideTestSupport.*;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import uk.braranex.gbg.stubserver.GuideServiceStub;

/**
 * Starts the app as a new user's device would (README: mvn test -Dtest=AppTour), with the stand-in service running,
 * and saves each screen it reaches as target/tour/NN-name.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppTour {
	private int mShot = 0;

	private void save(Activity activity, String name) throws IOException {
		View root = activity.getWindow().getDecorView();
		// Measuring and laying out at exactly 480 by 800 gives the decor view the bitmap's size,
		// so draw fills the whole image.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/tour");
		dir.mkdirs();
		// mShot is pre-incremented, so the files run 01-account.png, 02-search.png,
		// 03-breweries.png and 04-settings.png.
		try (FileOutputStream out = new FileOutputStream(new File(dir, String.format("%02d-%s.png", ++mShot, name)))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void newUsersFirstScreensToTheMainTabs() throws Exception {
		GuideServiceStub stub = GuideServiceStub.start(8642);
		try {
			Activity account = launch();
			save(account, "account");
			account.findViewById(R.id.account_continue).performClick();
			GBGAndroid main = next(GBGAndroid.class);
			save(main, "search");
			String[] tabs = { "Search", "My Guide", "Breweries", "Settings" };
			// The loop starts at index 2, so the Search tab is not drawn again and My Guide is
			// passed over. Index 3 is the last tab selected, which the assertion below checks.
			for (int i = 2; i < tabs.length; i++) {
				main.getTabHost().setCurrentTab(i);
				idle();
				save(main, tabs[i].toLowerCase());
			}
			assertEquals(3, main.getTabHost().getCurrentTab());
		} finally {
			stub.stop();
		}
	}
}
