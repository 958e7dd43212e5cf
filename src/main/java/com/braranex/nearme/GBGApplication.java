package com.braranex.nearme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

import uk.braranex.gbg.locations.Brewery;
import uk.braranex.gbg.locations.DistanceUnits;
import uk.braranex.gbg.locations.EstablishmentLoc;
import uk.braranex.gbg.locations.LocatableItem;
import uk.braranex.gbg.locations.LocationFacilityDefines;
import uk.braranex.gbg.locations.LocationType;
import uk.braranex.gbg.locations.NewEstablishment;
import uk.braranex.gbg.locations.SearchResultItem;
import uk.braranex.gbg.locations.SearchType;
import uk.braranex.gbg.myguide.MyGuideDatabase;
import uk.braranex.gbg.myguide.MyGuideStore;
import uk.braranex.gbg.network.ServerInterface;
import uk.braranex.gbg.requests.AccountRegisterThread;
import uk.braranex.gbg.requests.ChangePasswordThread;
import uk.braranex.gbg.requests.EditDetailsThread;
import uk.braranex.gbg.requests.NetworkLogin;
import uk.braranex.gbg.requests.Purchase12MonthsServerThread;
import uk.braranex.gbg.requests.ResendConfirmationEmailThread;
import uk.braranex.gbg.requests.SubmitCodeThread;
import uk.braranex.gbg.servicenews.ServiceNewsController;
import uk.braranex.gbg.util.MD5;

/**
 * Application object shared by every activity. It owns the active data set and its database, the
 * user's saved guide data and account, location and compass updates, and the busy dialog used by
 * background account requests.
 */
public class GBGApplication extends Application implements LocationListener, NetworkLogin.Delegate
{
	/**
	 * Hold this lock while reading or writing the account file, the save-data upgrade files or the
	 * recent searches. These can be touched from the UI thread and from request threads at the
	 * same time.
	 */
	public static final Object sDataLock = new Object();
	private static Context sContext;
	/**
	 * A cached reference to the LocationManager to avoid having to re-set it up every time.
	 */
	private LocationManager m_LocationManager;


	private static final String sPreferenceKey = "PREFERENCE";

	private static final String LOGTAG = "GBGApplication";
	private static final String CURRENT_FILENAME = "curr";
	/**
	 * updateSavedData runs one upgrade step for each version below this number and then stores
	 * this number. Raising it needs a matching case in that switch. Without one, the loop just
	 * steps past the new version and nothing is converted.
	 */
	private static final int CURRENT_SAVEDATA_FORMAT = 8;

	/**
	 * Cached values from the accelerometer.
	 */
	private float[] m_Gravs;
	/**
	 * Cached values from the magnetometer.
	 */
	private float[] m_Mags;
	private static BackupManager sBackupManager;


	private AccSensorListener m_AccSensorListener;
	private Sensor m_AccSensor;
	private MagSensorListener m_MagSensorListener;
	private Sensor m_MagSensor;

	/**
	 * The most recent device location.
	 */
	private Location m_GBG_Location = null;
	/**
	 * The listener to notify of new location updates.
	 */
	private GBGLocationListener m_LocListener = null;

	/**
	 * A selector for drawing camraicons.
	 */
	private GBGImageStrip m_CamraIcons;

	/**
	 * The busy dialog currently shown, if any.
	 */
	private ProgressDialog m_ProgressDialog = null;
	/**
	 * The current established target bitmap. Loaded in getTargetBitmap.
	 */
	private Bitmap m_TargetBitmap = null;

	private boolean m_GPSRequired = false;
	/**
	 * Flag set to indicate that the last search attempt timed out.
	 */
	private boolean m_DidTimeout = false;
	/**
	 * Number of resumed users of location services.
	 */
	private int m_GPSCount = 0;
	private ServerInterface m_ServerInterface = null;
	/**
	 * The database posessing the offline content for GBG
	 */
	private DataBaseHelper m_Database = null;
	private MyGuideStore m_MyGuide = null;
	private AccountInformation m_AccountInfo = null;
	private ServiceNewsController m_ServiceNewsController = null;

	/**
	 * Distance units to use when showing results.
	 */
	private DistanceUnits m_DistanceUnits = DistanceUnits.MILES;

	private EditionManager m_EditionManager;
	private DataSet m_ActiveDataSet;

	private final Handler m_ResultsHandler = new Handler();

	private static final String FILENAME_BREWERY_LOCS = "brewlocs";
	private static final String FILENAME_EST_LOCS = "estlocs";
	/**
	 * Comments file for data version 0
	 */
	private static final String FILENAME_COMMENTS_0 = "comments";
	/**
	 * Comments file for data version 1
	 */
	private static final String FILENAME_COMMENTS_1 = "comments1";
	/**
	 * Comments file for data version 2
	 */
	private static final String FILENAME_COMMENTS_2 = "comments2";

	private static final String FILENAME_COMMENTS_3 = "comments3";
	/**
	 * Current comments file. upgradeFromVersion4 writes it, remapCommentIDs rewrites it, and
	 * upgradeFromVersion7 imports it into the MyGuide store and then deletes it.
	 */
	private static final String FILENAME_COMMENTS = "comments4";

	/**
	 * Visits file for data version 0
	 */
	private static final String FILENAME_VISITS_0 = "visits";
	/**
	 * Visits file for data version 1
	 */
	private static final String FILENAME_VISITS_1 = "visits1";
	/**
	 * Visits file for data version 2
	 */
	private static final String FILENAME_VISITS_2 = "visits2";

	private static final String FILENAME_VISITS_3 = "visits3";
	private static final String FILENAME_VISITS = "visits4";
	/**
	 * Favourites file for data version 0
	 */
	private static final String FILENAME_FAVOURITES_0 = "favourites";
	/**
	 * Favourites file for data version 1
	 */
	private static final String FILENAME_FAVOURITES_1 = "favourites1";
	/**
	 * Favourites file for data version 2
	 */
	private static final String FILENAME_FAVOURITES_2 = "favourites2";

	private static final String FILENAME_FAVOURITES_3 = "favourites3";
	private static final String FILENAME_FAVOURITES = "favourites4";
	private static final String FILENAME_ACCOUNT_2013_1 = "account";
	private static final String FILENAME_ACCOUNT_2013_2 = "account2";
	private static final String FILENAME_ACCOUNT_JSON = "account3";
	private static final String FILENAME_RECENTS = "recents";
	private static final String FILENAME_SETTINGS = "settings";

	private static final String PREFKEY_FIRSTRUN = "firstrun";
	/**
	 * Legacy file holding the install time.
	 */
	private static final String INSTALL_TIME_FILENAME = "insttime";

	/**
	 * Save-data format already applied. A value of 0, the default, makes preload read the legacy
	 * settings file and makes updateSavedData treat the install as legacy or fresh.
	 */
	private static final String PREFKEY_DATAFORMAT = "dataformat";
	/**
	 * Preferences key holding the distance unit to use to format results.
	 */
	private static final String PREFKEY_DISTANCEUNITS = "distanceUnits";
	/**
	 * Holds the edition year of the active data set, as passed to editionForYear. It does not hold
	 * an index.
	 */
	private static final String PREFKEY_ACTIVEEDITION = "activeEdition";

	private static final String PREFKEY_INSTALLDATE = "installDate";
	/**
	 * Provider name given to locations the app builds itself. onLocationChanged never caches a fix
	 * from this provider but still forwards it to the listener.
	 */
	private static final String LOCATION_PROVIDER_APP = "appset";

	private boolean m_GPSInitialized;


	private static final long SECONDS_IN_DAY = 86400;
	/**
	 * 365.25 days: 31,557,600 / 86,400 = 365.25.
	 */
	private static final long SECONDS_IN_YEAR = 31557600L;


	public Sensor getAccelerometer()
	{
		if (m_AccSensor == null)
			m_AccSensor = getSensorManager().getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		return m_AccSensor;
	}

	public Sensor getMagSensor()
	{
		if (m_MagSensor == null)
			m_MagSensor = getSensorManager().getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

		return m_MagSensor;
	}

	/**
	 * Each pause must pair with an earlier resumeGPS. Updates stop only when the count of resumed
	 * users returns to zero and location is still wanted.
	 */
	public void pauseGPS()
	{
		m_GPSCount--;
		System.out.println("gps: " + m_GPSCount);
		if (m_GPSRequired && m_GPSCount == 0)
		{
			disableGPS();
		}
	}

	/**
	 * Turns updates back on only if startGPS has been called since the last stopGPS. The count is
	 * raised even when location is not wanted, so later pauses stay balanced.
	 */
	public void resumeGPS()
	{
		if (m_GPSRequired)
		{
			enableGPS();
		}
		m_GPSCount++;
		System.out.println("gps: " + m_GPSCount);
	}

	/**
	 * Marks location as wanted. From then on, pause and resume turn the providers and sensors off
	 * and on.
	 */
	public void startGPS()
	{
		m_GPSRequired = true;
		enableGPS();
	}

	/**
	 * Clears the wanted flag, so later resumeGPS calls leave the providers and sensors off.
	 */
	public void stopGPS()
	{
		if (m_GPSRequired)
		{
			m_GPSRequired = false;
			disableGPS();
		}
	}

	/**
	 * Does nothing if already running, so repeated calls never register a listener twice. It seeds
	 * the cached fix from the last known GPS location, or from the network one if there is no GPS
	 * fix. Then it starts the compass sensors and both location providers.
	 */
	private void enableGPS()
	{
		if (!m_GPSInitialized)
		{
			Location tLoc = getLocationManager().getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (tLoc == null)
				tLoc = getLocationManager().getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

			if (tLoc != null)
			{
				// 100 minute expiry
				long currentTime = System.currentTimeMillis();
				long tLocTime = tLoc.getTime();
				// 100 minutes is 100 * 60 * 1000 = 6,000,000 ms. An older last known fix is not
				// used, so the first search waits for a fresh one.
				long expiryTime = 100 * 60 * 1000;
				long difference = currentTime - tLocTime;
				if (difference < expiryTime)
				{
					m_GBG_Location = tLoc;
				}
			}			
			
			if (m_MagSensorListener == null)
			{
				m_MagSensorListener = new MagSensorListener();
				// Both compass listeners are kept in fields so disableGPS can unregister exactly
				// these instances.
				getSensorManager().registerListener(m_MagSensorListener, getMagSensor(), SensorManager.SENSOR_DELAY_UI);
			}
			
			if (m_AccSensorListener == null)
			{
				m_AccSensorListener = new AccSensorListener();
				getSensorManager().registerListener(m_AccSensorListener, getAccelerometer(), SensorManager.SENSOR_DELAY_UI);
			}
			
			if (getGPSLocationAvailable())
				getLocationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
			if (getNetworkLocationAvailable())			
				getLocationManager().requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
			m_GPSInitialized = true;
		}
	}

