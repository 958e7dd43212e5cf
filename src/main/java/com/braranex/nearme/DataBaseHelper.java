/*
 * Keeps a read-only SQLite copy of the packaged listing database on the device and answers lookups
 * against it for pubs, breweries and beers. Construction first deletes legacy database files. It
 * then compares the installed file and its stored edition/version with packagedVersion, and copies
 * the asset over when either is missing or older. Every query method first calls openDataBase,
 * which opens the file lazily and recopies the asset if the file cannot be opened; close and
 * changeDataBase drop that handle so the next query reopens it. Pub and brewery list queries are
 * filtered by the edition held in mActiveEdition, so changeDataBase must be called before them.
 */
package com.braranex.nearme;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import uk.braranex.gbg.locations.Brewery;
import uk.braranex.gbg.locations.EstablishmentLoc;
import uk.braranex.gbg.locations.LocationType;
import uk.braranex.gbg.locations.NewEstablishment;

public class DataBaseHelper {

	private SQLiteDatabase mDataBase;
	private final Context mContext;
	private static final String FILENAME_GBGVERSION_INFO = "gbgVersion";
	private static final String PREFKEY_EDITION = "installedEdition";
	private static final String PREFKEY_VERSION = "installedVersion";
	/**
	 * Edition and version of the database asset shipped with the app; a completed copy of the
	 * asset records this pair as the installed version.
	 */
	private static final DBVersionInfo packagedVersion = new DBVersionInfo(2018, 1);
    private static final String DEST_DB_NAME = "gbg_data";

	/**
	 * Older database file names removed on every construction, so only DEST_DB_NAME remains among
	 * these.
	 */
	private static final String LEGACY_DB_NAMES[] = { DEST_DB_NAME + ".mp3",
			DEST_DB_NAME + "_2012", };

	/**
	 * Edition/version pair, serializable so it can still be read from the file format used before
	 * SharedPreferences storage.
	 */
	private static final class DBVersionInfo implements Serializable {
		private static final long serialVersionUID = 1L;
		public int edition;
		public int version;

		DBVersionInfo(int pEdition, int pVersion) {
			edition = pEdition;
			version = pVersion;
		}

		/**
		 * Compares edition first and version only as a tie-break: (2018,1) is newer than (2017,5)
		 * and than (2018,0), but not than (2018,1).
		 */
		boolean isNewerThan(DBVersionInfo other) {
			return edition > other.edition
					|| (edition == other.edition && version > other.version);
		}
	}

	public DataBaseHelper(Context context) throws IOException {
		mContext = context;
		createDataBase();
	}

	private void createDataBase() throws IOException {
		// Delete any old databases we find
		for (String dbName : LEGACY_DB_NAMES) {
			try {
				mContext.getDatabasePath(dbName).delete();
			} catch (Exception ignored) {
			}
		}

		// If the database does not exist copy it from the assets, OR
		//    if the database we have is older than the one provided here.
		//
		boolean needs_update = false;
		// loadVersionInfo runs whatever checkDataBase returns, because it also migrates the old
		// version file and sets mLatestEdition as side effects.
		boolean dbExist = checkDataBase();
		DBVersionInfo versionInfo = loadVersionInfo();
		// Copy when the file will not open read-only, when no version was stored in either format,
		// or when the stored pair is older; an equal or newer stored pair keeps the existing file.
		if (!dbExist || versionInfo == null || packagedVersion.isNewerThan(versionInfo)) {
			needs_update = true;
		}
		if (needs_update) {
			// Tells callers that this construction replaced the database with the packaged copy.
			didUpdate = true;
			copyDataBase();
		}
	}

	/**
	 * Edition of the most recently loaded or saved version info; stays 0 when none was found.
	 */
	private int mLatestEdition = 0;


