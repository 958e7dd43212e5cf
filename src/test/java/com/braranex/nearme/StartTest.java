/*
 * Checks what launch opens on a fresh install and on the next run. The first launch opens the
 * account screen, flagged as the first run. The second opens the main screen with its four tabs,
 * and the Search tab holds a SearchActivity. The second launch sets no preference itself, so it
 * depends on the first having recorded that the app has run.
 */
package com.braranex.nearme;

import static com.braranex.nearme.GuideTestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.TabWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void firstRunShowsTheAccountScreenThenLaterRunsTheFourTabs() throws Exception {
		Activity first = launch();
		assertEquals(AccountActivity.class, first.getClass());
		assertTrue(first.getIntent().getBooleanExtra("firstRun", false));

		GBGAndroid main = (GBGAndroid) launch();
		TabWidget tabs = main.getTabHost().getTabWidget();
		assertEquals(4, tabs.getTabCount());
		assertEquals("[Search, My Guide, Breweries, Settings]", "[" + String.join(", ", texts(tabs)) + "]");
		assertEquals(View.VISIBLE, tabs.getChildTabViewAt(1).findViewById(0xFF).getVisibility());
		assertTrue(tab(main, "Search") instanceof SearchActivity);
	}
}
