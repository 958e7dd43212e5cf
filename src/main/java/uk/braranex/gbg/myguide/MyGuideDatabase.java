/*
 * Keeps a local SQLite store of a user's favourite, visited and reviewed pubs and breweries, plus
 * a capped list of recent searches, and tracks which of these changes still need syncing. Each
 * favourites, visits and comments row has one of three sync states, so a sync runs in order:
 * initSync marks new rows as syncing, the prepare methods turn those rows into JSON, the
 * updateFromSync methods apply the server's lists, and endSync marks the syncing rows as synced or
 * returns them to new. Local edits replace the whole row, which resets its sync state to new. A
 * one-row status table holds the last sync id and time. The schema is built in onCreate and moved
 * from version 1 to 2 in onUpgrade.
 */
package uk.braranex.gbg.myguide;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.braranex.nearme.R;
import com.braranex.nearme.RecentSearch;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.braranex.gbg.locations.LocationType;
import uk.braranex.gbg.locations.SearchResultItem;

/** Store details of a user's local data. The database tracks:
 *	Favorited locations - TABLE_Favorites
 *	Visited locations - TABLE_Visits
 *	Recent searches - TABLE_Searches
 */
public class MyGuideDatabase extends SQLiteOpenHelper 
{
	/** Name of the database myguide for the Android Lookup */
	private static final String DEST_DB_NAME		= "myguide";
	/**
	 * Tag used for every Log call in this class.
	 */
	private static final String LOGTAG				= "MyGuideDatabase";
	/** Version of the myguide database */
	private static final int	CURRENT_MYGUIDE_VERSION = 2;			
	/**
	 * Table names; favourites, visits and comments each allow one row per (locid, loctype) pair
	 * through a unique index.
	 */
	private static final String TABLE_Searches		= "searches";
	private static final String TABLE_Favorites		= "favourites";
	private static final String TABLE_Visits		= "visits";
	private static final String TABLE_Comments		= "comments";
	private static final String TABLE_Status		= "status";
	private static final String TABLE_Version		= "version";
	/**
	 * Column names shared by several tables; date holds Unix seconds wherever this class writes
	 * it.
	 */
	private static final String COLUMN_SEARCHID		= "searchid";
	private static final String COLUMN_LOCID		= "locid";
	private static final String COLUMN_LOCTYPE		= "loctype";
	private static final String COLUMN_TIMESTAMP	= "timestamp";
	private static final String COLUMN_NAME		= "name";
	private static final String COLUMN_LATITUDE		= "lat";
	private static final String COLUMN_LONGITUDE	= "lon";
	private static final String COLUMN_VERSION		= "version";
	private static final String COLUMN_SEARCHTYPE	= "searchtype";
	private static final String COLUMN_SEARCHCATEGORY	= "searchcat";
	private static final String COLUMN_VISITED		= "visited";
	private static final String COLUMN_DATE			= "date";
	private static final String COLUMN_SYNCSTATUS    = "syncstatus";
	private static final String COLUMN_FAVORITED	= "favorited";
	private static final String COLUMN_REVIEW	= "comment";
	private static final String COLUMN_SYNCID		= "syncid";
	
	/**
	 * Sync states kept in each syncstatus column; a row goes new, then syncing, then synced, or
	 * back to new if a sync fails.
	 */
	private static final int SYNC_NEW = 0;
	private static final int SYNC_SYNCING = 1;
	private static final int SYNC_SYNCED = 2;
	/** Location type for pubs */
	public static final int LOCTYPE_PUB = 1;
	/** Location type for breweries */
	public static final int LOCTYPE_BREWERY = 2;
	
	/**
	 * Held only so addSearch can read the max_recents integer resource.
	 */
	private final Context mContext;
	
	/**
	 * The constructor is private, so instances are made only through this factory.
	 */
	public static MyGuideDatabase create(Context context) {
		return new MyGuideDatabase(context);
	}
	
	/**
	 * Get the actual SQLite database name
	 * @return The File name for SQLite
	 */
	public static String dbName() {
		return MyGuideDatabase.DEST_DB_NAME;
	}
	
	/**
	 * Passing the current version lets SQLiteOpenHelper call onCreate for a new file or onUpgrade
	 * for an older one on first open.
	 */
	private MyGuideDatabase(Context context) {
		super(context, DEST_DB_NAME, null, CURRENT_MYGUIDE_VERSION);
		mContext = context;
	}
	
	/**
	 * Builds the status table that setSyncID, getSyncID and getLastSyncDate read and write as a
	 * single row.
	 */
	private void createStatusTable(SQLiteDatabase db) {
		String sql;
		sql = " CREATE TABLE "+TABLE_Status+"( ";
		sql += COLUMN_SYNCID+ " INTEGER PRIMARY KEY,";
		sql += COLUMN_DATE+ " DATETIME";
		sql += ")";
		db.execSQL(sql);
		// Create one null row
		sql = "INSERT INTO "+TABLE_Status+"("+COLUMN_SYNCID+","+COLUMN_DATE+") VALUES(0,NULL)";
		db.execSQL(sql);		
	}
	
	/**
	 * Builds the visits table; it is shared by onCreate and the version 1 to 2 upgrade so both end
	 * with the same schema.
	 */
	private void createVisitsTable(SQLiteDatabase db) {
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE ");
		sql.append(TABLE_Visits).append("(");
		sql.append(COLUMN_LOCID).append(" INTEGER,");
		sql.append(COLUMN_LOCTYPE).append(" INTEGER,");
		// A row written without a visited value counts as visited, and one written without a date
		// gets the current Unix seconds.
		sql.append(COLUMN_VISITED).append(" BOOLEAN DEFAULT 1,");
		sql.append(COLUMN_DATE).append(" DATETIME DEFAULT (strftime('%s','now')),");
		// Rows inserted without a syncstatus start as new, so any local REPLACE queues the row for
		// the next sync.
		sql.append(COLUMN_SYNCSTATUS).append(" INTEGER DEFAULT ").append(SYNC_NEW);
		sql.append(")");
		db.execSQL(sql.toString());
		StringBuilder indexSql = new StringBuilder();
		// The unique (locid, loctype) index is what makes CONFLICT_REPLACE inserts overwrite a
		// location's existing row instead of adding a second one.
		indexSql.append("CREATE UNIQUE INDEX ").append(TABLE_Visits).append("_").append(COLUMN_LOCID).append("_type");
		indexSql.append(" ON ").append(TABLE_Visits).append(" ( ").append(COLUMN_LOCID);
		indexSql.append(",").append(COLUMN_LOCTYPE).append(" )");
		db.execSQL(indexSql.toString());
	}

