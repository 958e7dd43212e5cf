/*
 * Checks the map screen against near-me results and against a single entry. Also checks that the
 * backup agent writes the saved account file, the My Guide database and the preferences, and
 * restores each byte for byte. Markers are projected onto a 480 by 800 view, so positions are
 * compared in pixels.
 */
package com.braranex.nearme;

import static com.braranex.nearme.GuideTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.backup.BackupDataOutput;
import android.content.Context;
import android.graphics.PointF;
import android.os.ParcelFileDescriptor;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.ShadowBackupDataOutput;

import uk.braranex.gbg.locations.LocatableItem;

@RunWith(RobolectricTestRunner.class)
public class BackupAndMapTest {
	@Test
	public void resultsMapShowsEveryResultAndTheSearchPlaceWhereTheyLie() throws Exception {
		ranBefore();
		// A near-me search at these coordinates runs as a taster, because ranBefore stores no
		// subscriber.
		ResultsActivity results = nearMe((SearchActivity) tab((GBGAndroid) launch(), "Search"), 51.5143, -0.0755);
		results.findViewById(R.id.resultsmapbutton).performClick();
		GBGMapActivity map = next(GBGMapActivity.class);
		List<LocatableItem> markers = map.getMarkers();
		// Marker names must match the result names in the same order, one marker per result.
		assertEquals(resultNames(results), names(markers));
		assertNotNull(map.getSearchLocation());
		LocatableItem crown = markers.get(names(markers).indexOf("The Crown"));
		LocatableItem bollo = markers.get(names(markers).indexOf("The Bollo Tap"));
		PointF east = map.project(crown.lat, crown.lon, 480, 800);
		PointF west = map.project(bollo.lat, bollo.lon, 480, 800);
		// A smaller x is further west, so the test expects The Bollo Tap to lie west of The Crown.
		assertTrue(west.x < east.x);
	}

	@Test
	public void entryMapTabShowsTheEntryInTheMiddle() throws Exception {
		EstablishmentActivity entry = EntryTest.openEntry("Lamb");
		// The map is the last of the entry's tabs, so its index is the tab count minus one.
		GBGMapActivity map = (GBGMapActivity) EntryTest.showTab(entry, entry.getTabHost().getTabWidget().getTabCount() - 1);
		assertEquals(1, map.getMarkers().size());
		assertEquals("The Lamb & Flag", map.getMarkers().get(0).name);
		LocatableItem lamb = map.getMarkers().get(0);
		// A lone marker is centred, so it projects to half of each side: 480 / 2 = 240 and 800 / 2
		// = 400.
		assertEquals(new PointF(240, 400), map.project(lamb.lat, lamb.lon, 480, 800));
	}

	private static List<String> names(List<LocatableItem> items) {
		List<String> names = new ArrayList<String>();
		for (LocatableItem item : items)
			names.add(item.name);
		return names;
	}

	@Test
	public void backupAgentBacksUpAndRestoresSavedFilesMyGuideAndPreferences() throws Exception {
		saveSubscriber();
		// Launching after saveSubscriber is what leaves the account file, the database and the
		// preferences on disk to be backed up.
		launch();
		Context c = app();
		File account = new File(c.getFilesDir(), "account3");
		byte[] accountBytes = Files.readAllBytes(account.toPath());

		GBGBackupAgent agent = Robolectric.buildBackupAgent(GBGBackupAgent.class).create().get();
		File state = File.createTempFile("state", null);
		ParcelFileDescriptor newState = ParcelFileDescriptor.open(state, ParcelFileDescriptor.MODE_READ_WRITE);
		BackupDataOutput out = new BackupDataOutput(newState.getFileDescriptor());
		// onBackup is given no old state, as on a first backup.
		agent.onBackup(null, out, newState);
		BackupDataInputBuilder input = BackupDataInputBuilder.newBuilder();
		List<String> keys = new ArrayList<String>();
		// The shadow keeps every entity written. Each key is recorded, and each entity is copied
		// into the input the restore reads.
		for (BackupDataEntity entity : ((ShadowBackupDataOutput) Shadow.extract(out)).getEntities()) {
			keys.add(entity.key());
			input.addEntity(entity);
		}
		assertTrue(keys.containsAll(List.of("files:account3", "myguide:../databases/myguide", "prefs:PREFERENCE")));

		File myGuide = c.getDatabasePath("myguide");
		byte[] myGuideBytes = Files.readAllBytes(myGuide.toPath());
		File prefs = new File(c.getDataDir(), "shared_prefs/PREFERENCE.xml");
		byte[] prefsBytes = Files.readAllBytes(prefs.toPath());
		account.delete();
		myGuide.delete();
		prefs.delete();
		// The three files are deleted first, so matching bytes afterwards can only come from the
		// restore; 1 is passed as the app version code.
		agent.onRestore(input.build(), 1, newState);

		assertArrayEquals(accountBytes, Files.readAllBytes(account.toPath()));
		assertArrayEquals(myGuideBytes, Files.readAllBytes(myGuide.toPath()));
		assertArrayEquals(prefsBytes, Files.readAllBytes(prefs.toPath()));
	}
}