	// Load and (if necessary) update version information.
	private DBVersionInfo loadVersionInfo() {
		DBVersionInfo vinfo = null;

		SharedPreferences prefs = GBGApplication.getSharedPreferences();
		// SharedPreferences take precedence; the serialized file is read only when no edition key
		// exists.
		if (prefs.contains(PREFKEY_EDITION)) {
			int edition = prefs.getInt(PREFKEY_EDITION, 0);
			int version = prefs.getInt(PREFKEY_VERSION, 0);
			vinfo = new DBVersionInfo(edition, version);
			if (vinfo != null)
				mLatestEdition = vinfo.edition;
		} else {
			// Fallback for the older storage format. A successful read converts the pair to
			// preferences and deletes the file, so later calls take the first branch. A missing or
			// unreadable file leaves vinfo null, which makes createDataBase copy the asset.
			try (InputStream fileIn = mContext.openFileInput(FILENAME_GBGVERSION_INFO);
					ObjectInputStream verIn = new ObjectInputStream(fileIn)) {
				vinfo = (DBVersionInfo)verIn.readObject();
				verIn.close();

				// If we successfully loaded them, then convert to the new format, and delete the old files.
				new File(mContext.getFilesDir(), FILENAME_GBGVERSION_INFO).delete();
				saveVersionInfo(vinfo);
			} catch (IOException e) {
                // Do nothing
            } catch (ClassNotFoundException e) {
                // Do nothing
            }
		}
		return vinfo;
	}

	private void saveVersionInfo(DBVersionInfo vinfo) {
		SharedPreferences prefs = GBGApplication.getSharedPreferences();
		// apply updates the in-memory preferences at once and writes to disk in the background, so
		// a later read in the same process sees the new pair.
		prefs.edit().putInt(PREFKEY_EDITION, vinfo.edition).
				putInt(PREFKEY_VERSION, vinfo.version).apply();
		if (vinfo != null)
			mLatestEdition = vinfo.edition;
	}

	public int getLatestEdition() {
		return mLatestEdition;
	}

	/**
	 * Tests only that the file opens read-only as SQLite; the handle is closed straight away, and
	 * the result says nothing of its tables or version.
	 */
	private boolean checkDataBase() {
		SQLiteDatabase checkDB = null;

		try {
			String myPath = mContext.getDatabasePath(DEST_DB_NAME).getPath();
			checkDB = SQLiteDatabase.openDatabase(myPath, null,
					SQLiteDatabase.OPEN_READONLY);
		} catch (SQLiteException e) {
			// No usable database in place
		}

		if (checkDB != null)
			checkDB.close();

		return checkDB != null;
	}

	public boolean didUpdate = false;