	/**
	 * Builds the comments table, one review row per location; the unique index gives
	 * CONFLICT_REPLACE the same one-row-per-location rule as visits.
	 */
	private void createCommentsTable(SQLiteDatabase db) {
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE ");
		sql.append(TABLE_Comments).append("(");
		sql.append(COLUMN_LOCID).append(" INTEGER, ");
		sql.append(COLUMN_LOCTYPE).append(" INTEGER, ");
		sql.append(COLUMN_DATE).append(" DATETIME DEFAULT (strftime('%s','now')), ");
		sql.append(COLUMN_REVIEW).append(" TEXT,");
		sql.append(COLUMN_SYNCSTATUS).append(" INTEGER DEFAULT ").append(SYNC_NEW);
		sql.append(")");
		db.execSQL(sql.toString());
		StringBuilder indexSql = new StringBuilder();
		indexSql.append("CREATE UNIQUE INDEX ").append(TABLE_Comments).append("_").append(COLUMN_LOCID).append("_type");
		indexSql.append(" ON ").append(TABLE_Comments).append(" ( ").append(COLUMN_LOCID);
		indexSql.append(",").append(COLUMN_LOCTYPE).append(" )");
		db.execSQL(indexSql.toString());		
	}
	
	/**
	 * Runs once when the database file does not yet exist and builds every table at version 2
	 * directly, so it needs no upgrade step.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql;
		
		// Status table
		createStatusTable(db);
		
		// Create the Version table
		sql = " CREATE TABLE "+TABLE_Version+"( ";
		// The version table keeps one row per schema version reached, stamped with the time it was
		// written.
		sql += COLUMN_VERSION+ " INTEGER PRIMARY KEY,";
		sql += COLUMN_DATE+ " DATETIME DEFAULT (strftime('%s','now')) )";
		db.execSQL(sql);		
		
		// Create the Favorites table
		StringBuilder favouritesSql = new StringBuilder();
		// Unlike visits and comments, the favourites date column has no default, so any insert
		// that omits it stores NULL.
		favouritesSql.append("CREATE TABLE ").append(TABLE_Favorites).append("(");
		favouritesSql.append(COLUMN_LOCID).append(" INTEGER,");
		favouritesSql.append(COLUMN_LOCTYPE).append(" INTEGER,");
		favouritesSql.append(COLUMN_FAVORITED).append(" BOOLEAN DEFAULT 1,");
		favouritesSql.append(COLUMN_DATE).append(" DATETIME,");
		favouritesSql.append(COLUMN_SYNCSTATUS).append(" INTEGER DEFAULT ").append(SYNC_NEW);
		favouritesSql.append(")");
		db.execSQL(favouritesSql.toString());
		StringBuilder favouritesIndexSql = new StringBuilder();
		// The index name is prefixed with the table name, matching the one the upgrade recreates.
		favouritesIndexSql.append("CREATE UNIQUE INDEX ").append(TABLE_Favorites).append("_").append(COLUMN_LOCID).append("_type");
		favouritesIndexSql.append(" ON ").append(TABLE_Favorites).append("( ").append(COLUMN_LOCID);
		favouritesIndexSql.append(",").append(COLUMN_LOCTYPE).append(")");
		db.execSQL(favouritesIndexSql.toString());

		// Create the Visits table
		createVisitsTable(db);
		
		// Create the comments table
		createCommentsTable(db);
		
		// Create the Searches table
		sql = "";
		sql += " CREATE TABLE "+TABLE_Searches+"( ";
		sql += COLUMN_SEARCHID+ " INTEGER PRIMARY KEY, ";
		// Search rows are stamped with the current Unix seconds, which drives both newest-first
		// order and the trim in addSearch.
		sql += COLUMN_TIMESTAMP+ " DATETIME DEFAULT (strftime('%s','now')), ";
		sql += COLUMN_NAME+ " TEXT, ";
		sql += COLUMN_LATITUDE+ " FLOAT, ";
		sql += COLUMN_LONGITUDE+ " FLOAT, ";
		sql += COLUMN_SEARCHTYPE+ " INTEGER, ";
		sql += COLUMN_SEARCHCATEGORY+ " INTEGER )";
		db.execSQL(sql);
		sql = "";
		// Indexes the timestamp column used by the ORDER BY in getRecents and addSearch.
		sql += " CREATE INDEX timestamp ON "+TABLE_Searches+" ( "+COLUMN_TIMESTAMP+")";
		db.execSQL(sql);	
				
		// Store the current database version
		ContentValues values = new ContentValues();
		// Records version 2 so the version table reflects a freshly built database.
		values.put(COLUMN_VERSION,CURRENT_MYGUIDE_VERSION);
		db.insertWithOnConflict(TABLE_Version, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Steps the schema one version at a time from oldVersion to newVersion.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each case raises oldVersion by one and records it, so the loop walks 1 to 2 and ends
		// once newVersion is reached.
		while (oldVersion < newVersion) {
			switch(oldVersion) {
			case 1:
				// Upgrading from 1 to 2 requires the following steps:
				// Add a status table to track the last successful sync
				// Split the old visits table into a visits table and a comments table
				// Add favorited and syncstatus columns to favourites
				// Add a date column to favourites to order the items

				{
					// Status table
					Log.d(LOGTAG,"Creating status table");
					
					// The status table is new in version 2 and starts with its single row.
					createStatusTable(db);
					
					// Migrate the visits table to visits and comments tables:
					// Get the visits into a temporary table
					// Create the new visits and comments tables
					// Insert the visits and comments into the new tables
					// Remove the temporary visits table
					String tempTable = "temp_visits";
					Log.d(LOGTAG,"Replacing visits table with comments via "+tempTable);
					
					// Renaming frees the visits name so the new-layout table can be created while
					// the old rows stay readable.
					String sql = "ALTER TABLE visits RENAME TO "+tempTable;
					
					db.execSQL(sql);
					
					createVisitsTable(db);
					createCommentsTable(db);
					
					Log.d(LOGTAG,"Transferring visits");
					StringBuilder visitsCopySql = new StringBuilder();
					
					// Copies one row per location, taking the latest date among its old rows;
					// visited and syncstatus take their defaults of 1 and new.
					visitsCopySql.append("INSERT INTO ").append(TABLE_Visits);
					visitsCopySql.append(" (").append(COLUMN_LOCID).append(",").append(COLUMN_LOCTYPE);
					visitsCopySql.append(",").append(COLUMN_DATE).append(")");
					visitsCopySql.append(" SELECT ").append(COLUMN_LOCID).append(",").append(COLUMN_LOCTYPE);
					visitsCopySql.append(",MAX(").append(COLUMN_DATE).append(")");
					visitsCopySql.append(" FROM ").append(tempTable);
					// Old rows with visited other than 1 are left out, so only visited locations
					// move across.
					visitsCopySql.append(" WHERE ").append(COLUMN_VISITED).append("=1");
					visitsCopySql.append(" GROUP BY ").append(COLUMN_LOCID).append(",").append(COLUMN_LOCTYPE);
					
					db.execSQL(visitsCopySql.toString());
					
					Log.d(LOGTAG,"Transferring comments");
					StringBuilder commentsCopySql = new StringBuilder();
					commentsCopySql.append("INSERT INTO ").append(TABLE_Comments);
					commentsCopySql.append(" (").append(COLUMN_LOCID).append(",").append(COLUMN_LOCTYPE);
					commentsCopySql.append(",").append(COLUMN_DATE).append(",").append(COLUMN_REVIEW).append(")");
					
					commentsCopySql.append(" SELECT ").append(COLUMN_LOCID).append(",").append(COLUMN_LOCTYPE);
					commentsCopySql.append(",MAX(").append(COLUMN_DATE).append(")");
					// Several old comments for one location are joined into a single review
					// separated by newlines, since the new table allows one row per location.
					commentsCopySql.append(", GROUP_CONCAT(").append(COLUMN_REVIEW).append(",'\n')");
					commentsCopySql.append(" FROM ").append(tempTable);
					// Old rows with no comment produce no comments row.
					commentsCopySql.append(" WHERE ").append(COLUMN_REVIEW).append(" IS NOT NULL");
					commentsCopySql.append(" GROUP BY ").append(COLUMN_LOCID).append(",").append(COLUMN_LOCTYPE);

					Log.d(LOGTAG,"Query="+commentsCopySql.toString());
					db.execSQL(commentsCopySql.toString());
					
					Log.d(LOGTAG,"Removing temporary table "+tempTable);
					StringBuilder dropSql = new StringBuilder();
					dropSql.append("DROP TABLE ").append(tempTable);
					// Dropping the renamed table also drops any index that came with it.
					db.execSQL(dropSql.toString());
					
					// Favourites table
					StringBuilder addFavoritedSql = new StringBuilder();
					// Existing favourites get favorited 1 from the column default, so all of them
					// stay listed after the upgrade.
					addFavoritedSql.append("ALTER TABLE ").append(TABLE_Favorites).append(" ADD COLUMN ");
					addFavoritedSql.append(COLUMN_FAVORITED).append(" BOOLEAN DEFAULT 1");
					db.execSQL(addFavoritedSql.toString());
					
					// Existing favourites start as new, so hasPending reports them and the first
					// sync sends them.
					StringBuilder addSyncStatusSql = new StringBuilder();
					addSyncStatusSql.append("ALTER TABLE ").append(TABLE_Favorites).append(" ADD COLUMN ");
					addSyncStatusSql.append(COLUMN_SYNCSTATUS).append(" INTEGER DEFAULT ").append(SYNC_NEW);
					db.execSQL(addSyncStatusSql.toString());

					// Replace the unique index on the favourites table
					Log.d(LOGTAG,"Updating favourites index");
					StringBuilder dropIndexSql = new StringBuilder();
					// Replaces the old unprefixed index so an upgraded database ends with the same
					// index name that onCreate builds.
					dropIndexSql.append("DROP INDEX locid_type");
					db.execSQL(dropIndexSql.toString());

					StringBuilder createIndexSql = new StringBuilder();
					createIndexSql.append("CREATE UNIQUE INDEX ").append(TABLE_Favorites).append("_").append(COLUMN_LOCID).append("_type");
					createIndexSql.append(" ON ").append(TABLE_Favorites).append("( ").append(COLUMN_LOCID);
					createIndexSql.append(",").append(COLUMN_LOCTYPE).append(")");
					db.execSQL(createIndexSql.toString());

					// Add the date column to the favourites table
					StringBuilder addDateSql = new StringBuilder();
					addDateSql.append("ALTER TABLE ").append(TABLE_Favorites).append(" ADD COLUMN ");
					addDateSql.append(COLUMN_DATE).append(" DATETIME");
					// The added column is NULL for every existing row until the loop below fills
					// it.
					db.execSQL(addDateSql.toString());
					// Give each existing favourite a sequential date value
					String[] columns = new String[] {COLUMN_LOCID,COLUMN_LOCTYPE};
					// Numbers the favourites 1, 2, 3 in the order this query returns them; these
					// values are far below the second counts addFavourite stores, so under date
					// DESC the migrated ones list after any added later.
					Cursor cur = db.query(TABLE_Favorites, columns, null, null, null, null, null);
					if (cur.moveToFirst()) {
						int counter = 1;
						do {
							StringBuilder whereClause = new StringBuilder();
							whereClause.append(COLUMN_LOCID).append("=? AND ");
							whereClause.append(COLUMN_LOCTYPE).append("=?");
							String[] whereArgs = new String[2];
							whereArgs[0] = cur.getString(0);
							whereArgs[1] = cur.getString(1);
							ContentValues values = new ContentValues();
							int curval = counter++;
							values.put(COLUMN_DATE,curval);
							db.update(TABLE_Favorites, values, whereClause.toString() , whereArgs );
						} while (cur.moveToNext());
						
					}
					cur.close();
				}
				
				// Migrate to the next version
				oldVersion++;
				// Records the version just reached before the loop checks again.
				ContentValues values = new ContentValues();
				values.put(COLUMN_VERSION, oldVersion);
				db.insertWithOnConflict(TABLE_Version, null, values, SQLiteDatabase.CONFLICT_REPLACE);
				
				break;
				
				
			}
		}
	}
	
	/**
	 * Any stored value other than 1 maps to BREWERY.
	 */
	private LocationType locationTypeFromDB(int loctype) {
		return (loctype==LOCTYPE_PUB) ? LocationType.PUB : LocationType.BREWERY;
	}
	