	/**
	 * Reverses enableGPS. Clearing the listener fields lets the next enableGPS register new ones.
	 */
	private void disableGPS()
	{
		if (m_GPSInitialized)
		{
			m_GPSInitialized = false;					
			getLocationManager().removeUpdates(this);
			getSensorManager().unregisterListener(m_MagSensorListener);
			getSensorManager().unregisterListener(m_AccSensorListener);
			m_MagSensorListener = null;
			m_AccSensorListener = null;
		}
	}


	/**
	 * Ends with a slash so a bare file name can be appended directly.
	 */
	private static String getAppDataDir()
	{
		return String.format("%s/", sContext.getFilesDir().getPath());
	}

	public static Context getAppContext()
	{
		return sContext;
	}

	/**
	 * Exit on the second request from the same activity within two seconds.
	 * 
	 * @param act
	 *            The activity requesting the exit.
	 */
	public void exitAppFromActivity(Activity act)
	{
		// A second request from the same activity within 2000 ms of the first finishes it and
		// stops location updates. A request from any other activity restarts the two-second window
		// for that activity.
		if (act == m_ExitActivity)
		{
			m_ExitTimer.cancel();
			stopGPS();
			act.finish();
		}
		else
		{
			if (m_ExitActivity == null)
				Toast.makeText(getBaseContext(), "Press again to exit", Toast.LENGTH_SHORT).show();
			m_ExitActivity = act;
			if (m_ExitTimer != null)
				m_ExitTimer.cancel();
			m_ExitTimer = new Timer();
			// The task runs on the Timer's own thread. It only clears the pending activity, so a
			// later press counts as a first press again.
			m_ExitTimer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					m_ExitActivity = null;
				}
			}, 2000);
		}
	}

	/**
	 * Show a timeout message if the last location search timed out.
	 * 
	 * @param from
	 *            The activity to show the message on.
	 */
	public void didTimeout(SearchActivity from)
	{
		// The flag is cleared once the message is shown, so each timeout is reported only once.
		if (m_DidTimeout)
		{
			m_DidTimeout = false;
			Toast.makeText(from, R.string.location_timeout, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The current timer to use to terminate the exit request. Only used when app exit implemented using double tap.
	 */
	private Timer m_ExitTimer = null;
	/**
	 * The last activity to have reuqested exit. Used to implement double tap to quit.
	 */
	private Activity m_ExitActivity = null;
	/**
	 * Set by upgradeFromVersion2. finishSplashScreen reads it to mark the first-run account screen
	 * as an upgrade.
	 */
	private boolean m_IsUpgrade2013 = false;

	/**
	 * Called by the first activity shown to ensure that the app has preloaded all of its assets.
	 */
	public void preload(Context context)
	{
		// Order matters here. The database is opened first, and every later step relies on it,
		// including the lazy getters that would otherwise call preload again. If it fails to open,
		// nothing else is set up, so the next use of getDatabaseHelper, getMyGuideStore,
		// getActiveDataSet or getEditionManager calls preload again.
		if (initDatabase(context))
		{

			getAccountDetails();


			m_EditionManager = new EditionManager(getDatabaseHelper(), m_AccountInfo);
			m_MyGuide = MyGuideStore.create(context, m_AccountInfo);
			DataSet ds = getEditionManager().getLatestEdition();

			SharedPreferences prefs = getSharedPreferences();
			// A value above 0 means settings are already kept in preferences. A value of 0 means
			// they may still be in the legacy settings file.
			int dataVersion = prefs.getInt(PREFKEY_DATAFORMAT, 0);

			if (dataVersion > 0)
			{
				// Distance units are stored by enum ordinal, so reordering DistanceUnits changes
				// what existing installs read back.
				m_DistanceUnits = DistanceUnits.values()[prefs.getInt(PREFKEY_DISTANCEUNITS, m_DistanceUnits.ordinal())];
				ds = getEditionManager().editionForYear(prefs.getInt(PREFKEY_ACTIVEEDITION, 0));
				if (ds == null)
					ds = getEditionManager().getLatestEdition();
				try
				{
					setData(ds);
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
				}
			}
			else
			{
				DistanceUnits du = DistanceUnits.MILES;
				try
				{
					// Legacy settings layout: a boolean (true means miles, false means km), then
					// the edition year as an int. Any read failure leaves miles and the latest
					// edition.
					FileInputStream fis = openFileInput(FILENAME_SETTINGS);
					ObjectInputStream ois = new ObjectInputStream(fis);
					if (ois.readBoolean())
					{
						du = DistanceUnits.MILES;
					}
					else
					{
						du = DistanceUnits.KM;
					}
					int dsi = ois.readInt();
					ds = getEditionManager().editionForYear(dsi);
					ois.close();
					fis.close();
				}
				catch (Exception e)
				{
					// ignore any errors - probably means the file doesn't exist.
				}
				// Deleted whether or not it was read, so this branch runs its migration only once.
				// setDistanceUnits below then records the units in preferences.
				new File(getFilesDir(), FILENAME_SETTINGS).delete();

				setDistanceUnits(du);
				if (ds == null)
					ds = getEditionManager().getLatestEdition();
				try
				{
					setData(ds);
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
				}
			}

			// Creates the server interface and icon strip up front so the first screen does not
			// pay for them.
			getServerInterface();
			getCamraIcons();

			// MyGuide gets loaded above

			getLocationManager();
			getSensorManager();
			getEstLocs();
			getBrewLocs();
			getBeerLocs();

			// Must run after the MyGuide store and active data set exist. The upgrade steps read
			// and write through the store, and remapping uses the database.
			updateSavedData();

			m_ServiceNewsController = new ServiceNewsController(context);
		}
	}

	public String getDataVersionName()
	{
		return getDatabaseHelper().dataVersionName();
	}

	/**
	 * Get preferences
	 * 
	 * @return
	 */
	public static SharedPreferences getSharedPreferences()
	{
		return sContext.getSharedPreferences(sPreferenceKey, Context.MODE_PRIVATE);
	}

	/**
	 * Load up the main activity. If necessary this will first load the user's account activity, for example for first
	 * time login.
	 * 
	 * @param splashActivity
	 */
	public void finishSplashScreen(SplashActivity splashActivity)
	{
		SharedPreferences prefs = getSharedPreferences();
		boolean firstrun = prefs.getBoolean(PREFKEY_FIRSTRUN, true);

		// Store the fact this isn't the first run
		if (firstrun)
		{
			// The local flag keeps its original value for the rest of this method. Only later runs
			// see false.
			prefs.edit().putBoolean(PREFKEY_FIRSTRUN, false).apply();
			dataChanged();
		}

		// never logged in? call on to do that...
		AccountInformation ad = getAccountDetails();

		// now really pass control to the application UI
		Intent i = new Intent(splashActivity, GBGAndroid.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The account screen is shown instead of the main screen only on the first run and only
		// when no email is stored.
		if (ad.email == null && firstrun)
		{
			// first run: show the account activity to encourage a user account creation.
			i = new Intent(splashActivity, AccountActivity.class);
			i.putExtra("firstRun", true);
			if (m_IsUpgrade2013)
				i.putExtra("upgrade", true);
		}

		// now force the recent searches to load so that it's immediately available.
		this.getRecents();

		// log in to the server in the background
		if (m_AccountInfo.hasAccount())
		{
			// Login runs on its own thread. The result comes back through logInSuccessful or
			// logInFailed.
			new NetworkLogin(this, m_AccountInfo.email, m_AccountInfo.password, this).start();
		}

		// return control to the main app, so it boots.
		splashActivity.startActivity(i);

		// ensure that the splash activity finishes so that the user can't get it back.
		splashActivity.finish();
	}


	/**
	 * Handle to the server interface, created on first use.
	 */
	public ServerInterface getServerInterface()
	{
		if (m_ServerInterface == null)
		{
			m_ServerInterface = new ServerInterface(this.getBaseContext());
		}
		return m_ServerInterface;
	}

	/**
	 * Files passed to the backup agent: the current-format guide files and the JSON account file.
	 */
	public static String[] getBackupFileList()
	{
		return new String[] { FILENAME_COMMENTS, FILENAME_FAVOURITES, FILENAME_VISITS, FILENAME_RECENTS, FILENAME_ACCOUNT_JSON };
	}

	public static String getMyGuideDBName()
	{
		return MyGuideDatabase.dbName();
	}

	public static String[] getSharedPreferenceKeys()
	{
		return new String[] { sPreferenceKey };
	}

	private long m_InstallTimeSeconds = -1;

	/**
	 * Brings saved guide data up to CURRENT_SAVEDATA_FORMAT. A legacy "curr" file, if present,
	 * supplies the starting version in place of the preference. Each step then moves the data up
	 * one version, in order.
	 */
	private void updateSavedData()
	{
		synchronized (sDataLock)
		{
			m_InstallTimeSeconds = getSharedPreferences().getLong(PREFKEY_INSTALLDATE, 0);

			int version = getSharedPreferences().getInt(PREFKEY_DATAFORMAT, 0);

			try
			{
				// Any failure other than a missing file is ignored, and the preference value is
				// kept as the starting version.
				FileInputStream fis = openFileInput(CURRENT_FILENAME);
				ObjectInputStream ois = new ObjectInputStream(fis);
				version = ois.readInt();
				ois.close();
				fis.close();
			}
			catch (FileNotFoundException e)
			{
				// no legacy save data and no stored format: this is a fresh install
				if (version == 0)
				{
					// No "curr" file and no stored format means a fresh install. The time is
					// recorded as now, the format is marked current, and the method returns
					// without running upgrades or remapping.
					saveInstallTime(System.currentTimeMillis() / 1000);
					getSharedPreferences().edit().putInt(PREFKEY_DATAFORMAT, CURRENT_SAVEDATA_FORMAT).apply();
					dataChanged();
					return;
				}
			}
			catch (Exception e2)
			{
			}
			// From version 3 the install time was in its own file. It is moved into preferences
			// and the file is deleted.
			if (version >= 3)
			{
				// move the install time from the legacy file into the preferences
				try
				{
					FileInputStream fis = openFileInput(INSTALL_TIME_FILENAME);
					ObjectInputStream ois = new ObjectInputStream(fis);
					saveInstallTime(ois.readLong());
					ois.close();
					fis.close();
					new File(getFilesDir(), INSTALL_TIME_FILENAME).delete();
				}
				catch (Exception ex)
				{
				}
			}
			if (m_InstallTimeSeconds <= 0)
			{
				File f = new File(getFilesDir(), CURRENT_FILENAME);
				// Falls back to the "curr" file's modification time. When the file is absent,
				// lastModified returns 0 and 0 is stored, so this branch runs again on the next
				// start.
				long timeInSeconds = f.lastModified() / 1000;
				saveInstallTime(timeInSeconds);
			}
			// Removed so the next start takes its version from the preference written below.
			new File(getFilesDir(), CURRENT_FILENAME).delete();
			// Each pass converts from version n to n + 1. Versions 5 and 6 have no case, so the
			// loop just steps past them. A starting version at or above the current format runs no
			// steps.
			for (; version < CURRENT_SAVEDATA_FORMAT; version++)
			{
				switch (version)
				{
				case 0:
					upgradeFromVersion0();
					break;

				case 1:
					upgradeFromVersion1();
					break;

				case 2:
					upgradeFromVersion2();
					break;

				case 3:
					upgradeFromVersion3();
					break;

				case 4:
					upgradeFromVersion4();
					break;

				// Must stay last: it imports the current-format files into the MyGuide store,
				// which later steps do not touch.
				case 7:
					upgradeFromVersion7();
					break;
				}
			}

			// Ids are remapped only when the database was replaced on this start. Ids with no
			// legacy mapping are left as they are.
			if (getDatabaseHelper().didUpdate)
			{
				remapGuideIDs();
			}

			// Stores the version the loop ended on. This is CURRENT_SAVEDATA_FORMAT unless the
			// starting version was already higher.
			getSharedPreferences().edit().putInt(PREFKEY_DATAFORMAT, version).apply();
		}
		dataChanged();
	}

	/**
	 * Moves visits, comments, favourites and recents out of flat files into the MyGuide store. The
	 * flat files are deleted afterwards, so this import happens only once.
	 */
	private void upgradeFromVersion7()
	{
		getMyGuideStore().importVisits(FILENAME_VISITS);
		getMyGuideStore().importComments(FILENAME_COMMENTS);
		getMyGuideStore().importFavourites(FILENAME_FAVOURITES);
		getMyGuideStore().importRecents(FILENAME_RECENTS);

		String[] legacyFiles = { FILENAME_COMMENTS, FILENAME_FAVOURITES, FILENAME_VISITS, FILENAME_RECENTS };
		for (String fileName : legacyFiles)
		{
			try
			{
				new File(getAppDataDir() + fileName).delete();
			}
			catch (Exception ignored)
			{
			}
		}
	}

	/**
	 * Merges the version 3 and version 2 files into the current files, converting every id through
	 * the database's legacy mapping. Visits and favourites that become equal after conversion are
	 * kept once, in first-seen order.
	 */
	private void upgradeFromVersion4()
	{
		ArrayList<Integer> nVisits = new ArrayList<Integer>();
		PubLocationComments nComments = new PubLocationComments();
		ArrayList<Integer> nFavourites = new ArrayList<Integer>();

		// upgrades from v3 to v4

		PubLocationComments cComments = getMyGuideStore().readComments(FILENAME_COMMENTS_3);
		// Version 3 files are merged first. Their comment text therefore comes first when both
		// versions hold a comment for the same place.
		if (cComments != null)
		{
			ArrayList<Integer> cCommentIds = convertAndroidIndexes_v3To4(cComments.getIds());
			for (int n = 0; n < cCommentIds.size(); n++)
			{
				if (!nComments.hasComment(cCommentIds.get(n)))
				{
					// add it
					nComments.addComment(cCommentIds.get(n), cComments.getComment(cComments.getIds().get(n)));
				}
				else
				{
					// join the existing comment and the old comment for the same id
					String oldComment = nComments.getComment(cCommentIds.get(n));
					String newComment = cComments.getComment(cComments.getIds().get(n));
					// Two comments for one id are joined with a blank line. For example, "A" and
					// "B" become "A\n\nB".
					nComments.addComment(cCommentIds.get(n), oldComment + "\n\n" + newComment);
				}
			}
		}

		ArrayList<Integer> cVisits = getMyGuideStore().readVisits(FILENAME_VISITS_3);
		if (cVisits != null)
		{
			cVisits = convertAndroidIndexes_v3To4(cVisits);
			for (int n = 0; n < cVisits.size(); n++)
			{
				if (!nVisits.contains(cVisits.get(n)))
				{
					nVisits.add(cVisits.get(n));
				}
			}
		}

		ArrayList<Integer> cFavs = getMyGuideStore().readFavourites(FILENAME_FAVOURITES_3);
		if (cFavs != null)
		{
			cFavs = convertAndroidIndexes_v3To4(cFavs);
			for (int n = 0; n < cFavs.size(); n++)
			{
				if (!nFavourites.contains(cFavs.get(n)))
				{
					nFavourites.add(cFavs.get(n));
				}
			}
		}

		// merge in the version 2 files as well

		PubLocationComments lComments = getMyGuideStore().readComments(FILENAME_COMMENTS_2);
		// Comments are looked up by their old id, so the unconverted id list is kept beside the
		// converted one.
		if (lComments != null)
		{

			ArrayList<Integer> lOldCommentIds = lComments.getIds();

			ArrayList<Integer> lCommentIds = convertAndroidIndexes_v3To4(lOldCommentIds);
			for (int n = 0; n < lCommentIds.size(); n++)
			{
				if (!nComments.hasComment(lCommentIds.get(n)))
				{
					// add it
					String newComment = lComments.getComment(lOldCommentIds.get(n));
					nComments.addComment(lCommentIds.get(n), newComment);
				}
				else
				{
					// join the existing comment and the old comment for the same id
					String oldComment = nComments.getComment(lCommentIds.get(n));
					String newComment = lComments.getComment(lOldCommentIds.get(n));
					nComments.addComment(lCommentIds.get(n), oldComment + "\n\n" + newComment);
				}
			}
		}

		ArrayList<Integer> lVisits = getMyGuideStore().readVisits(FILENAME_VISITS_2);
		if (lVisits != null)
		{
			lVisits = convertAndroidIndexes_v3To4(lVisits);
			for (int n = 0; n < lVisits.size(); n++)
			{
				if (!nVisits.contains(lVisits.get(n)))
				{
					nVisits.add(lVisits.get(n));
				}
			}
		}

		ArrayList<Integer> lFavs = getMyGuideStore().readFavourites(FILENAME_FAVOURITES_2);
		if (lFavs != null)
		{
			lFavs = convertAndroidIndexes_v3To4(lFavs);
			for (int n = 0; n < lFavs.size(); n++)
			{
				if (!nFavourites.contains(lFavs.get(n)))
				{
					nFavourites.add(lFavs.get(n));
				}
			}
		}

		// The current files are written before the legacy files are deleted, so a failure here
		// leaves the old data readable.
		getMyGuideStore().saveComments(FILENAME_COMMENTS, nComments);

		getMyGuideStore().saveVisits(FILENAME_VISITS, nVisits);

		getMyGuideStore().saveFavourites(FILENAME_FAVOURITES, nFavourites);

		// All legacy generations are removed here, including versions 0 and 1 that earlier steps
		// had already converted.
		String[] legacyFiles = { FILENAME_COMMENTS_0, FILENAME_COMMENTS_1, FILENAME_COMMENTS_2, FILENAME_COMMENTS_3, FILENAME_FAVOURITES_0, FILENAME_FAVOURITES_1,
				FILENAME_FAVOURITES_2, FILENAME_FAVOURITES_3, FILENAME_VISITS_0, FILENAME_VISITS_1, FILENAME_VISITS_2, FILENAME_VISITS_3 };
		for (String fileName : legacyFiles)
		{
			try
			{
				new File(getAppDataDir() + fileName).delete();
			}
			catch (Exception ignored)
			{
			}
		}

	}

	/**
	 * Rewrites the version 3 files in place with the same id conversion used for version 2. File
	 * names are unchanged, so upgradeFromVersion4 reads the result.
	 */
	private void upgradeFromVersion3()
	{
		// convert the version 3 files in place
		{
			{
				PubLocationComments comments = getMyGuideStore().readComments(FILENAME_COMMENTS_3);

				if (comments != null)
				{
					comments.setIds(convertAndroidIndexes_v2To3(comments.getIds()));
					getMyGuideStore().saveComments(FILENAME_COMMENTS_3, comments);
				}
			}

			{
				ArrayList<Integer> visits = getMyGuideStore().readVisits(FILENAME_VISITS_3);
				if (visits != null)
				{
					ArrayList<Integer> newVisits = convertAndroidIndexes_v2To3(visits);
					getMyGuideStore().saveVisits(FILENAME_VISITS_3, newVisits);
				}
			}
			{
				ArrayList<Integer> favs = getMyGuideStore().readFavourites(FILENAME_FAVOURITES_3);
				if (favs != null)
				{
					ArrayList<Integer> newFavs = convertAndroidIndexes_v2To3(favs);
					getMyGuideStore().saveFavourites(FILENAME_FAVOURITES_3, newFavs);
				}
			}
		}
	}

	/**
	 * Converts the version 2 files in place. Their names stay the same so upgradeFromVersion4 can
	 * merge them later.
	 */
	private void upgradeFromVersion2()
	{
		{
			PubLocationComments comments = getMyGuideStore().readComments(FILENAME_COMMENTS_2);

			if (comments != null)
			{
				comments.setIds(convertAndroidIndexes_v2To3(comments.getIds()));
				getMyGuideStore().saveComments(FILENAME_COMMENTS_2, comments);
			}
		}

		{
			ArrayList<Integer> visits = getMyGuideStore().readVisits(FILENAME_VISITS_2);
			if (visits != null)
			{
				ArrayList<Integer> newVisits = convertAndroidIndexes_v2To3(visits);
				getMyGuideStore().saveVisits(FILENAME_VISITS_2, newVisits);
			}
		}
		{
			ArrayList<Integer> favourites = getMyGuideStore().readFavourites(FILENAME_FAVOURITES_2);
			if (favourites != null)
			{
				ArrayList<Integer> newFavourites = convertAndroidIndexes_v2To3(favourites);
				getMyGuideStore().saveFavourites(FILENAME_FAVOURITES_2, newFavourites);
			}
		}

		// Reaching this step means the saved data came from before this id scheme. The account
		// screen is told this is an upgrade.
		m_IsUpgrade2013 = true;
	}

	private void upgradeFromVersion1()
	{
		{
			// Writes into the version 2 files. The next step, upgradeFromVersion2, reads those
			// files.
			PubLocationComments comments = getMyGuideStore().readComments(FILENAME_COMMENTS_1);
			// drop the ids of removed establishments; everything above these will be pushed down by one.

			if (comments != null)
			{
				ArrayList<Integer> newIds = new ArrayList<Integer>();
				ArrayList<Integer> oldIds = comments.getIds();
				for (int i = 0; i < oldIds.size(); i++)
				{
					int oldId = oldIds.get(i);
					if (oldId == 4527 || oldId == 4516 || oldId == 4372 || oldId == 4364 || oldId == 3267 || oldId == 3040 || oldId == 2017 || oldId == 1347 || oldId == 968
							|| oldId == 7)
					{
						continue; // ignore removed establishments
					}
					// The thresholds run from high to low. Each decrement applies to the
					// already-lowered value, so an id drops by the number of removed ids below it.
					// For example, 4530 is above all ten removed ids and becomes 4520, and 1000 is
					// above 968 and 7 and becomes 998.
					if (oldId >= 4528)
						oldId = oldId - 1;
					if (oldId >= 4517)
						oldId = oldId - 1;
					if (oldId >= 4373)
						oldId = oldId - 1;
					if (oldId >= 4365)
						oldId = oldId - 1;
					if (oldId >= 3268)
						oldId = oldId - 1;
					if (oldId >= 3041)
						oldId = oldId - 1;
					if (oldId >= 2018)
						oldId = oldId - 1;
					if (oldId >= 1348)
						oldId = oldId - 1;
					if (oldId >= 969)
						oldId = oldId - 1;
					if (oldId >= 8)
						oldId = oldId - 1;
					newIds.add(oldId);
				}
				comments.setIds(newIds);
				getMyGuideStore().saveComments(FILENAME_COMMENTS_2, comments);
			}
		}

		{
			ArrayList<Integer> visits = getMyGuideStore().readVisits(FILENAME_VISITS_1);
			if (visits != null)
			{
				ArrayList<Integer> newVisits = new ArrayList<Integer>();
				for (int i = 0; i < visits.size(); i++)
				{
					int oldId = visits.get(i);
					if (oldId == 4527 || oldId == 4516 || oldId == 4372 || oldId == 4364 || oldId == 3267 || oldId == 3040 || oldId == 2017 || oldId == 1347 || oldId == 968
							|| oldId == 7)
					{
						continue; // ignore removed establishments
					}
					if (oldId >= 4528)
						oldId = oldId - 1;
					if (oldId >= 4517)
						oldId = oldId - 1;
					if (oldId >= 4373)
						oldId = oldId - 1;
					if (oldId >= 4365)
						oldId = oldId - 1;
					if (oldId >= 3268)
						oldId = oldId - 1;
					if (oldId >= 3041)
						oldId = oldId - 1;
					if (oldId >= 2018)
						oldId = oldId - 1;
					if (oldId >= 1348)
						oldId = oldId - 1;
					if (oldId >= 969)
						oldId = oldId - 1;
					if (oldId >= 8)
						oldId = oldId - 1;
					newVisits.add(oldId);
				}
				getMyGuideStore().saveVisits(FILENAME_VISITS_2, newVisits);
			}
		}
		{
			ArrayList<Integer> favourites = getMyGuideStore().readFavourites(FILENAME_FAVOURITES_1);
			if (favourites != null)
			{
				ArrayList<Integer> newFavourites = new ArrayList<Integer>();
				for (int i = 0; i < favourites.size(); i++)
				{
					int oldId = favourites.get(i);
					if (oldId == 4527 || oldId == 4516 || oldId == 4372 || oldId == 4364 || oldId == 3267 || oldId == 3040 || oldId == 2017 || oldId == 1347 || oldId == 968
							|| oldId == 7)
					{
						continue; // ignore removed establishments
					}
					if (oldId >= 4528)
						oldId = oldId - 1;
					if (oldId >= 4517)
						oldId = oldId - 1;
					if (oldId >= 4373)
						oldId = oldId - 1;
					if (oldId >= 4365)
						oldId = oldId - 1;
					if (oldId >= 3268)
						oldId = oldId - 1;
					if (oldId >= 3041)
						oldId = oldId - 1;
					if (oldId >= 2018)
						oldId = oldId - 1;
					if (oldId >= 1348)
						oldId = oldId - 1;
					if (oldId >= 969)
						oldId = oldId - 1;
					if (oldId >= 8)
						oldId = oldId - 1;
					newFavourites.add(oldId);
				}
				getMyGuideStore().saveFavourites(FILENAME_FAVOURITES_2, newFavourites);
			}
		}
	}

	/**
	 * Upgrade data from data version 0 to data version 1
	 */
	private void upgradeFromVersion0()
	{
		{
			// Writes into the version 1 files, which upgradeFromVersion1 reads next.
			PubLocationComments comments = getMyGuideStore().readComments(FILENAME_COMMENTS_0);
			// drop ids 3164 and 44; everything above these will be pushed down by one.

			if (comments != null)
			{
				ArrayList<Integer> newIds = new ArrayList<Integer>();
				ArrayList<Integer> oldIds = comments.getIds();
				for (int i = 0; i < oldIds.size(); i++)
				{
					int oldId = oldIds.get(i);
					if (oldId == 3164 || oldId == 44)
					{
						continue; // ignore removed establishments
					}
					// Example: 3200 is above both removed ids and becomes 3198. 100 is above only
					// 44 and becomes 99. 44 and 3164 themselves are dropped.
					if (oldId >= 3165)
						oldId = oldId - 1;
					if (oldId >= 45)
						oldId = oldId - 1;
					newIds.add(oldId);
				}
				comments.setIds(newIds);
				getMyGuideStore().saveComments(FILENAME_COMMENTS_1, comments);
			}
		}
		{
			ArrayList<Integer> visits = getMyGuideStore().readVisits(FILENAME_VISITS_0);
			if (visits != null)
			{
				ArrayList<Integer> newVisits = new ArrayList<Integer>();
				for (int i = 0; i < visits.size(); i++)
				{
					int oldId = visits.get(i);
					if (oldId == 3164 || oldId == 44)
					{
						continue; // ignore removed establishments
					}
					if (oldId >= 3165)
						oldId = oldId - 1;
					if (oldId >= 45)
						oldId = oldId - 1;
					newVisits.add(oldId);
				}
				getMyGuideStore().saveVisits(FILENAME_VISITS_1, newVisits);
			}
		}
		{
			ArrayList<Integer> favourites = getMyGuideStore().readFavourites(FILENAME_FAVOURITES_0);
			if (favourites != null)
			{
				ArrayList<Integer> newFavourites = new ArrayList<Integer>();
				for (int i = 0; i < favourites.size(); i++)
				{
					int oldId = favourites.get(i);
					if (oldId == 3164 || oldId == 44)
					{
						continue; // ignore removed establishments
					}
					if (oldId >= 3165)
						oldId = oldId - 1;
					if (oldId >= 45)
						oldId = oldId - 1;
					newFavourites.add(oldId);
				}
				getMyGuideStore().saveFavourites(FILENAME_FAVOURITES_1, newFavourites);
			}
		}
	}

	/**
	 * Go through visit, favourite, and comment listings, and map any ids in those files that are mapped between
	 * versions.
	 * 
	 * This is needed to allow people to upgrade the app with a different data version
	 */
	private void remapGuideIDs()
	{
		// Each list is rewritten only if at least one id had a legacy mapping.
		remapFavouriteIDs();
		remapVisitIDs();
		remapCommentIDs();
	}

	private void remapFavouriteIDs()
	{
		ArrayList<Integer> oldFavourites = getMyGuideStore().readFavourites(FILENAME_FAVOURITES);
		if (oldFavourites != null)
		{
			ArrayList<Integer> newFavourites = new ArrayList<Integer>();
			boolean favsChanged = false;
			for (Integer fav : oldFavourites)
			{
				int mappedID = getDatabaseHelper().getCamraPubIdFromLegacy(fav);
				// A negative result means no mapping exists, and the id is kept unchanged.
				if (mappedID >= 0)
				{
					newFavourites.add(mappedID);
					favsChanged = true;
				}
				else
					newFavourites.add(fav);
			}
			if (favsChanged)
				getMyGuideStore().saveFavourites(FILENAME_FAVOURITES, newFavourites);
		}
	}

	private void remapVisitIDs()
	{
		ArrayList<Integer> oldVisits = getMyGuideStore().readVisits(FILENAME_VISITS);
		if (oldVisits != null)
		{
			ArrayList<Integer> newVisits = new ArrayList<Integer>();
			boolean visitsChanged = false;
			for (Integer visit : oldVisits)
			{
				int mappedID = getDatabaseHelper().getCamraPubIdFromLegacy(visit);
				if (mappedID >= 0)
				{
					newVisits.add(mappedID);
					visitsChanged = true;
				}
				else
					newVisits.add(visit);
			}
			if (visitsChanged)
				getMyGuideStore().saveVisits(FILENAME_VISITS, newVisits);
		}
	}

	private void remapCommentIDs()
	{
		PubLocationComments oldComments = getMyGuideStore().readComments(FILENAME_COMMENTS);
		if (oldComments != null)
		{
			ArrayList<Integer> newComments = new ArrayList<Integer>();
			boolean commentsChanged = false;
			for (Integer comment : oldComments.getIds())
			{
				int mappedID = getDatabaseHelper().getCamraPubIdFromLegacy(comment);
				if (mappedID >= 0)
				{
					newComments.add(mappedID);
					commentsChanged = true;
				}
				else
					newComments.add(comment);
			}
			if (commentsChanged)
			{
				// ensure the comment list itself is updated.
				oldComments.setIds(newComments);
				getMyGuideStore().saveComments(FILENAME_COMMENTS, oldComments);
			}
		}
	}

	/**
	 * Keeps the in-memory value, the stored preference and the backup notification in step.
	 */
	private void saveInstallTime(long seconds)
	{
		m_InstallTimeSeconds = seconds;
		getSharedPreferences().edit().putLong(PREFKEY_INSTALLDATE, seconds).apply();
		dataChanged();
	}

	/**
	 * Convert all legacy ids in the list to Camra ids using the database mapping.
	 * 
	 * @param ids
	 * @return
	 */
	private ArrayList<Integer> convertAndroidIndexes_v3To4(ArrayList<Integer> ids)
	{
		ArrayList<Integer> list = new ArrayList<Integer>();
		if (ids != null)
		{
			for (Integer id : ids)
			{
				int newid = convertAndroidIndex_v3To4(id);
				// An id that fails to map is still added, using whatever value the lookup
				// returned. The list therefore keeps the same length and order as the input.
				if (newid <= 0)
					Log.i(LOGTAG, "Cannot find new id for legacy ref " + id);
				Log.i(LOGTAG, "Updated legacy ref " + id + " -> " + newid);
				list.add(newid);
			}

		}
		return list;
	}

	/**
	 * Convert a legacy id to a Camra id using the database mapping.
	 * 
	 * @param oldid
	 * @return
	 */
	private int convertAndroidIndex_v3To4(int oldid)
	{
		return getDatabaseHelper().getCamraPubIdFromLegacy(oldid);
	}

	/**
	 * Convert all ids in the list from the old id scheme to the new one.
	 * 
	 * @param ids
	 * @return
	 */
	private static ArrayList<Integer> convertAndroidIndexes_v2To3(ArrayList<Integer> ids)
	{
		ArrayList<Integer> list = new ArrayList<Integer>();
		if (ids != null)
		{
			for (Integer id : ids)
			{
				int newid = convertAndroidIndex_v2To3(id);
				Log.i(LOGTAG, "Updated legacy ref " + id + " -> " + newid);
				list.add(newid);
			}

		}
		return list;
	}

	/**
	 * Convert an id from the old id scheme to the new one.
	 * 
	 * @param oldid
	 * @return
	 */
	private static int convertAndroidIndex_v2To3(int oldid)
	{
		return DataBaseHelper.convertOld2012ID(oldid);
	}

	public SensorManager getSensorManager()
	{
		return (SensorManager) getSystemService(Context.SENSOR_SERVICE);
	}

	/**
	 * Return the cached LocationManager, creating it on first use.
	 * 
	 * @return
	 */
	public LocationManager getLocationManager()
	{
		if (m_LocationManager != null)
			return m_LocationManager;
		else
		{
			m_LocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			return m_LocationManager;
		}

	}

	/**
	 * Get access to whether location services are available, either by GPS or by network.
	 * 
	 * @return
	 */
	public boolean getLocationAvailable()
	{
		return getGPSLocationAvailable() || getNetworkLocationAvailable();
	}

	private boolean getGPSLocationAvailable()
	{
		boolean gpsOK = false;
		LocationManager locMan = getLocationManager();
		if (locMan != null)
		{
			try
			{
				// Checks that the provider exists before asking whether it is enabled. Any
				// exception counts as unavailable.
				if (locMan.getProvider(LocationManager.GPS_PROVIDER) != null)
				{
					// the gps provider exists. Is the GPS enabled?
					gpsOK = locMan.isProviderEnabled(LocationManager.GPS_PROVIDER);
				}
			}
			catch (Exception exe)
			{
				Log.e(LOGTAG, "getGSPLocationAvailable threw exception " + exe.getLocalizedMessage() + "\n" + Log.getStackTraceString(exe));
			}
		}
		return gpsOK;
	}

	private boolean getNetworkLocationAvailable()
	{
		try
		{
			LocationManager locMan = getLocationManager();
			if (locMan != null && locMan.getProvider(LocationManager.NETWORK_PROVIDER) != null)
			{
				// the network provider exists. Is the network enabled?
				return locMan.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			}
		}
		catch (SecurityException se)
		{
			se.printStackTrace();
		}
		return false;
	}

	public GBGImageStrip getCamraIcons()
	{
		if (m_CamraIcons != null)
			return m_CamraIcons;
		else
		{
			m_CamraIcons = new GBGImageStrip(getResources(), R.drawable.camra_symbols);
			return m_CamraIcons;
		}
	}

	public ArrayList<RecentSearch> getRecents()
	{
		return getMyGuideStore().getRecents();
	}

	/**
	 * Map of all establishment locations for the active data set.
	 */
	private Map<Integer, EstablishmentLoc> m_EstLocs;
	private DataSet m_EstLocsDataSet;

	public Map<Integer, EstablishmentLoc> getEstLocs()
	{
		// The cache belongs to the data set it was loaded from. Switching data sets forces a
		// reload from the new database.
		if (getActiveDataSet() != m_EstLocsDataSet)
			m_EstLocs = null;

		if (m_EstLocs == null)
		{
			try
			{
				// Removes a cache file that is no longer read. Locations now always come from the
				// database.
				new File(getFilesDir(), FILENAME_EST_LOCS).delete();
			}
			catch (Exception e)
			{
				// ignore any errors - probably means the file doesn't exist.
			}
			try
			{
				m_EstLocs = getDatabaseHelper().getEstLocs();
				m_EstLocsDataSet = getActiveDataSet();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		return m_EstLocs;
	}

	/**
	 * Open the database
	 * 
	 * @param c
	 * @return
	 */
	private boolean initDatabase(Context c)
	{
		boolean ok = true;
		try
		{
			// On failure, a dialog that cannot be cancelled offers only to quit the process, and
			// false is returned so preload skips all further setup.
			m_Database = new DataBaseHelper(c);
		}
		catch (IOException e)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(c);
			builder.setMessage(R.string.database_copy_fail).setCancelable(false)
					.setPositiveButton(R.string.quit_app, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							System.exit(0);
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
			System.out.println("DataBaseHelper Error: " + e.getMessage());
			e.printStackTrace();
			ok = false;
		}
		return ok;
	}

	private DataBaseHelper getDatabaseHelper()
	{
		// Lazy getters call preload if their field is still null. preload sets these fields in
		// order, so calling them from inside preload after their field is set does not recurse.
		if (m_Database == null)
			preload(getBaseContext());
		return m_Database;
	}

	public MyGuideStore getMyGuideStore()
	{
		if (m_MyGuide == null)
			preload(getBaseContext());
		return m_MyGuide;
	}

	/**
	 * Brewery locations for the current data version
	 */
	private ArrayList<EstablishmentLoc> m_BrewLocs;
	private DataSet m_BrewLocsDataSet;

	public ArrayList<EstablishmentLoc> getBrewLocs()
	{
		if (getActiveDataSet() != m_BrewLocsDataSet)
			m_BrewLocs = null;

		if (m_BrewLocs == null)
		{
			try
			{
				new File(getFilesDir(), FILENAME_BREWERY_LOCS).delete();
			}
			catch (Exception e)
			{
				// ignore any errors - probably means the file doesn't exist.
			}
			try
			{
				m_BrewLocs = getDatabaseHelper().getBrewLocs();
				m_BrewLocsDataSet = getActiveDataSet();

			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		return m_BrewLocs;
	}

	private ArrayList<BeerLoc> m_BeerLocs;

	public ArrayList<BeerLoc> getBeerLocs()
	{
		return m_BeerLocs;
	}

	/**
	 * Get the information stored about the user's account, migrating older account files if present.
	 * 
	 * @return
	 */
	public AccountInformation getAccountDetails()
	{
		if (m_AccountInfo == null)
		{
			try
			{
				// migrate and delete the old account files.
				File old_file = new File(getFilesDir(), FILENAME_ACCOUNT_2013_1);
				// Older account files are tried oldest first, and the first one found wins. It is
				// converted, saved as JSON, and deleted in the finally block even when reading
				// fails. A failed read then falls into the catch below and leaves a new empty
				// account.
				if (old_file.exists())
				{
					try
					{
						FileInputStream fis = openFileInput(FILENAME_ACCOUNT_2013_1);
						ObjectInputStream ois = new ObjectInputStream(fis);
						AccountDetails old_details = (AccountDetails) ois.readObject();
						ois.close();
						fis.close();
						m_AccountInfo = new AccountInformation(old_details);
						saveAccountDetails();
						return m_AccountInfo;
					}
					finally
					{
						old_file.delete();
					}

				}

				old_file = new File(getFilesDir(), FILENAME_ACCOUNT_2013_2);
				if (old_file.exists())
				{
					try
					{
						FileInputStream fis = openFileInput(FILENAME_ACCOUNT_2013_2);
						ObjectInputStream ois = new ObjectInputStream(fis);
						AccountDetailsFull details = (AccountDetailsFull) ois.readObject();
						ois.close();
						fis.close();
						m_AccountInfo = new AccountInformation(details);
						saveAccountDetails();
						return m_AccountInfo;
					}
					finally
					{
						old_file.delete();
					}

				}

				// Holds the data lock so the JSON file is not read while saveAccountDetails is
				// writing it.
				synchronized (sDataLock)
				{
					FileInputStream fis = openFileInput(FILENAME_ACCOUNT_JSON);
					Reader reader = new InputStreamReader(fis);
					m_AccountInfo = new AccountInformation(reader);
					reader.close();
					fis.close();
				}
			}
			catch (Exception e)
			{
				// doesn't matter actually: just create a new account.
				m_AccountInfo = new AccountInformation();
				saveAccountDetails();
			}
		}
		return m_AccountInfo;
	}

	public ServiceNewsController getServiceNews()
	{
		return m_ServiceNewsController;
	}

	/**
	 * Get the closest establishments to the specific location, and record the search as a recent search.
	 * 
	 * @param newLocation
	 *            The location to use to get closest establishments.
	 * @return
	 */
	public SearchResultItem[] findNearestEstablishmentsTo(Location newLocation)
	{
		Date now = new Date();
		String time = DateFormat.getTimeInstance(DateFormat.SHORT).format(now);
		String date = DateFormat.getDateInstance(DateFormat.SHORT).format(now);
		// The label uses the device's short date and time formats.
		String name = "Search on " + date + " at " + time;
		recentSearch(name, newLocation.getLatitude(), newLocation.getLongitude(), RecentSearch.RECENT_SEARCH_TYPE_NEARME);
		return findNearestEstablishmentsTo(newLocation, SearchType.BOTH);
	}

	public SearchResultItem[] findNearestEstablishmentsTo(Location location, SearchType type)
	{
		return findNearestEstablishmentsTo(location, type, 0);
	}

	public SearchResultItem[] findNearestEstablishmentsTo(double latitude, double longitude, SearchType type)
	{
		Location location = new Location(LOCATION_PROVIDER_APP);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return findNearestEstablishmentsTo(location, type, 0);
	}

	public SearchResultItem[] findNearestEstablishmentsTo(Location location, SearchType type, int filter)
	{
		// get max results
		int max_results = getResources().getInteger(R.integer.max_results);

		// Kept sorted by distance, nearest first, and capped at max_results. Pubs and breweries
		// share the one list and the one cutoff, so a BOTH search returns the nearest of either
		// kind.
		ArrayList<EstablishmentLoc> closest = new ArrayList<EstablishmentLoc>();
		// Starting cutoff of 1,000,000,000 m, so every candidate is taken until the list fills.
		double furthest = 1000000000;
		double lat = location.getLatitude();
		double lon = location.getLongitude();

		if (type != SearchType.BREWERY)
		{
			Iterator<EstablishmentLoc> neiter = getEstLocs().values().iterator();
			while (neiter.hasNext())
			{
				EstablishmentLoc ne = neiter.next();

				double distance = ne.distanceMeters(lat, lon);

				// Only candidates nearer than the current cutoff are inserted. Once the list is
				// full, the cutoff is the distance of the last kept entry.
				if (distance < furthest)
				{
					// need to insert
					// see where it goes.
					boolean added = false;
					for (int i = 0; !added && i != closest.size(); i++)
					{
						// Strict less-than puts a candidate after any entries at the same
						// distance, so ties keep their scan order.
						if (distance < closest.get(i).distanceMetersFromLastLoc())
						{
							closest.add(i, ne);
							added = true;
						}
					}
					if (!added)
						closest.add(ne);

					// shorten if the list is full.
					if (closest.size() == max_results + 1)
					{
						// At max_results + 1 entries, the farthest is dropped and the cutoff
						// tightens to the new last entry. For example, with max_results 3 and
						// distances 5, 7, 9, 12, the 12 is removed and the cutoff becomes 9.
						furthest = closest.get(max_results - 1).distanceMetersFromLastLoc();
						closest.remove(max_results); // will be the last index.
					}
				}
			}
		}
		if (type != SearchType.PUB)
		{
			Iterator<EstablishmentLoc> neiter = getBrewLocs().iterator();
			while (neiter.hasNext())
			{
				EstablishmentLoc ne = neiter.next();

				double distance = ne.distanceMeters(lat, lon);

				if (distance < furthest)
				{
					// need to insert
					// see where it goes.
					boolean added = false;
					for (int i = 0; !added && i != closest.size(); i++)
					{
						if (distance < closest.get(i).distanceMetersFromLastLoc())
						{
							closest.add(i, ne);
							added = true;
						}
					}
					if (!added)
						closest.add(ne);

					// shorten if the list is full.
					if (closest.size() == max_results + 1)
					{
						furthest = closest.get(max_results - 1).distanceMetersFromLastLoc();
						closest.remove(max_results); // will be the last index.
					}
				}
			}
		}

		// now copy the first requested number of elements from closest into the new search.
		// since this should be small this shouldn't be intensive.
		SearchResultItem[] results = new SearchResultItem[max_results];

		// The result array is always max_results long and is filled from the front of the sorted
		// list.
		for (int i = 0; i != max_results; i++)
		{
			results[i] = new SearchResultItem(closest.get(i).ref, closest.get(i).type);
		}
		return results;
	}

	public BitmapDrawable getCamraIcon(int rating)
	{
		return getCamraIcons().getImage(0, LocationFacilityDefines.getIndexForRating(rating));
	}

	/**
	 * Find the establishments whose name contains the search string: exact matches first, then names starting with
	 * it, then names merely containing it.
	 * 
	 * @param searchString
	 *            The string to search for
	 * @return
	 */
	public SearchResultItem[] findEstablishmentsWithName(String searchString, SearchType type)
	{
		ArrayList<EstablishmentLoc> exacts = new ArrayList<EstablishmentLoc>();
		ArrayList<EstablishmentLoc> starts = new ArrayList<EstablishmentLoc>();
		ArrayList<EstablishmentLoc> contains = new ArrayList<EstablishmentLoc>();

		if (type != SearchType.BREWERY)
		{
			Iterator<EstablishmentLoc> neiter = getEstLocs().values().iterator();
			boolean limit = false;
			while (neiter.hasNext() && !limit)
			{
				EstablishmentLoc ne = neiter.next();
				String testString = ne.name;

				// Names are lowercased before matching, but the search string is not. A caller
				// must pass an already lowercased, prepared string, as doRecentSearch does with
				// prepareSearchString.
				testString = testString.toLowerCase(Locale.getDefault());
				// return all equals first, then starts with, then merely contains

				if (testString.contains(searchString))
				{
					if (testString.startsWith(searchString))
					{
						if (testString.equalsIgnoreCase(searchString))
						{
							exacts.add(ne);
						}
						else
						{
							starts.add(ne);
						}
					}
					else
					{
						contains.add(ne);
						// Scanning stops after the 101st "contains" match. Pubs and breweries each
						// have their own limit, so up to 202 such matches can appear. Exact and
						// prefix matches found after a stop are also missed.
						if (contains.size() > 100)
							limit = true;
					}
				}
			}
		}
		if (type != SearchType.PUB)
		{
			Iterator<EstablishmentLoc> neiter = getBrewLocs().iterator();
			boolean limit = false;
			while (neiter.hasNext() && !limit)
			{
				EstablishmentLoc ne = neiter.next();
				// Brewery names go through the same preparation as the search text. Pub names are
				// only lowercased.
				String testString = DataBaseHelper.prepareSearchString(ne.name);

				testString = testString.toLowerCase(Locale.getDefault());
				// return all equals first, then starts with, then merely contains

				if (testString.contains(searchString))
				{
					if (testString.startsWith(searchString))
					{
						if (testString.equalsIgnoreCase(searchString))
						{
							exacts.add(ne);
						}
						else
						{
							starts.add(ne);
						}
					}
					else
					{
						contains.add(ne);
						if (contains.size() > 100)
							limit = true;
					}
				}
			}
		}

		// Each group is sorted on its own. Exact matches, then prefix matches, then other matches
		// keep that order in the result.
		EstablishmentNameComparator enc = new EstablishmentNameComparator();
		Collections.sort(exacts, enc);
		Collections.sort(starts, enc);
		Collections.sort(contains, enc);

		int exactsCount = exacts.size();
		int startsCount = starts.size();
		int containsCount = contains.size();

		SearchResultItem[] results = new SearchResultItem[exactsCount + startsCount + containsCount];
		int count = 0;

		for (int i = 0; i < exactsCount; i++)
		{
			results[count] = new SearchResultItem(exacts.get(i).ref, exacts.get(i).type);
			count++;
		}
		for (int i = 0; i < startsCount; i++)
		{
			results[count] = new SearchResultItem(starts.get(i).ref, starts.get(i).type);
			count++;
		}
		for (int i = 0; i < containsCount; i++)
		{
			results[count] = new SearchResultItem(contains.get(i).ref, contains.get(i).type);
			count++;
		}

		return results;
	}

	/** the current pub we are looking at */
	private NewEstablishment m_CurrentPub;
	private int m_CurrentPubRef;
	/** the current brewery we are looking at */
	private Brewery m_CurrentBrewery;
	private int m_CurrentBreweryRef;
	private LocationType m_CurrentEstablishmentType;

	public void loadPub(int pubRef) throws ClassNotFoundException, IOException
	{
		m_CurrentPub = getDatabaseHelper().getEstablishment(pubRef);
		m_CurrentPubRef = pubRef;
		m_CurrentEstablishmentType = LocationType.PUB;
	}

	public void loadBrewery(int breweryRef) throws ClassNotFoundException, IOException
	{
		m_CurrentBrewery = getDatabaseHelper().getBrewery(breweryRef);
		m_CurrentBreweryRef = breweryRef;
		m_CurrentEstablishmentType = LocationType.BREWERY;
	}

	public NewEstablishment getPub(int pubRef) throws ClassNotFoundException, IOException
	{
		return getDatabaseHelper().getEstablishment(pubRef);
	}

	public Brewery getBrewery(int breweryRef) throws ClassNotFoundException, IOException
	{
		return getDatabaseHelper().getBrewery(breweryRef);

	}

	public Beer getBeer(String bRef) throws ClassNotFoundException, IOException
	{
		return getDatabaseHelper().getBeer(bRef);
	}

	public NewEstablishment currentPub()
	{
		return m_CurrentPub;
	}

	public int currentPubRef()
	{
		return m_CurrentPubRef;
	}

	public Brewery currentBrewery()
	{
		return m_CurrentBrewery;
	}

	public int currentBreweryRef()
	{
		return m_CurrentBreweryRef;
	}

	public LocationType currentEstablishmentType()
	{
		return m_CurrentEstablishmentType;
	}

	public LocatableItem currentEstablishment()
	{
		return currentEstablishmentType() == LocationType.PUB ? m_CurrentPub : m_CurrentBrewery;
	}

	public int currentEstablishmentRef()
	{
		return currentEstablishmentType() == LocationType.PUB ? m_CurrentPubRef : m_CurrentBreweryRef;
	}

	public void startLocation(GBGLocationListener listener)
	{
		// start looking for location
		m_LocListener = listener;
		startGPS();

		// If a fix is already cached, it is reported at once and no timeout threads are started.
		if (m_GBG_Location != null && listener != null)
		{
			listener.onUpdateLocation(m_GBG_Location);
		}
		else
		{
			// start timer thread
			TimeoutThread t1 = new TimeoutThread(TimeoutThread.TYPE_ERROR);
			// The error timeout fires after 20 s and the retry after 30 s. The error handler
			// dismisses the busy dialog, so the retry only acts if something else showed a dialog
			// in the meantime.
			t1.start();

			TimeoutThread t2 = new TimeoutThread(TimeoutThread.TYPE_RETRY);
			t2.start();
		}

	}

	/**
	 * Hide the busy dialog if it's showing
	 */
	public void hideBusyDialog()
	{
		if (m_ProgressDialog != null && m_ProgressDialog.isShowing())
		{
			m_ProgressDialog.dismiss();
			m_ProgressDialog = null;
		}
	}

	/**
	 * Push the busy dialog onto the screen.
	 * 
	 * @param string
	 *            The dialog text
	 * @param c
	 *            The current activity
	 */
	public void showBusyDialog(String string, Context c)
	{
		hideBusyDialog();

		// Only one busy dialog is tracked. It is indeterminate and cannot be cancelled, so it
		// stays until hideBusyDialog or a timeout dismisses it.
		if (m_ProgressDialog == null)
			m_ProgressDialog = ProgressDialog.show(c, null, string, true, false);
	}

	/**
	 * Sleeps off the UI thread, then posts its action through m_ResultsHandler. That handler was
	 * created with the application on the main thread, so the action runs there.
	 */
	public class TimeoutThread extends Thread
	{
		public static final int TYPE_RETRY = 0, TYPE_ERROR = 1;
		private int mType;

		public TimeoutThread(int changeType)
		{
			mType = changeType;
		}

		@Override
		public void run()
		{
			try
			{
				switch (mType)
				{
				case TYPE_RETRY:
					// 10 s plus 20 s gives a 30 s wait. An interrupt cuts the wait short, but the
					// action is still posted.
					Thread.sleep(10000);
					Thread.sleep(20000);
					break;

				case TYPE_ERROR:
					Thread.sleep(20000);
					break;
				}
			}
			catch (InterruptedException ie)
			{
				ie.printStackTrace();
			}

			switch (mType)
			{
			case TYPE_RETRY:
				// Both actions do nothing unless a busy dialog is still showing, so a search that
				// has already finished is not affected.
				m_ResultsHandler.post(m_TimeoutRetry);
				break;

			case TYPE_ERROR:
				m_ResultsHandler.post(m_TimeoutError);
				break;
			}
		}

	}

	final Runnable m_TimeoutRetry = new Runnable()
	{
		public void run()
		{
			if (m_ProgressDialog != null && m_ProgressDialog.isShowing())
				retryLocs();
		}
	};

	/**
	 * Records the timeout for didTimeout to report later and tells the listener to finish its
	 * search.
	 */
	final Runnable m_TimeoutError = new Runnable()
	{
		public void run()
		{
			if (m_ProgressDialog != null && m_ProgressDialog.isShowing())
			{
				m_ProgressDialog.dismiss();
				m_ProgressDialog = null;
				m_DidTimeout = true;
				if (m_LocListener != null)
					m_LocListener.finish();
			}
		}
	};

	public Location currentGPSLocation()
	{
		return m_GBG_Location;
	}

	public static Location createAppSearchLocation(double latitude, double longitude)
	{
		Location location = new Location(LOCATION_PROVIDER_APP);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	@Override
	public void onLocationChanged(Location location)
	{
		if (location.getProvider().equals(LocationManager.GPS_PROVIDER) || location.getProvider().equals(LocationManager.NETWORK_PROVIDER))
		{
			// if the current location is old or not a GPS location then set it, otherwise leave it.

			boolean replace = true;
			// A GPS fix younger than 100 minutes is kept over any new fix. A network fix, or a GPS
			// fix older than that, is replaced by the next GPS or network update.
			if (m_GBG_Location != null && m_GBG_Location.getProvider().equals(LocationManager.GPS_PROVIDER))
			{
				// 100 minute expiry
				long currentTime = System.currentTimeMillis();
				long tLocTime = m_GBG_Location.getTime();
				long expiryTime = 100 * 60 * 1000;
				long difference = currentTime - tLocTime;
				if (difference < expiryTime)
				{
					replace = false;
				}
			}

			if (replace)
			{
				m_GBG_Location = location;
			}
		}

		// The listener always gets the incoming location, even when it was not cached.
		if (m_LocListener != null)
			m_LocListener.onUpdateLocation(location);
	}

	@Override
	public void onProviderDisabled(String provider)
	{
	}

	@Override
	public void onProviderEnabled(String provider)
	{
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
	}

	public EstablishmentLoc getBreweryLoc() throws SQLException, IOException
	{
		return getDatabaseHelper().getBreweryLoc(m_CurrentBreweryRef);
	}

	/**
	 * Store the current AccountDetails on disk. THis is only necessary if the data actually changes.
	 */
	public void saveAccountDetails()
	{
		// Written under the data lock. The MyGuide store is told about the account change so it
		// can follow the current user.
		if (m_AccountInfo != null)
		{
			try
			{
				synchronized (sDataLock)
				{
					FileOutputStream fos = openFileOutput(FILENAME_ACCOUNT_JSON, Context.MODE_PRIVATE);
					Writer writer = new OutputStreamWriter(fos);
					m_AccountInfo.save(writer);
					writer.close();
					fos.close();

					if (m_MyGuide != null)
						m_MyGuide.onUserChanged(m_AccountInfo);
				}
				dataChanged();
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	public void setDistanceUnits(DistanceUnits units)
	{
		m_DistanceUnits = units;
		// Stored by ordinal, matching the read in preload.
		getSharedPreferences().edit().putInt(PREFKEY_DISTANCEUNITS, m_DistanceUnits.ordinal()).apply();
		dataChanged();
	}

	public DistanceUnits distanceUnits()
	{
		return m_DistanceUnits;
	}

	public Bitmap getTargetBitmap()
	{
		if (m_TargetBitmap == null)
			m_TargetBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.compass_target);
		return m_TargetBitmap;
	}

	public String[] breweryNames()
	{
		String[] names = new String[getBrewLocs().size()];
		for (int n = 0; n < getBrewLocs().size(); n++)
			names[n] = getBrewLocs().get(n).name;
		return names;
	}

	public String getPubComment(int resultRef)
	{
		return null;
	}

	public void doRecentSearch(int ref, RecentSearchActivity activity)
	{
		// A near-me entry reruns against the current location, not the coordinates stored with it.
		// Address and tube entries reuse their stored coordinates.
		RecentSearch toSearch = getRecents().get(ref);
		Intent i;
		SearchResultItem[] results;
		switch (toSearch.mType)
		{
		case RecentSearch.RECENT_SEARCH_TYPE_NEARME:
			i = new Intent(activity, ResultsActivity.class);
			Params.setIsNearmeSearch(i, true);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			activity.startActivity(i);
			break;

		case RecentSearch.RECENT_SEARCH_TYPE_ADDRESS:
		case RecentSearch.RECENT_SEARCH_TYPE_TUBE:
			i = new Intent(activity, ResultsActivity.class);
			Params.setSearchLocation(i, createAppSearchLocation(toSearch.mLat, toSearch.mLon));
			Params.setTitle(i, getResources().getString(R.string.resultsTitlePrefixNear) + " " + toSearch.mText);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			activity.startActivity(i);
			break;

		case RecentSearch.RECENT_SEARCH_TYPE_NAME:
			// The stored text is prepared the same way as a fresh name search, so results match
			// that search.
			String out = DataBaseHelper.prepareSearchString(toSearch.mText);

			results = findEstablishmentsWithName(out, SearchType.BOTH);

			i = new Intent(activity, ResultsActivity.class);
			Params.setResultList(i, results);
			Params.setTitle(i, getResources().getString(R.string.resultsTitlePrefixName) + " " + toSearch.mText);

			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			activity.startActivity(i);

			hideBusyDialog();

			break;
		}
	}

	private void recentSearch(RecentSearch rs)
	{
		synchronized (sDataLock)
		{
			getMyGuideStore().addSearch(rs);
		}
	}


	/**
	 * Add a search string to the top of the recent searches.
	 * 
	 * @param text
	 *            string searched for
	 */
	public void recentSearch(String text, int type)
	{
		RecentSearch rs = new RecentSearch(text, type);
		recentSearch(rs);
	}

	/**
	 * Add a lat/lon search to the top of the recent searches.
	 * 
	 * @param text
	 *            string searched for
	 */
	public void recentSearch(String text, double lat, double lon, int type)
	{
		RecentSearch rs = new RecentSearch(lat, lon, text, type);
		recentSearch(rs);
	}

	/**
	 * Cycles updates so providers are asked for a fresh fix. This only has an effect if location
	 * is wanted and the resume count drops to zero.
	 */
	public void retryLocs()
	{
		pauseGPS();
		resumeGPS();
	}

	public String getEstablishmentNameAndLoc(SearchResultItem loc)
	{
		String s = null;
		try
		{

			// see if pub or brewlocs
			switch (loc.getType())
			{
			case PUB:

				NewEstablishment ne = getDatabaseHelper().getEstablishment(loc.getRefId());
				if (ne == null || ne.name == null || ne.address1 == null)
				{
					Log.e(LOGTAG, "pubref " + loc.getRefId() + " returned null name and address");
					s = "<Not in Good Beer Guide>";
				}
				else
				{
					// take one line of the address
					String[] addressSplit = ne.address1.split("\n");
					// Takes the third line from the end of the address. For "a\nb\nc\nd" this
					// gives "b".
					s = ne.name + ", " + addressSplit[addressSplit.length - 3];
				}
				break;

			case BREWERY:
				Brewery brewery = m_Database.getBrewery(loc.getRefId());
				// check null and assign
				s = (brewery != null) ? brewery.name : "<Not in Good Beer Guide>";
				break;

			default:
				Log.e(LOGTAG, "Unknown location type: " + loc.getType());
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return s;
	}

	public int getCurrentDataVersion()
	{
		return 0;
	}

	public EstablishmentLoc getBreweryLoc(int brewRef)
	{
		EstablishmentLoc loc = null;
		try
		{
			loc = getDatabaseHelper().getBreweryLoc(brewRef);
		}
		catch (IOException e)
		{

		}
		return loc;
	}

	public EstablishmentLoc getPubLoc(int ref, boolean raw)
	{
		EstablishmentLoc loc = null;
		if (raw)

		{
			try
			{
				loc = getDatabaseHelper().getEstablishmentLoc(ref);
			}
			catch (IOException e)
			{
			}
		}
		else
			loc = this.getEstLocs().get(ref);
		if (loc == null)
		{
			Log.e(LOGTAG, "getEstablishmentLoc(" + ref + ") returned null");
		}
		return loc;
	}

	public EstablishmentLoc getEstablishmentLoc(SearchResultItem item, boolean raw)
	{
		return item.getType() == LocationType.PUB ? getPubLoc(item.getRefId(), raw) : getBreweryLoc(item.getRefId());
	}

	public EstablishmentLoc getEstablishmentLoc(SearchResultItem item)
	{
		return getEstablishmentLoc(item, false);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// The static context, backup manager and instance are set only here. Static accessors
		// return null before onCreate runs.
		sContext = getApplicationContext();

		sBackupManager = new BackupManager(sContext);

		// Both arrays start as zeros. getRotationMatrix below gives no result until real readings
		// replace them.
		m_Mags = new float[3];
		m_Gravs = new float[3];

		sInstance = this;

	}

	public void onLoginComplete()
	{
		// The edition year is read before the edition list is refreshed, so the same year can be
		// reselected afterwards. If that year no longer exists, the latest edition is used.
		int edition = getActiveDataSet().getEdition();

		// synchronize the data if necessary
		getEditionManager().update(getDatabaseHelper(), getAccountDetails());
		try
		{
			DataSet ds = getEditionManager().editionForYear(edition);
			if (ds == null)
				ds = getEditionManager().getLatestEdition();
			setData(ds);
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
		}

	}

	public class AccSensorListener implements SensorEventListener
	{
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{
		}

		@Override
		public void onSensorChanged(SensorEvent event)
		{
			// Readings are ignored while no location listener is set. The arrays keep their last
			// values until one is set.
			if (m_LocListener != null)
			{
				if (m_Gravs == null)
					m_Gravs = new float[3];
				m_Gravs[0] = event.values[0];
				m_Gravs[1] = event.values[1];
				m_Gravs[2] = event.values[2];

				float[] rotOut = new float[9];
				float[] orientation = new float[3];
				// No bearing is reported when getRotationMatrix fails.
				if (SensorManager.getRotationMatrix(rotOut, null, m_Gravs, m_Mags))
				{
					SensorManager.getOrientation(rotOut, orientation);
					// android cycles from -pi to +pi at 180 degrees.
					// we want 0 to 360.
					float azimuth = Math.round(Math.toDegrees(orientation[0]) * 2.0) / 2.0f;
					// Rounded to the nearest half degree and moved from -180..180 into 0..360. For
					// example, -90.3 becomes -90.5, then 269.5.
					azimuth = (azimuth + 360) % 360;
					m_LocListener.onBearingChanged(azimuth);
				}
			}
		}
	}

	public class MagSensorListener implements SensorEventListener
	{
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{
		}

		@Override
		public void onSensorChanged(SensorEvent event)
		{
			if (m_LocListener != null)
			{
				if (m_Mags == null)
					m_Mags = new float[3];
				m_Mags[0] = event.values[0];
				m_Mags[1] = event.values[1];
				m_Mags[2] = event.values[2];

				float[] rotOut = new float[9];
				float[] orientation = new float[3];
				if (SensorManager.getRotationMatrix(rotOut, null, m_Gravs, m_Mags))
				{
					SensorManager.getOrientation(rotOut, orientation);
					// android cycles from -pi to +pi at 180 degrees.
					// we want 0 to 360.
					float azimuth = Math.round(Math.toDegrees(orientation[0]) * 2.0) / 2.0f;
					azimuth = (azimuth + 360) % 360;
					m_LocListener.onBearingChanged(azimuth);
				}
			}
		}
	}

	public void newAccount(String email, String password, int days, AccountActivity callback)
	{
		int i = days;
		// -1 asks for the upgrade length worked out from the "rels" file.
		if (days == -1)
			i = upgradeSubscriptionLength();
		m_ProgressDialog = ProgressDialog.show(callback, null, callback.getString(R.string.registering_account_progress_dialog), true, false);
		noBlockRegister(email, password, i, callback);
	}

	private void noBlockRegister(String email, String pass, int days, AccountActivity callback)
	{
		// run on a separate thread so as not to block the UI
		AccountRegisterThread art = new AccountRegisterThread(this, email, pass, days, callback);
		art.start();
	}

	public void submitCode(String code, AccountActivity callback)
	{
		m_ProgressDialog = ProgressDialog.show(callback, null, callback.getString(R.string.submitting_code_progress_dialog), true, false);
		noBlockSubmitCode(code, callback);
	}

	private void noBlockSubmitCode(String code, AccountActivity callback)
	{
		// this modififed as not to block UI

		SubmitCodeThread sct = new SubmitCodeThread(this, code, callback);
		sct.start();
	}

	public void changePassword(String email, AccountActivity callback)
	{
		m_ProgressDialog = ProgressDialog.show(callback, null, callback.getString(R.string.requesting_password_change_progress_dialog), true, false);
		noBlockChangePassword(email, callback);
	}

	private void noBlockChangePassword(String email, AccountActivity callback)
	{
		// this modififed as not to block UI

		ChangePasswordThread lit = new ChangePasswordThread(this, email, callback);
		lit.start();
	}

	public void editDetails(String email, String pass, AccountActivity callback)
	{
		m_ProgressDialog = ProgressDialog.show(callback, null, callback.getString(R.string.requesting_password_change_progress_dialog), true, false);
		noBlockEditDetails(email, pass, callback);
	}

	private void noBlockEditDetails(String email, String pass, AccountActivity callback)
	{
		// this modififed as not to block UI

		EditDetailsThread lit = new EditDetailsThread(this, email, pass, callback);
		lit.start();
	}

	public void resendConfirmationEmail(AccountActivity callback)
	{
		m_ProgressDialog = ProgressDialog.show(callback, null, callback.getString(R.string.requesting_confirmation_email_progress_dialog), true, false);
		noBlockResendConfirmationEmail(getAccountDetails().email, callback);
	}

	private void noBlockResendConfirmationEmail(String email, AccountActivity callback)
	{
		// this modififed as not to block UI

		ResendConfirmationEmailThread lit = new ResendConfirmationEmailThread(this, email, callback);
		lit.start();
	}

	/**
	 * Contact the server to purchase a 12 month subscription.
	 */
	public void purchaseTwelveMonthsServer(AccountActivity callback, String id)
	{
		Toast.makeText(callback, "pre server request", Toast.LENGTH_SHORT).show();
		m_ProgressDialog = ProgressDialog.show(callback, null, callback.getString(R.string.purchasing_12_months_progress_dialog), true, false);
		purchase12MonthsServer(getAccountDetails().email, id, callback);
	}

	private void purchase12MonthsServer(String email, String transactionId, AccountActivity callback)
	{
		Purchase12MonthsServerThread lit = new Purchase12MonthsServerThread(this, email, transactionId, callback);
		lit.start();
	}

	/**
	 * Calculate the number of subscription days to grant on upgrade: one year from the modification time of the
	 * "rels" file, clamped to between 90 and 365 days. Returns 0 if the file doesn't exist.
	 * 
	 * @return
	 */
	public int upgradeSubscriptionLength()
	{
		int i;

		File f = new File(getFilesDir(), "rels");
		if (f.exists())
		{
			long modifyTimeInSeconds = f.lastModified() / 1000;
			long now = System.currentTimeMillis() / 1000;
			long secsRemaining = modifyTimeInSeconds - now;
			// Integer division truncates. For a file modified 100 days ago: (-8,640,000 +
			// 31,557,600) / 86,400 = 265.
			long daysRemaining = (secsRemaining + SECONDS_IN_YEAR) / SECONDS_IN_DAY;
			// Clamped to 90..365. A file modified 400 days ago gives -34, which becomes 90.
			i = (int) Math.max(Math.min(daysRemaining, 365), 90);
		}
		else
		{
			// no file: nothing is added
			i = 0;
		}

		return i;
	}

	/**
	 * Return the MD5 hash of the string.
	 */
	public static String md5(String s)
	{
		return MD5.fromString(s);
	}

	public long getInstallTimeSeconds()
	{
		return m_InstallTimeSeconds;
	}


	/**
	 * Get current pub facilities after search has completed
	 * 
	 * @return Pub facilities
	 * @throws SQLException
	 * @throws IOException
	 */
	public int[] getCurrentPubFacilities() throws SQLException, IOException
	{
		return getPubFacilities(m_CurrentPubRef);
	}

	/**
	 * Get pub facilities by ID (camra reference id)
	 * 
	 * @param i
	 *            - camra reference id
	 * @return Pub facilities for the given id
	 * @throws SQLException
	 * @throws IOException
	 */
	public int[] getPubFacilities(int i) throws SQLException, IOException
	{
		return getDatabaseHelper().getPubFacilities(i);
	}

	/**
	 * Get current brewery facilities after search has completed
	 * 
	 * @return Brewery facilities
	 * @throws SQLException
	 * @throws IOException
	 */
	public int[] getCurrentBreweryFacilities() throws SQLException, IOException
	{
		return getBreweryFacilities(m_CurrentBreweryRef);
	}

	/**
	 * Get brewery facilities by ID (camra reference id)
	 * 
	 * @param i
	 *            - camra reference id
	 * @return Brewery facilities for the given id
	 * @throws SQLException
	 * @throws IOException
	 */
	public int[] getBreweryFacilities(int i) throws SQLException, IOException
	{
		return getDatabaseHelper().getBreweryFacilities(i);
	}

	/**
	 * Get current Brewery/Pub facilities after search has completed
	 * 
	 * @return Brewery/Pub facilities
	 * @throws SQLException
	 * @throws IOException
	 */
	public int[] getCurrentEstablishmentFacilities() throws SQLException, IOException
	{
		return currentEstablishmentType() == LocationType.PUB ? getCurrentPubFacilities() : getCurrentBreweryFacilities();
	}

	public int getLatestEdition()
	{
		return getDatabaseHelper().getLatestEdition();
	}

	public String getNameForPub(int ref) throws IOException
	{
		return getDatabaseHelper().getEstablishment(ref).name;
	}

	public String getNameForBrewery(int ref) throws IOException
	{
		return getDatabaseHelper().getBrewery(ref).name;
	}

	private static GBGApplication sInstance;

	/**
	 * Return a reference to the application.
	 * 
	 * @return
	 */
	public static GBGApplication getInstance()
	{
		return sInstance;
	}

	public DataSet getActiveDataSet()
	{
		if (m_ActiveDataSet == null)
			preload(this.getBaseContext());

		return m_ActiveDataSet;
	}

	public EditionManager getEditionManager()
	{
		if (m_EditionManager == null)
		{			
			preload(this.getBaseContext());
		}
		return m_EditionManager;
	}

	/**
	 * Change the data set being used by the current application.
	 * 
	 * @param set
	 *            The new data set. These will be reloading following this call being made.
	 */
	public void setData(DataSet set) throws IOException
	{
		// Comparison is by instance, so passing the active set again does nothing.
		if (set != m_ActiveDataSet)
		{
			m_ActiveDataSet = set;

			// store the current edition as the active edition.
			getSharedPreferences().edit().putInt(PREFKEY_ACTIVEEDITION, m_ActiveDataSet.getEdition()).apply();
			// The edition is stored before the database switches, so the next start picks the same
			// edition.
			dataChanged();

			// actually change the data.
			getDatabaseHelper().changeDataBase(set);

			// notify listeners that something happened.
			if (m_DataListeners != null)
			{
				// Listeners are called on the caller's thread, after the database has switched.
				for (GBGApplicationDataListener lstnr : m_DataListeners)
					lstnr.onGBGApplicationDataChanged();
			}
		}
	}

	/** Notification support for when the active data file changes. */

	private ArrayList<GBGApplicationDataListener> m_DataListeners = new ArrayList<GBGApplicationDataListener>();

	public static interface GBGApplicationDataListener
	{
		public void onGBGApplicationDataChanged();
	}

	/**
	 * Add a data listener to the list of objects to notify when the current dataset changes
	 * 
	 * @param lstnr
	 */
	public void addDataListener(GBGApplicationDataListener lstnr)
	{
		if (m_DataListeners == null)
			m_DataListeners = new ArrayList<GBGApplication.GBGApplicationDataListener>();

		// A listener already present is not added twice, so one removeDataListener call removes
		// it.
		for (GBGApplicationDataListener iLstnr : m_DataListeners)
		{
			if (System.identityHashCode(iLstnr) == System.identityHashCode(lstnr))
			{
				// ignore duplicate adds
				return;
			}
		}
		m_DataListeners.add(lstnr);
	}

	/**
	 * Remove a data listener from updates to the current dataset changing.
	 * 
	 * @param lstnr
	 */
	public void removeDataListener(GBGApplicationDataListener lstnr)
	{
		if (m_DataListeners != null)
			m_DataListeners.remove(lstnr);
	}

	public String getNameForLoc(EstablishmentLoc e)
	{
		String ret;
		try
		{
			switch (e.type)
			{
			case PUB:
				ret = this.getNameForPub(e.ref);
				break;
			case BREWERY:
				ret = this.getNameForBrewery(e.ref);
				break;

			default:
				ret = "";
			}

		}
		catch (IOException e1)
		{
			// If the database read fails, the name cached in the location is used. An unknown type
			// gives an empty string.
			ret = e.name;
		}
		return ret;
	}

	private void dataChanged()
	{
		// Every change to backed-up preferences or files should pass through here so the backup
		// agent is told.
		sBackupManager.dataChanged();
	}

	public void runOnMainThread(Runnable runnable)
	{
		// Runs the runnable on the main thread through the handler created with the application.
		m_ResultsHandler.post(runnable);
	}

	@Override
	public void logInFailed(ResponsePack response)
	{
		// no action: just the user is not logged in at the moment.
		
	}

	@Override
	public void logInSuccessful()
	{
		// After a successful login, the MyGuide store syncs with the server if it needs to.
		m_MyGuide.syncIfNeeded();
		
	}
}