	private void copyDataBase() throws IOException {
		// Destination of the copied database
		File f = mContext.getDatabasePath(DEST_DB_NAME);
		InputStream myInput = null;
		OutputStream myOutput = null;
		try {

			String inFileName = "gbg_data.db";
			myInput = mContext.getAssets().open(inFileName);

			// Make sure the databases directory exists
			File dbPath = f.getParentFile();
			// The databases directory may not exist on a fresh install; mkdir creates only this
			// last level.
			if (!dbPath.isDirectory()) {
				dbPath.mkdir();
			}

			// Open the empty db as the output stream
			myOutput = new FileOutputStream(f);

			// transfer bytes from the input file to the output file
			byte[] buffer = new byte[1024];
			int length;
			// read returns -1 at end of stream, ending the loop; each chunk of up to 1024 bytes is
			// written as it is read.
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}

			// Close the streams
			myOutput.flush();
			// The version info is saved only after both streams close without error, so an
			// interrupted copy never records packagedVersion.
			myOutput.close();
			myInput.close();

			// *** We just updated to this database version.
			saveVersionInfo(packagedVersion);
		} catch (IOException e) {
			// If we get an exception, close the streams, delete the partially copied database, and then rethrow.
			try { if (myOutput != null) myOutput.close(); } catch (Exception ignored) {}
			try { if (myInput != null) myInput.close(); } catch (Exception ignored) {}
			// The partial file is deleted so checkDataBase will not accept it on the next start;
			// the original IOException then reaches the constructor or openDataBase.
			try { f.delete(); } catch (Exception ignored) {}
			throw e;
		}
	}

	public void openDataBase() throws IOException {
		// Open the database
		if (mDataBase == null) {
			String myPath = mContext.getDatabasePath(DEST_DB_NAME).getPath();

			// Try opening, and if we have issues (probably no database in place at all) then copy one in from the assets.
			try {
				// An already open handle is reused. If opening fails, the asset is copied in and
				// the open retried once; a second failure, or an IOException from the copy,
				// propagates to the caller.
				mDataBase = SQLiteDatabase.openDatabase(myPath, null,
						SQLiteDatabase.OPEN_READONLY);
			} catch (SQLiteException e) {
				copyDataBase();
				mDataBase = SQLiteDatabase.openDatabase(myPath, null,
						SQLiteDatabase.OPEN_READONLY);
			}
		}
	}

	public synchronized void close() {
		try {
			if (mDataBase != null)
				mDataBase.close();
		} finally {
			// Cleared in finally even if close throws, so the next openDataBase always opens a new
			// handle.
			mDataBase = null;
		}
	}

	public Map<Integer, EstablishmentLoc> getEstLocs() throws IOException {
		openDataBase();

		Map<Integer, EstablishmentLoc> locs = null;
		// The pubeditionmap join limits rows to the active edition; column 0 is the id, column 1
		// the name, and columns 2 and 3 are the two doubles passed first to EstablishmentLoc.
		Cursor c = mDataBase.rawQuery("SELECT * FROM pubs " + makePubEditionCondition()
		           + ";", null);
		// Returns null rather than an empty map when no pub matches; the TreeMap orders entries by
		// ref, and a repeated ref keeps the last row.
		if (c.moveToFirst()) {
			locs = new TreeMap<>();
			do {
				EstablishmentLoc el = new EstablishmentLoc(c.getDouble(2), c
						.getDouble(3), c.getInt(0), prepareSearchString(c
						.getString(1)), LocationType.PUB);
				locs.put(el.ref, el);
			} while (c.moveToNext());
		}
		c.close();
		return locs;
	}

	public static String prepareSearchString(String name) {
		// Builds a comparison key and needs a non-null name. It trims and lower-cases with UK
		// rules, then drops " and " with its spaces, then every space, '&', apostrophe and comma.
		// Finally it decomposes accents and removes non-ASCII characters. So "Rose and Crown"
		// becomes "rosecrown", "Fox & Hounds" becomes "foxhounds" and "Café" becomes "cafe".
		String out = name.trim();
		out = out.toLowerCase(Locale.UK).replace(" and ", "").replace(" ", "")
			.replace("&", "").replace("'","").replace(",","");
		return Normalizer.normalize(out, Normalizer.Form.NFD)
				.replaceAll("[^\\p{ASCII}]", "");
	}

	public static int convertOld2012ID(int id) {
		/*
		 * 	export delete-from "Old ID" (Id to be removed); export update-from
		 * "New ID", "Old ID" (Id changed to what? || id to change to);
		 */
		int[] deleteIDs = { 7, 45, 970, 1350, 2021, 3045, 3166, 3274, 4372,
				4381, 4518, 4530 };
		int[] backupIdsFrom = { 664, 1051, 1071, 1107, 1282, 3156, 4387, 4391 };
		int[] backupIdsTo = { 4508, 4509, 4510, 4511, 4512, 4513, 4514, 4515 };

		// Ids at or above 51226 are returned unchanged. Below it, an id equal to a backupIdsTo
		// entry maps straight to the matching backupIdsFrom entry plus 51226, so 4508 gives 664 +
		// 51226 = 51890.
		if (id < 51226) {
			// handle specials...
			for (int i = 0; i < backupIdsFrom.length; i++) {
				if (id == backupIdsTo[i]) {
					return backupIdsFrom[i] + 51226;
				}

			}

			// Otherwise the id is lowered by the number of backupIdsTo entries below it, then
			// raised by one for each deleted id and then each backup id it reaches. The arrays are
			// ascending, so each increment can carry it past the next entry. For example 10: no
			// shift, 10 >= 7 gives 11, nothing else applies, result 51237.
			int shift = 0;
			// first the reverse backups
			for (int to : backupIdsTo) {
				if (id > to)
					shift++;
			}
			id -= shift;

			// then the deletes
			for (int del : deleteIDs) {
				if (id >= del) // could always inline this loop but need to know
								// the size of the backups for later
					id++;
			}

			// then the backups
			for (int backup : backupIdsFrom) {
				if (id >= backup)
					id++;
			}

			// finally add the offset
			id += 51226;
		}
		return id;
	}

	public int getCamraPubIdFromLegacy(int oldPubID) {

		// -1 is returned both when publegacymap has no row for the id and when opening or querying
		// fails.
		int camraId = -1;

		try {
			openDataBase();
			Cursor c = mDataBase.rawQuery(
					"SELECT camraid FROM publegacymap WHERE legacyid=?",
					new String[] { Integer.toString(oldPubID) });
			if (c.moveToFirst())
				camraId = c.getInt(0);
			c.close();
		} catch (Exception e1) {
			camraId = -1;
		}
		return camraId;
	}

	public EstablishmentLoc getEstablishmentLoc(int estRef)
			throws IOException {
		openDataBase();

		EstablishmentLoc retLoc = null;

		Cursor c = mDataBase.rawQuery("SELECT * FROM pubs WHERE locid = '"
				+ estRef + "'", null);
		// Null when no pub has this locid; unlike getEstLocs, no edition filter applies.
		if (c.moveToFirst()) {
			retLoc = new EstablishmentLoc(c.getDouble(2), c.getDouble(3),
					c.getInt(0), prepareSearchString(c.getString(1)),
					LocationType.PUB);
		}

		c.close();
		return retLoc;
	}

	public NewEstablishment getEstablishment(int estRef)
			throws IOException {
		openDataBase();

		// Always returned, even when no rows exist, in which case its fields keep
		// NewEstablishment's defaults.
		NewEstablishment ne = new NewEstablishment();
		Cursor c = mDataBase.rawQuery("SELECT * FROM pubs WHERE locid = '"
				+ estRef + "'", null);
		if (c.moveToFirst()) {
			ne.name = c.getString(1);
			ne.lat = c.getDouble(2);
			ne.lon = c.getDouble(3);
		}
		c.close();

		c = mDataBase.rawQuery("SELECT * FROM pub_info WHERE locid = '"
				+ estRef + "'", null);
		if (c.moveToFirst()) {
			do {
				// Column 1 holds a type code and column 2 its value. Unlisted codes are skipped,
				// and a repeated code overwrites the earlier value, except 14, which appends.
				switch (c.getInt(1)) {
				case 0:
					ne.address1 = c.getString(2);
					break;
				case 2:
					ne.telephone = c.getString(2);
					break;
				case 5:
					ne.website = c.getString(2);
					break;
				case 7:
					ne.directions = c.getString(2);
					break;
				case 14:
					ne.beers.add(c.getString(2));
					break;
				case 22:
					ne.maintext = c.getString(2);
					break;
				case 43:
					ne.openingHours = c.getString(2);
					break;
				case 52:
					ne.region = c.getString(2);
					break;
				}
			} while (c.moveToNext());
		}
		c.close();

		// beers receives the code-14 strings from pub_info first, then each linked beerid as a
		// decimal string.
		c = mDataBase.rawQuery("SELECT beerid FROM pub_beers WHERE locid = '"
				+ estRef + "'", null);
		if (c.moveToFirst()) {
			do {
				ne.beers.add(c.getInt(0) + "");
			} while (c.moveToNext());
		}
		c.close();

		return ne;
	}

	public Brewery getBrewery(int breweryRef) throws IOException {
		openDataBase();

		Brewery b = null;
		Cursor c = mDataBase.rawQuery("SELECT * FROM breweries WHERE locid = '"
				+ breweryRef + "'", null);
		if (c.moveToFirst()) {
			b = new Brewery();
			b.name = c.getString(1);
			b.lat = c.getDouble(2);
			b.lon = c.getDouble(3);
		}

		c.close();

		// The detail and beer queries run only when the breweries row exists; otherwise null is
		// returned.
		if (b != null) {

			c = mDataBase
					.rawQuery(
							"SELECT * FROM brewery_info WHERE locid = '"
									+ breweryRef + "'", null);
			if (c.moveToFirst()) {
				do {
					// Same code/value layout as pub_info with its own set of codes; only 14
					// appends.
					switch (c.getInt(1)) {
					case 0:
						b.address1 = c.getString(2);
						break;
					case 2:
						b.tel = c.getString(2);
						break;
					case 5:
						b.web = c.getString(2);
						break;
					case 6:
						b.email = c.getString(2);
						break;
					case 14:
						b.beers.add(c.getString(2));
						break;
					case 22:
						b.desc = c.getString(2);
						break;
					case 52:
						b.town = c.getString(2);
						break;
					case 54:
						b.shop = c.getString(2);
						break;
					case 55:
						b.tours = c.getString(2);
						break;
					case 56:
						b.organisation = c.getString(2);
						break;
					}
				} while (c.moveToNext());
			}
			c.close();

			c = mDataBase
					.rawQuery("SELECT beerid FROM beers WHERE breweryid = '"
							+ breweryRef + "'", null);
			if (c.moveToFirst()) {
				do {
					b.beers.add(c.getInt(0) + "");
				} while (c.moveToNext());
			}
			c.close();

		}

		return b;
	}

	public Beer getBeer(String beerRef) throws SQLException, IOException {
		Beer b = null;

		openDataBase();

		// The trimmed id is quoted as an SQL string literal, so any text may be passed; a null
		// beerRef throws before the query.
		beerRef = DatabaseUtils.sqlEscapeString(beerRef.trim());
		Cursor c = mDataBase.rawQuery("SELECT * FROM beers WHERE beerid = "
				+ beerRef, null);
		int bRef = -1;
		String brewRef = "";
		// Column 0 gives the numeric id used by the later queries, and column 2 the brewery locid,
		// kept as text.
		if (c.moveToFirst()) {
			b = new Beer();
			bRef = c.getInt(0);
			b.name = c.getString(1);
			brewRef = c.getString(2);
		}

		c.close();

		if (b != null) {

			c = mDataBase.rawQuery("SELECT * FROM beer_info WHERE beerid = '"
					+ bRef + "'", null);
			if (c.moveToFirst()) {
				do {
					switch (c.getInt(1)) {
					case 1:
						b.notes = c.getString(2);
						break;
					case 2:
						b.abv = c.getString(2);
						break;
					case 3:
						b.og = c.getString(2);
						break;
					case 4:
						// Each flag is true only for a stored value of exactly 1.
						b.camraNotes = (c.getInt(2) == 1);
						break;
					case 5:
						b.champion = (c.getInt(2) == 1);
						break;
					case 6:
						b.beerOfTheYear = (c.getInt(2) == 1);
						break;
					}
				} while (c.moveToNext());
			}
			c.close();

			c = mDataBase.rawQuery("SELECT locid FROM pub_beers WHERE beerid = '"
					+ bRef + "'", null);
			if (c.moveToFirst()) {
				do {
					b.pubs.add(c.getInt(0));
				} while (c.moveToNext());
			}
			c.close();

			c = mDataBase.rawQuery("SELECT * FROM breweries WHERE locid = '"
					+ brewRef + "'", null);
			if (c.moveToFirst()) {
				// parseInt runs only after a brewery row matches, so brewID and brewery stay unset
				// when there is no such row.
				b.brewID = Integer.parseInt(brewRef);
				b.brewery = c.getString(1);
			}
			c.close();

		}

		return b;
	}

	public ArrayList<EstablishmentLoc> getBrewLocs()
			throws SQLException, IOException {

		openDataBase();

		ArrayList<EstablishmentLoc> locs = new ArrayList<>();
		Cursor c = mDataBase.rawQuery("SELECT * FROM breweries " + makeBreweryEditionCondition()
				+ " ORDER BY locname COLLATE NOCASE ASC;", null);

		// Unlike getEstLocs, this returns an empty list when nothing matches, orders by name
		// ignoring case, and keeps names unnormalised.
		if (c.moveToFirst()) {
			do {
				EstablishmentLoc el = new EstablishmentLoc(c.getDouble(2), c
						.getDouble(3), c.getInt(0), c.getString(1),
						LocationType.BREWERY);
				locs.add(el);
			} while (c.moveToNext());
		}

		c.close();
		return locs;
	}

	public EstablishmentLoc getBreweryLoc(int brewRef)
			throws SQLException, IOException {
		openDataBase();
		EstablishmentLoc el = null;

		Cursor c = mDataBase.rawQuery("SELECT * FROM breweries "
				+ "WHERE locid = '" + brewRef + "'", null);

		// Null when no brewery has this locid; no edition filter applies.
		if (c.moveToFirst()) {
			el = new EstablishmentLoc(c.getDouble(2), c.getDouble(3), c
					.getInt(0), c.getString(1), LocationType.BREWERY);
		}

		c.close();
		return el;

	}

	public int[] getPubFacilities(int pubRef) throws SQLException, IOException {
		openDataBase();

		Cursor c = mDataBase.rawQuery("SELECT * FROM pub_ratings "
				+ "WHERE locid = '" + pubRef + "'", null);
		int i = 0;
		// Sized from the row count before iterating, so it holds column 1 of each pub_ratings row
		// in cursor order and is empty, not null, when there are none.
		int returnArray[] = new int[c.getCount()];
		if (c.moveToFirst()) {
			do {
				returnArray[i++] = c.getInt(1);
			} while (c.moveToNext());
		}
		c.close();
		return returnArray;
	}

	public int[] getBreweryFacilities(int brewRef) throws SQLException,
			IOException {
		openDataBase();

		Cursor c = mDataBase.rawQuery("SELECT * FROM brewery_ratings "
				+ "WHERE locid = '" + brewRef + "'", null);
		int i = 0;
		// Same layout as getPubFacilities, read from brewery_ratings.
		int returnArray[] = new int[c.getCount()];
		if (c.moveToFirst()) {
			do {
				returnArray[i++] = c.getInt(1);
			} while (c.moveToNext());
		}

		c.close();
		return returnArray;
	}

	private String makeEditionComparison() {
		// Yields for example "IN (2018)"; mActiveEdition must already be set by changeDataBase.
		return "IN (" + mActiveEdition.getEdition() + ")";
	}

	private String makePubEditionCondition() {
		// Appended straight after the table name, so it supplies both the join and the only WHERE
		// clause; callers can add only trailing clauses such as ORDER BY.
		return "JOIN pubeditionmap ON pubs.locid = pubeditionmap.camraid "
				+ "WHERE pubeditionmap.year " + makeEditionComparison();
	}

	private String makeBreweryEditionCondition() {
		return "JOIN breweryeditionmap ON breweries.locid = breweryeditionmap.camraid "
				+ "WHERE breweryeditionmap.year " + makeEditionComparison();
	}

	private DataSet mActiveEdition;

	public void changeDataBase(DataSet new_db) throws IOException {
		// Closing makes the next query reopen through openDataBase; the file stays the same and
		// only the edition filter changes.
		close();
		mActiveEdition = new_db;
	}

	public String dataVersionName() {
        // Reports the packaged pair, for example "2018.1", not the stored one.
        return String.format("%d.%d", packagedVersion.edition, packagedVersion.version);
    }
}