	/**
	 * Maps the enum to the stored integer; a type other than PUB or BREWERY is logged and stored
	 * as a pub.
	 */
	private int locTypeToDB(LocationType loctype) {
		int result = LOCTYPE_PUB;
		switch(loctype) {
		case PUB:
			result = LOCTYPE_PUB;
			break;
		case BREWERY:
			result = LOCTYPE_BREWERY;
			break;
		default:
			Log.w(LOGTAG,"Invalid loctype: "+loctype);
			break;
		}
		return result;
	}

	/**
	 * Get the list of Favourite locations
	 * @return the Array of SearchResultItems that make up the user's favourite locations
	 */
	public SearchResultItem[] getFavouriteLocations() {
		// Lists favourited locations newest first by date; returns an empty array when there are
		// none and null if SQLite throws.
		SearchResultItem[] result;
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			ArrayList<SearchResultItem> items = new ArrayList<SearchResultItem>();
			String[] columns = new String[] {
				COLUMN_LOCID,
				COLUMN_LOCTYPE
			};
			// Rows with favorited 0 are kept only so a pending removal can be synced, and are
			// hidden here.
			String where = "favorited=1";
			String order = COLUMN_DATE+" DESC";
			Cursor c = db.query(TABLE_Favorites, columns, where, null, null, null, order );
			if (c.moveToFirst()) {
				do {
					SearchResultItem loc = new SearchResultItem( c.getInt( 0 ), locationTypeFromDB(c.getInt(1)) );
					items.add( loc );
				} while (c.moveToNext());
			}
			c.close();
			result = items.toArray( new SearchResultItem[items.size()] );
			
		} catch (SQLiteException e) {
			Log.e(LOGTAG,"Error: "+e);
			result = null;
		}
		return result;
	}
	
	/**
	 * Counts matching favourited rows; the unique index caps the count at one, and any SQLite
	 * error gives false.
	 */
	public boolean isFavourite(int locid, LocationType loctype) {
		boolean result;
		try {
			SQLiteDatabase db = getReadableDatabase();
			String sql = "";
			sql += "SELECT COUNT(*) FROM "+TABLE_Favorites+" WHERE ";
			sql += COLUMN_LOCID+"=? AND ";
			sql += COLUMN_LOCTYPE+"=? AND ";
			sql += COLUMN_FAVORITED+"=1";
			result = false;
			{
				String[] where = new String[] {
					String.valueOf( locid ),
					String.valueOf( locTypeToDB(loctype) )
				};
				Cursor c = db.rawQuery(sql,where);
				if (c.moveToFirst()) {
					int val = c.getInt(0);
					result = (val > 0);
				}
				c.close();
			}
			
		} catch (SQLiteException e) {
			Log.e(LOGTAG,"Error: "+e);
			result = false;
		}
		return result;
	}
	
	/**
	 * CONFLICT_REPLACE deletes any existing row for the location and inserts a fresh one, so
	 * favorited returns to its default of 1 and syncstatus to new.
	 */
	public void addFavourite(int locid, LocationType loctype) {
		try {
			SQLiteDatabase db = getWritableDatabase();
			
			ContentValues values = new ContentValues();
			values.put(COLUMN_LOCID,locid);
			values.put(COLUMN_LOCTYPE, locTypeToDB(loctype));
			// Milliseconds divided by 1000 give Unix seconds, the same unit the other tables use
			// for dates.
			values.put(COLUMN_DATE, System.currentTimeMillis()/1000);
			db.insertWithOnConflict(TABLE_Favorites, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (SQLiteException e) {
			Log.e(LOGTAG,"Error: "+e);
		}
	}
	
	/**
	 * Keeps a row with favorited set to 0 rather than deleting it, so the removal can still be
	 * sent by the next sync.
	 */
	public void removeFavourite(int locid, LocationType loctype) {
		try {
			SQLiteDatabase db = getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(COLUMN_LOCID,locid);
			values.put(COLUMN_LOCTYPE, locTypeToDB(loctype));
			values.put(COLUMN_FAVORITED, false);
			// The replacement row omits date, so it is stored as NULL, and syncstatus returns to
			// new.
			db.insertWithOnConflict(TABLE_Favorites, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (SQLiteException e) {
			Log.e(LOGTAG,"Error: "+e);
		}
	}

	/** Get list of visited locations
	 * @return the Array of SearchResultItems the user has visited
	 */
	public SearchResultItem[] getVisitedLocations() {
		// Lists visited locations newest first; empty array when none, null if SQLite throws.
		SearchResultItem[] result;
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			ArrayList<SearchResultItem> items = new ArrayList<SearchResultItem>();
			String[] columns = new String[] {
				COLUMN_LOCID,
				COLUMN_LOCTYPE
			};
			Cursor c = db.query(TABLE_Visits, columns, "visited=1", null, null, null, COLUMN_DATE+" DESC" );
			if (c.moveToFirst()) {
				do {
					SearchResultItem loc = new SearchResultItem( c.getInt( 0 ), locationTypeFromDB(c.getInt(1)) );
					items.add( loc );
				} while (c.moveToNext());
			}
			c.close();
			result = items.toArray( new SearchResultItem[items.size()] );
		} catch (SQLiteException e) {
			Log.e(LOGTAG,"Error: "+e);
			result = null;
		}
		return result;
	}

	/**
	 * Returns true when the location has a row marked visited; the unique index allows at most
	 * one.
	 */
	public boolean hasVisited(int locid, LocationType loctype) {
		boolean result;
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			result = false;
			
			String sql = "";
			sql += "SELECT COUNT(*) FROM "+TABLE_Visits;
			sql += " WHERE "+COLUMN_LOCID+"=? AND "+COLUMN_LOCTYPE+"=?";
			// The quoted '1' still matches the stored integer 1 because the BOOLEAN column has
			// numeric affinity.
			sql += " AND "+COLUMN_VISITED+"='1'";
			String[] where = new String[] {
				String.valueOf(locid),
				String.valueOf(locTypeToDB(loctype))
			};
			Cursor c = db.rawQuery(sql,where);
			if (c.moveToFirst()) {
				int val = c.getInt(0);
				result = (val > 0);
			}
			c.close();
		} catch (SQLiteException e) {
			Log.e(LOGTAG,"Error: "+e);
			result = false;
		}
		return result;
	}

	/**
	 * A REPLACE with no date column gives the row the current time from the table default and
	 * resets syncstatus to new.
	 */
	public void setVisited(boolean visited, int locid, LocationType loctype) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			
			ContentValues values = new ContentValues();
			values.put(COLUMN_LOCID,locid);
			values.put(COLUMN_LOCTYPE,locTypeToDB(loctype));
			values.put(COLUMN_VISITED, visited);
			db.insertWithOnConflict(TABLE_Visits, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (SQLiteException e) {
			Log.e(LOGTAG,"Error: "+e);
		}
	}
	
	/** Get list of reviewed locations
	 * @return the Array of SearchResultItems the user has reviewed
	 */
	public SearchResultItem[] getReviewedLocations() {
		// Lists locations with a non-empty review, newest first; empty array when none, null if
		// SQLite throws.
		SearchResultItem[] result;
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			ArrayList<SearchResultItem> items = new ArrayList<SearchResultItem>();
			String[] columns = new String[] {
				COLUMN_LOCID,
				COLUMN_LOCTYPE
			};
			// Excludes both NULL and empty reviews, whereas hasReview counts an empty string as a
			// review.
			String where = COLUMN_REVIEW+" IS NOT NULL AND "+COLUMN_REVIEW+" != ''";
			Cursor c = db.query(TABLE_Comments, columns, where, null, null, null, COLUMN_DATE+" DESC" );
			if (c.moveToFirst()) {
				do {
					SearchResultItem loc = new SearchResultItem( c.getInt( 0 ), locationTypeFromDB(c.getInt(1)) );
					items.add( loc );
				} while (c.moveToNext());
			}
			c.close();
			result = items.toArray( new SearchResultItem[items.size()] );
		} catch (SQLiteException e) {
			Log.e(LOGTAG,"Error: "+e);
			result = null;
		}
		return result;		
	}
	
	/** Get the review for a location
	 * @return Review text or null if no review set
	 */
	public String getReview(int locid, LocationType loctype) {
		String result;
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			result = null;
			String[] columns = new String[] {
					COLUMN_REVIEW
				};
			String where = COLUMN_LOCID+"=? AND "+COLUMN_LOCTYPE+"=? AND "+COLUMN_REVIEW+" IS NOT NULL";
			String[] whereArgs = new String[] {
				String.valueOf(locid),
				String.valueOf(locTypeToDB(loctype))
			};
			// The unique index allows at most one row, so in practice the loop reads a single
			// review.
			Cursor c = db.query(TABLE_Comments, columns, where, whereArgs, null, null, "DATE ASC" );
			if (c.moveToFirst()) {
				do {
					// The first row is added with no delimiter and each later row is prefixed by a
					// carriage return.
					String delim = "";
					if (result == null) {
						result = "";
					} else {
						delim = "\r";
					}
					result +=delim+c.getString(0);
				} while (c.moveToNext());
			}
			c.close();
		} catch (SQLiteException e) {
			result = null;
			Log.e(LOGTAG,"Error: "+e);
		}
		return result;		
	}

	/** Test whether a location has a review
	 * @return true if a review is set
	 */
	public boolean hasReview(int locid, LocationType loctype) {
		boolean result;
		try {
			result = false;
			SQLiteDatabase db = this.getReadableDatabase();
			// An empty-string review passes this test, so hasReview can be true while
			// getReviewedLocations leaves the location out.
			String where = COLUMN_LOCID+"=? AND "+COLUMN_LOCTYPE+"=? AND "+COLUMN_REVIEW+" IS NOT NULL";
			String[] whereArgs = new String[] {
				String.valueOf(locid),
				String.valueOf(locTypeToDB(loctype))
			};
			String sql = "SELECT COUNT(*) FROM "+TABLE_Comments+" WHERE "+where;
			Cursor c = db.rawQuery(sql,whereArgs );
			if (c.moveToFirst()) {
				result = (c.getInt(0) > 0)?true:false;
			}
			c.close();
		} catch (SQLiteException e) {
			result = false;
			Log.e(LOGTAG,"Error: "+e);
		}
		return result;		
	}
	
	/** Add a review
	 * 
	 */
	public void setReview(int locid, LocationType loctype, String comment) {
		// Replaces the location's review row; the date defaults to now and syncstatus to new, and
		// a null comment stores NULL, which getReview then reports as no review.
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			
			ContentValues values = new ContentValues();
			values.put(COLUMN_LOCID,locid);
			values.put(COLUMN_LOCTYPE,locTypeToDB(loctype));
			values.put(COLUMN_REVIEW, comment);
			db.insertWithOnConflict(TABLE_Comments, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (SQLiteException e) {
			Log.e(LOGTAG,"Error: "+e);
		}
	}

	/**
	 * Returns every stored search, newest timestamp first; unlike the location methods, SQLite
	 * errors are not caught here.
	 */
	public ArrayList<RecentSearch> getRecents() {
		SQLiteDatabase db = getReadableDatabase();
		ArrayList<RecentSearch> result = new ArrayList<RecentSearch>();
	
		String sql;
		sql = "";
		sql += "SELECT ";
		sql += COLUMN_SEARCHID+",";
		sql += COLUMN_NAME+",";
		sql += COLUMN_LATITUDE+",";
		sql += COLUMN_LONGITUDE+",";
		sql += COLUMN_SEARCHTYPE+",";
		sql += COLUMN_SEARCHCATEGORY;
		sql += " FROM searches";
		sql += " ORDER BY "+COLUMN_TIMESTAMP+" DESC";

		Cursor c = db.rawQuery(sql, null);
		if (c.moveToFirst()) {
			do {
				// Only name, position and type go into each RecentSearch; the id and category
				// columns are read but not used.
				String name = c.getString(1);
				double lat = c.getDouble(2);
				double lon = c.getDouble(3);
				int searchType = c.getInt(4);
				RecentSearch search = new RecentSearch(lat,lon,name,searchType);
				result.add(search);
				
			} while (c.moveToNext());
		}
		c.close();
		return result;
	}

	/**
	 * Inserts a search and then trims the table to the newest max_recents rows; SQLite errors
	 * reach the caller.
	 */
	public void addSearch(RecentSearch recent) {
		SQLiteDatabase db = this.getWritableDatabase();

		String sql;
		
		sql = "";
		sql += "INSERT INTO searches";
		sql += " (";
		sql += COLUMN_NAME+",";
		sql += COLUMN_LATITUDE+",";
		sql += COLUMN_LONGITUDE+",";
		sql += COLUMN_SEARCHTYPE+",";
		sql += COLUMN_SEARCHCATEGORY;
		sql += ") VALUES (?,?,?,?,?)";
		Object[] params = {
			recent.mText,
			recent.mLat,
			recent.mLon,
			(long) recent.mType,
			1L
		};
		db.execSQL(sql,params);

		// Trim back to the maximum number of recent searches
		sql = "";
		// Keeps only the ids returned by the newest-first subquery, so with max_recents 10 an
		// eleventh row deletes the oldest.
		sql += "DELETE FROM searches WHERE "+COLUMN_SEARCHID;
		sql += " NOT IN (";
		sql += " SELECT "+COLUMN_SEARCHID+" FROM searches";
		sql += " ORDER BY "+COLUMN_TIMESTAMP+" DESC LIMIT "+mContext.getResources().getInteger(R.integer.max_recents);
		sql += ")";
		db.execSQL(sql);		
	}

	/** Clear the search history */
	public void clearSearchHistory() {
		// Deletes every search row with no condition.
		SQLiteDatabase db = this.getWritableDatabase();
		String sql = "";
		sql += "DELETE FROM searches";
		db.execSQL(sql);
	}

	/**
	 * Updates with no WHERE clause, which rewrites the single status row created by
	 * createStatusTable with the new id and the current Unix seconds.
	 */
	public void setSyncID(int syncid) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_SYNCID,syncid);
		values.put(COLUMN_DATE,System.currentTimeMillis()/1000);
		getWritableDatabase().update(TABLE_Status, values, null, null);
	}
	
	/**
	 * Reads the single status row; 0 is returned when the table has no row, and is also the id
	 * stored at creation.
	 */
	public int getSyncID() {
		int result = 0;
		SQLiteDatabase db = this.getReadableDatabase();
		String[] columns = new String[] {
			COLUMN_SYNCID
		};
		Cursor cur = db.query(TABLE_Status, columns, null, null, null, null, null);
		if (cur.moveToFirst()) {
			result = cur.getInt(0);
		}
		cur.close();
		return result;
	}
	
	/**
	 * Returns null until a sync time has been stored, since the initial date is NULL; 0 is also
	 * treated as never synced.
	 */
	public Date getLastSyncDate() {
		Date result = null;
		SQLiteDatabase db = this.getReadableDatabase();
		String[] columns = new String[] {
				COLUMN_DATE
		};
		Cursor cur = db.query(TABLE_Status,columns,null,null,null,null,null);
		if (cur.moveToFirst() && !cur.isNull(0)) {
			long seconds = cur.getLong(0);
			if (seconds != 0) {
				// Stored seconds are scaled to the milliseconds Date expects, so 1000 becomes
				// 1000000.
				result = new Date(seconds*1000);
			}
		}
		cur.close();
		return result;
	}
	
	/**
	 * Counts rows that are new or syncing, meaning anything not yet confirmed synced.
	 */
	private boolean hasPendingInTable(SQLiteDatabase db, String table) {
		boolean result = false;
		String sql = "SELECT COUNT(*) FROM "+table+" WHERE syncstatus!=?";
		String[] where = new String[] {
			String.valueOf(SYNC_SYNCED)
		};
		Cursor c = db.rawQuery(sql,where );
		if (c.moveToFirst()) {
			result = (c.getInt(0) > 0)?true:false;
		}
		c.close();
		return result;
	}
	
	public boolean hasPending() {
		SQLiteDatabase db = getReadableDatabase();

		// Stops at the first table that reports pending rows.
		return hasPendingInTable(db,TABLE_Favorites) || hasPendingInTable(db,TABLE_Visits) || hasPendingInTable(db,TABLE_Comments);
	}
	
	/**
	 * Moves only rows currently in oldStatus, so rows in other states are untouched.
	 */
	private void updateSyncStatus(String table, int oldStatus, int newStatus) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(COLUMN_SYNCSTATUS,newStatus);
		String whereClause = COLUMN_SYNCSTATUS+"=?";
		String[] where = new String[] {
			String.valueOf(oldStatus)
		};
		db.update(table, values, whereClause, where);
	}
	
	/**
	 * Must run before the prepare methods, which read only syncing rows; rows changed after this
	 * point are reset to new by their REPLACE and stay out of this sync.
	 */
	void initSync() {
		updateSyncStatus(TABLE_Favorites,SYNC_NEW,SYNC_SYNCING);
		updateSyncStatus(TABLE_Visits,SYNC_NEW,SYNC_SYNCING);
		updateSyncStatus(TABLE_Comments,SYNC_NEW,SYNC_SYNCING);
	}
	
	/**
	 * On success the syncing rows become synced; on failure they return to new and are sent again
	 * next time.
	 */
	void endSync(boolean success) {
		int newStatus = (success)?SYNC_SYNCED:SYNC_NEW;
		updateSyncStatus(TABLE_Favorites,SYNC_SYNCING,newStatus);
		updateSyncStatus(TABLE_Visits,SYNC_SYNCING,newStatus);
		updateSyncStatus(TABLE_Comments,SYNC_SYNCING,newStatus);
	}
	
	/**
	 * Deletes synced rows from all three tables, so those locations then drop out of the
	 * favourites, visits and reviews lists.
	 */
	void clearSyncedItems() {
		SQLiteDatabase db = this.getWritableDatabase();
		String[] tables = {
			TABLE_Favorites,
			TABLE_Visits,
			TABLE_Comments
		};
		String whereClause = COLUMN_SYNCSTATUS+"=?";
		String[] where = new String[] {
			String.valueOf(SYNC_SYNCED)
		};
		for (String table: tables) {
			db.delete(table, whereClause, where);
		}
	}
	
	/**
	 * Converts the stored type to the JSON name; values other than 1 or 2 become unknown.
	 */
	private String loctypeToJson(int loctype) {
		String result;
		switch(loctype) {
		case LOCTYPE_PUB:
			result = "pub";
			break;
		case LOCTYPE_BREWERY:
			result = "brewery";
			break;
		default:
			result = "unknown";
		}
		return result;
	}
	
	/**
	 * Unknown names are logged and mapped to a pub.
	 */
	private int jsonToLocType(String loctype) {
		int result = LOCTYPE_PUB;
		if (loctype.equals("pub")) {
			result = LOCTYPE_PUB;
		} else if (loctype.equals("brewery")) {
			result = LOCTYPE_BREWERY;
		} else {
			Log.e(LOGTAG,"Unknown JSON loctype: "+loctype);
		}
		return result;
	}
	/**
	 * Builds one JSON object per favourites row marked syncing, including those with favorited 0
	 * so removals are sent.
	 */
	JSONArray prepareFavouritesToSync() throws JSONException {
		JSONArray result = new JSONArray();

		SQLiteDatabase db = this.getReadableDatabase();
		String[] columns = new String[] {
			COLUMN_LOCID,
			COLUMN_LOCTYPE,
			COLUMN_FAVORITED,
			COLUMN_DATE
		};
		String where = COLUMN_SYNCSTATUS+"=?";
		String[] whereArgs = new String[] {
			String.valueOf(SYNC_SYNCING)
		};
		Cursor c = db.query(TABLE_Favorites,columns , where, whereArgs, null, null, null);
		if (c.moveToFirst()) {
			do {
				JSONObject item = new JSONObject();
				item.put("locid", c.getInt(0));
				item.put("loctype",loctypeToJson(c.getInt(1)));
				item.put("favourited", c.getInt(2));
				// A NULL date reads back as 0 here.
				item.put("date",c.getLong(3));
				result.put(item);
			} while (c.moveToNext());
		}
		c.close();
		return result;
	}

	/**
	 * Same as the favourites export, but reads the visits table and its visited flag.
	 */
	JSONArray prepareVisitsToSync() throws JSONException {
		JSONArray result = new JSONArray();

		SQLiteDatabase db = this.getReadableDatabase();
		String[] columns = new String[] {
			COLUMN_LOCID,
			COLUMN_LOCTYPE,
			COLUMN_VISITED,
			COLUMN_DATE
		};
		String where = COLUMN_SYNCSTATUS+"=?";
		String[] whereArgs = new String[] {
			String.valueOf(SYNC_SYNCING)
		};
		Cursor c = db.query(TABLE_Visits,columns , where, whereArgs, null, null, null);
		if (c.moveToFirst()) {
			do {
				JSONObject item = new JSONObject();
				item.put("locid", c.getInt(0));
				item.put("loctype",loctypeToJson(c.getInt(1)));
				item.put("visited", c.getInt(2));
				item.put("date",c.getLong(3));
				result.put(item);
			} while (c.moveToNext());
		}
		c.close();
		return result;
	}

	/**
	 * Same as the favourites export, but sends each syncing review's text.
	 */
	JSONArray prepareReviewsToSync() throws JSONException {
		JSONArray result = new JSONArray();

		SQLiteDatabase db = this.getReadableDatabase();
		String[] columns = new String[] {
			COLUMN_LOCID,
			COLUMN_LOCTYPE,
			COLUMN_REVIEW,
			COLUMN_DATE
		};
		String where = COLUMN_SYNCSTATUS+"=?";
		String[] whereArgs = new String[] {
			String.valueOf(SYNC_SYNCING)
		};
		Cursor c = db.query(TABLE_Comments,columns , where, whereArgs, null, null, null);
		if (c.moveToFirst()) {
			do {
				JSONObject item = new JSONObject();
				item.put("locid", c.getInt(0));
				item.put("loctype",loctypeToJson(c.getInt(1)));
				item.put("comment", c.getString(2));
				item.put("date",c.getLong(3));
				result.put(item);
			} while (c.moveToNext());
		}
		c.close();
		return result;
	}
	
	/**
	 * Applies the server's favourites list, then deletes the syncing removals that were just sent.
	 */
	void updateFavouritesFromSync(JSONArray jsonArray) throws JSONException {
		SQLiteDatabase db = this.getWritableDatabase();
		int n = jsonArray.length();
		for (int i=0; i<n; i++) {
			JSONObject item = jsonArray.getJSONObject(i);
			int locid = item.getInt("locid");
			int loctype = jsonToLocType(item.getString("loctype"));
			boolean isFavourite = true;
			if ( item.has("favourited") ) {
				// A missing favourited key counts as favourited; any non-zero value is true.
				isFavourite = (item.getInt("favourited")==0)?false:true;
			}
			// Stays null when the item has no date, so the row's date is stored as NULL.
			Long date = null;
			if ( item.has("date") ) {
				date = item.getLong("date");
			}
			if ( isFavourite ) {
				ContentValues values = new ContentValues();
				values.put(COLUMN_LOCID, locid);
				values.put(COLUMN_LOCTYPE, loctype);
				values.put(COLUMN_DATE, date);
				values.put(COLUMN_FAVORITED, 1);
				values.put(COLUMN_SYNCSTATUS, SYNC_SYNCED);
				// Overwrites any local row for the location and marks it synced, so endSync and
				// hasPending leave it alone.
				db.insertWithOnConflict(TABLE_Favorites, null, values, SQLiteDatabase.CONFLICT_REPLACE);
			} else {
				String whereClause = COLUMN_LOCID+"=? AND "+COLUMN_LOCTYPE+"=?";
				String[] where = new String[] {
					String.valueOf(locid),
					String.valueOf(loctype)
				};
				// A location the server marks as not favourited is deleted locally outright.
				db.delete(TABLE_Favorites, whereClause, where);
			}
		}
		// Remove any items that have been remotely deleted
		String whereDelete = COLUMN_SYNCSTATUS+"=? AND "+COLUMN_FAVORITED+"=0";
		String[] whereDeletedArgs = new String[] {
			String.valueOf(SYNC_SYNCING)
		};
		db.delete(TABLE_Favorites, whereDelete, whereDeletedArgs);
	}
	

	/**
	 * Applies the server's visits list the same way as favourites, keyed on the visited flag.
	 */
	void updateVisitsFromSync(JSONArray jsonArray) throws JSONException {
		SQLiteDatabase db = this.getWritableDatabase();
		int n = jsonArray.length();
		for (int i=0; i<n; i++) {
			JSONObject item = jsonArray.getJSONObject(i);
			int locid = item.getInt("locid");
			int loctype = jsonToLocType(item.getString("loctype"));
			boolean hasVisited = true;
			if ( item.has("visited") ) {
				hasVisited = (item.getInt("visited")==0)?false:true;
			}
			Long date = null;
			if ( item.has("date") ) {
				date = item.getLong("date");
			}
			
			if ( hasVisited ) {
				ContentValues values = new ContentValues();
				values.put(COLUMN_LOCID, locid);
				values.put(COLUMN_LOCTYPE, loctype);
				// An explicit NULL here overrides the table's current-time default.
				values.put(COLUMN_DATE, date);
				values.put(COLUMN_VISITED, 1);
				values.put(COLUMN_SYNCSTATUS, SYNC_SYNCED);
				db.insertWithOnConflict(TABLE_Visits, null, values, SQLiteDatabase.CONFLICT_REPLACE);
			} else {
				String whereClause = COLUMN_LOCID+"=? AND "+COLUMN_LOCTYPE+"=?";
				String[] where = new String[] {
					String.valueOf(locid),
					String.valueOf(loctype)
				};
				db.delete(TABLE_Visits, whereClause, where);
			}
		}
		// Remove any items that have been remotely deleted
		String whereDelete = COLUMN_SYNCSTATUS+"=? AND "+COLUMN_VISITED+"=0";
		String[] whereDeletedArgs = new String[] {
			String.valueOf(SYNC_SYNCING)
		};
		db.delete(TABLE_Visits, whereDelete, whereDeletedArgs);
	}
	
	/**
	 * Applies the server's reviews; a missing or empty comment deletes the local review.
	 */
	void updateReviewsFromSync(JSONArray jsonArray) throws JSONException {
		SQLiteDatabase db = this.getWritableDatabase();
		int n = jsonArray.length();
		for (int i=0; i<n; i++) {
			JSONObject item = jsonArray.getJSONObject(i);
			int locid = item.getInt("locid");
			int loctype = jsonToLocType(item.getString("loctype"));
			String comment = null;
			if ( item.has("comment")) {
				comment = item.getString("comment");
			}
			Long date = null;
			if ( item.has("date") ) {
				date = item.getLong("date");
			}
			// Only a non-empty comment is stored, marked synced.
			if ( comment != null && comment.length() != 0 ) {
				ContentValues values = new ContentValues();
				values.put(COLUMN_LOCID, locid);
				values.put(COLUMN_LOCTYPE, loctype);
				values.put(COLUMN_DATE, date);
				values.put(COLUMN_REVIEW, comment);
				values.put(COLUMN_SYNCSTATUS, SYNC_SYNCED);
				db.insertWithOnConflict(TABLE_Comments, null, values, SQLiteDatabase.CONFLICT_REPLACE);
			} else {
				String whereClause = COLUMN_LOCID+"=? AND "+COLUMN_LOCTYPE+"=?";
				String[] where = new String[] {
					String.valueOf(locid),
					String.valueOf(loctype)
				};
				db.delete(TABLE_Comments, whereClause, where);
			}
		}
		
		// Remove any items that have been remotely deleted
		String whereDelete = COLUMN_SYNCSTATUS+"=? AND ("+COLUMN_REVIEW+"='' OR "+COLUMN_REVIEW+" IS NULL)";
		String[] whereDeletedArgs = new String[] {
			String.valueOf(SYNC_SYNCING)
		};
		db.delete(TABLE_Comments, whereDelete, whereDeletedArgs);
	}
	
}
