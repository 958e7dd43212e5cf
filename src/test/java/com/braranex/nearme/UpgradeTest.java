/*
 * Checks that files left by an older install are moved into the My Guide store at launch and then
 * deleted. The test writes each file with Java serialization, launches, and expects the old
 * location ids under new ones: favourite 1 as 60001, visit 2 as 60002, and the note on 7 as 60016.
 * The saved recent search must come through with its text.
 */
package com.braranex.nearme;

import static com.braranex.nearme.GuideTestSupport.*;
import static org.junit.Assert.*;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.braranex.gbg.locations.LocationType;
import uk.braranex.gbg.myguide.MyGuideStore;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
	/**
	 * Each value is written as one serialized object into a private app file of the given name.
	 */
	private static void writeObject(String name, Object value) throws IOException {
		try (ObjectOutputStream out = new ObjectOutputStream(app().openFileOutput(name, Context.MODE_PRIVATE))) {
			out.writeObject(value);
		}
	}

	@Test
	public void anOlderInstallsSavedFilesAppearInMyGuideUnderTodaysIds() throws Exception {
		try (ObjectOutputStream out = new ObjectOutputStream(app().openFileOutput("curr", Context.MODE_PRIVATE))) {
			out.writeInt(3);
		}
		try (ObjectOutputStream out = new ObjectOutputStream(app().openFileOutput("insttime", Context.MODE_PRIVATE))) {
			out.writeLong(1300000000L);
		}
		writeObject("favourites3", new ArrayList<Integer>(Arrays.asList(1)));
		writeObject("visits3", new ArrayList<Integer>(Arrays.asList(2)));
		PubLocationComments comments = new PubLocationComments();
		comments.addComment(7, "Old note");
		writeObject("comments3", comments);
		writeObject("recents", new ArrayList<RecentSearch>(Arrays.asList(new RecentSearch(51.752, -1.2577, "Oxford", 1))));

		launch();

		MyGuideStore store = app().getMyGuideStore();
		assertTrue(store.isFavourite(60001, LocationType.PUB));
		assertTrue(store.hasVisited(60002, LocationType.PUB));
		assertEquals("Old note", store.getReview(60016, LocationType.PUB));
		assertEquals("Oxford", store.getRecents().get(0).mText);
		// The old files must be gone after the move.
		assertFalse(app().getFileStreamPath("favourites3").exists());
		assertFalse(app().getFileStreamPath("curr").exists());
		assertFalse(app().getFileStreamPath("insttime").exists());
	}
}
