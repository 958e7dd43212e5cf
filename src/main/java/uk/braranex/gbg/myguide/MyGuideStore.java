/*
 * Keeps the user's personal guide (favourite, visited and reviewed locations plus recent searches)
 * in a local database and syncs it with the web server, telling Observers whenever its state
 * changes. Each edit marks the store as having pending changes and may start a sync. A sync runs a
 * sign-in request and then an upload/download request on a background thread, and it hands the
 * result back to the main thread. A periodic connectivity check, a retry timer after errors and
 * the 30 minute refresh rule in syncIfNeeded all lead into startSync, which allows only one sync
 * at a time. Flat files of serialized objects can also be imported into the database or written
 * out.
 */
package uk.braranex.gbg.myguide;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.braranex.nearme.AccountInformation;
import com.braranex.nearme.GBGApplication;
import com.braranex.nearme.PubLocationComments;
import com.braranex.nearme.RecentSearch;
import com.braranex.nearme.ResponsePack;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import uk.braranex.gbg.locations.LocationType;
import uk.braranex.gbg.locations.SearchResultItem;
import uk.braranex.gbg.network.ServerInterface;
import uk.braranex.gbg.requests.InitSigninRequest;
import uk.braranex.gbg.requests.SyncMyGuideRequest;
import uk.braranex.gbg.util.MD5;

public class MyGuideStore extends Observable {

	private static final String LOGTAG = "MyGuideStore";
	
	private final Context mContext;
	private MyGuideDatabase mDatabase;
	private boolean mIsSyncing=false;
	private boolean mHasPending=false;
	private Date mLastSynced=null;
	private String mLastSyncError=null;
	private AccountInformation mUser;
	/**
	 * Server sync id sent with each upload and replaced by the one the server returns; loaded from
	 * the database at construction and reset to 0 when the user changes.
	 */
	private int mLastSyncID = 0;
	/**
	 * Set when a sync thread is started, whatever its outcome, so syncIfNeeded can hold off
	 * refresh attempts for 300 seconds after each try.
	 */
	private Date mLastAttemptedSyncTime = null;
	/**
	 * Runs the connectivity check for the life of the store; it is never cancelled here.
	 */
	private Timer mSyncTimer = new Timer();
	private final int mRefreshConnectionTimeSeconds = 1800; // Force sync every 30 mins
	private final int mRetryConnectionTimeSeconds = 300; // Make attempt at auto sync every 5 mins
	private final int mCheckDataConnectionTimeSeconds = 30; // Check for data connection every 30 secs
	
	/**
	 * Id of the user whose data the database holds, compared in onUserChanged to decide whether
	 * the synced data must be discarded.
	 */
	private int mUserID = 0;
		    
	public static MyGuideStore create(Context context, AccountInformation user) {
		return new MyGuideStore(context, user);
	}
	
	public MyGuideStore(Context context, AccountInformation user) {
		super();
		mContext = context;
		mUser = user;
		mUserID = user.userID;
		mDatabase = MyGuideDatabase.create(context);
		// Restores the sync position and last sync time saved by earlier runs, and updatePending
		// picks up edits that were not uploaded before.
		mLastSyncID = mDatabase.getSyncID();
		mLastSynced = mDatabase.getLastSyncDate();
		updatePending();

	    TimerTask task = new TimerTask() {
	    	// Starts from the connection state at the time the store was built, so an existing
	    	// connection alone never triggers a sync.
	    	private boolean couldConnect = canConnectToInternet();
	    	@Override
	    	public void run() {
	    		boolean canConnect = canConnectToInternet();
	    		// Syncs only on a change from no connection to connection, checked every 30
	    		// seconds with the first check 30 seconds after construction.
	    		if (canConnect && !couldConnect) {
	    			Log.v(LOGTAG, "Data Connection available");
	    			syncIfNeeded();
	    		}
	    		couldConnect = canConnect;
	    	}
	    };
        mSyncTimer.scheduleAtFixedRate(task, 1000*mCheckDataConnectionTimeSeconds, 1000*mCheckDataConnectionTimeSeconds);		
		
	}
	
	/**
	 * Called when the user info is changed. If changed from a previous UserID then my guide data is no longer valid,
	 * until downloaded for the new user
	 * @param accountInfo
	 */
	public void onUserChanged(AccountInformation accountInfo) {
		mUser = accountInfo;
		// When the id is the same, only the account details are replaced and the local data is
		// kept.
		if (accountInfo.userID != mUserID) {
			mUserID = accountInfo.userID;
			mDatabase.clearSyncedItems();
			// Sync id 0 is sent to the server on the next sync together with the cleared items,
			// and startSync below downloads the new user's data.
			mDatabase.setSyncID(0);
			mLastSynced = null;
			mLastSyncID = 0;
			// Force to bring down new data immediately
			startSync();
		}
	}
	
	public SearchResultItem[] getFavouriteLocations() {
		return mDatabase.getFavouriteLocations();
	}
    public boolean isFavourite(int locid,LocationType loctype) {
    	return mDatabase.isFavourite(locid,loctype);
    }
    public void addFavourite(int locid,LocationType loctype) {
    	mDatabase.addFavourite(locid,loctype);
    	// Each mutator writes to the database first, so noteChanged and any sync it starts see the
    	// new data.
    	noteChanged();
    }    	
    public void removeFavourite(int locid,LocationType loctype) {
    	mDatabase.removeFavourite(locid,loctype);
    	noteChanged();
    }

	public SearchResultItem[] getVisitedLocations() {
		return mDatabase.getVisitedLocations();
	}
    public boolean hasVisited(int locid,LocationType loctype) {
    	return mDatabase.hasVisited(locid,loctype);
    }
    public void setVisited(int locid,LocationType loctype) {
    	mDatabase.setVisited(true,locid,loctype);
    	noteChanged();
    }
    public void removeVisited(int locid,LocationType loctype) {
    	mDatabase.setVisited(false,locid,loctype);
    	noteChanged();
    }
    
	public SearchResultItem[] getReviewedLocations() {
		return mDatabase.getReviewedLocations();
	} 
    public String getReview(int locid,LocationType loctype) {
    	return mDatabase.getReview(locid,loctype);
    }
    public boolean hasReview(int locid,LocationType loctype) {
    	return mDatabase.hasReview(locid,loctype);
    }
    public void setReview(int locid,LocationType loctype,String text) {
    	mDatabase.setReview(locid,loctype,text);
    	noteChanged();
    }

    public ArrayList<RecentSearch> getRecents() {
    	return mDatabase.getRecents();
    }
    public void addSearch(RecentSearch recent) {
		mDatabase.addSearch(recent);
		noteChanged();
    }
    public void clearSearchHistory() {
		mDatabase.clearSearchHistory();
		noteChanged();
    }    
    
    public synchronized boolean isSyncing() {
    	return mIsSyncing;
    }
    
    public synchronized boolean hasPending() {
    	return mHasPending;
    }
    
    public synchronized Date lastSynced() {
    	return mLastSynced;
    }
    
    public synchronized String lastSyncError() {
    	return mLastSyncError;
    }    
    
    public synchronized void startSync() {
    	Log.v(LOGTAG, "Start Sync");
    	// A call made while a sync is running is ignored without notifying observers.
    	if (!mIsSyncing) {
        	// The checks run in order and the first failure becomes lastSyncError; no thread is
        	// started and mIsSyncing stays false.
        	if (!mUser.hasAccount()) {
        		mLastSyncError = "Unregistered";
        		notifyObservers();
        	} else if (mUser.userID == 0) {
        		mLastSyncError = "Account update needed";
        		notifyObservers();        		
        	} else if (!canConnectToInternet()) {
        		mLastSyncError = "Data connection not available";
        		notifyObservers();        		
        	} else {
        		// All good to start to sync
        		mIsSyncing = true;
        		mLastAttemptedSyncTime = new Date();
        		new Thread(new Runnable() {
					@Override
					public void run() {
						// First login to the web site
						networkSync();
					}
				}).start();
        		// Observers are told right away that mIsSyncing is now true; the outcome arrives
        		// later through onSyncFinished or onSyncError.
        		notifyObservers();
        	}
    	}   	
    }
    
    /*
     * Do a network sync - Run on background thread
     */
    protected void networkSync() {
		// Runs off the main thread and does not hold the store's lock, so edits can still be made
		// during the network calls.
		GBGApplication app = GBGApplication.getInstance();
		try {
			ServerInterface server = app.getServerInterface();
	        InitSigninRequest request = new InitSigninRequest(mUser.email);
	        ResponsePack response = server.processRequest(request);
			if (response.returnCode == ResponsePack.RESPONSE_OK) {
				// Sign in
				final String md5Password = MD5.fromString(mUser.password);
				// The sign-in token comes from the request that was just answered and the MD5 of
				// the password, so it is only usable after the first request returns RESPONSE_OK.
				final String token = request.token(md5Password);
		        
				// Prepare data for upload (record any data that will sync and release)
				mDatabase.initSync();
		        
				// Create object to upload
				JSONObject data = new JSONObject();
				data.put("token", token);
				data.put("uid", mUser.userID);
				data.put("syncid", mLastSyncID);
				data.put("favourites", mDatabase.prepareFavouritesToSync());
				data.put("visits", mDatabase.prepareVisitsToSync());
				data.put("comments", mDatabase.prepareReviewsToSync());
	        
				// Create webfeed request
				SyncMyGuideRequest syncRequest = new SyncMyGuideRequest(data);
		        final ResponsePack result = server.processRequest(syncRequest);
		        
					// Results go back to the main thread, where a failure code or an exception
					// while applying the response, such as a missing JSON array, becomes an error.
					app.runOnMainThread(new Runnable() {
						@Override
						public void run() {
							try {
								if (result.returnCode != ResponsePack.RESPONSE_OK) {
									onSyncError(result.body);
								} else {
									onSyncFinished(result.body);
								}
							} catch (Exception e) {
								onSyncError(e.getLocalizedMessage());
							}
						}
	
					});
					
			} else {
				// Failed to connect to web server
				app.runOnMainThread(new Runnable() {
						@Override
						public void run() {
							onSyncError(response.body);
						}
				}); 
			}
		} catch (Exception e) {
			// Any exception during either request or while building the JSON, including one thrown
			// after initSync, ends up in onSyncError, which calls endSync(false).
			app.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						onSyncError(e.getLocalizedMessage());
					}
			}); 
		}		
    }
    
    /*
     *  Called on the UI thread
     */
    private synchronized void onSyncFinished(String responseData) throws JSONException {
    	Log.d(LOGTAG, "Debug Sync finished");
    	JSONObject result = new JSONObject(responseData);
    	// The response must contain favourites, visits and comments arrays; if any is missing
    	// getJSONArray throws and the caller reports an error.
    	mDatabase.updateFavouritesFromSync(result.getJSONArray("favourites"));
    	mDatabase.updateVisitsFromSync(result.getJSONArray("visits"));
    	mDatabase.updateReviewsFromSync(result.getJSONArray("comments"));
    	int syncID = mLastSyncID;
    	// Without a syncid in the response the previous id is kept.
    	if (result.has("syncid")) {
    		syncID = result.getInt("syncid");
    	}  	
    	mDatabase.endSync(true);
    	mLastSyncID = syncID;
    	mLastSynced = new Date();
    	mDatabase.setSyncID(syncID);
    	mIsSyncing = false;
    	// The flag is cleared and then recomputed from the database, so it ends true only if the
    	// database still reports pending items after endSync(true).
    	mHasPending = false;
    	mLastSyncError = null;
    	updatePending();
    	notifyObservers();
    }

    /*
     *  Called on the UI thread
     */    
    private synchronized void onSyncError(String errorMessage) {
    	mLastSyncError = errorMessage;
		mDatabase.endSync(false);
		mIsSyncing = false;    	
		// A retry is scheduled only when there are unsent edits and a connection exists; without a
		// connection the connectivity timer takes over once the data connection comes back.
		if (hasPending() && canConnectToInternet()) {
		    // A new one-shot Timer is used for each retry, and the retry runs syncIfNeeded 300
		    // seconds later.
		    Timer t = new Timer();
		    TimerTask task = new TimerTask() {
				@Override
				public void run() {
					syncIfNeeded();
				}
		    };
            t.schedule(task, 1000 * mRetryConnectionTimeSeconds);
		}
    	notifyObservers();
    }
    
    /*
     * Returns 'true' if the passed in date has expired based on the input timeout.
     * Returns 'true' if the input date is null
     */
    private boolean secondsHaveExpired(Date d,int seconds) {
    	boolean result = true;
    	if (d!=null) {
    		Date now = new Date();
    		long ms = now.getTime() - d.getTime();
    		// Elapsed time equal to the limit still counts as not expired; for example, a date 299
    		// seconds old with a 300 second limit gives 299000 <= 300000, so the result is false.
    		if (ms<=seconds*1000) {
    			result = false;
    		}
    	}
    	return result;
    }
    
    public synchronized void syncIfNeeded() {
    	Log.v(LOGTAG, "Sync if needed");
    	// Pending edits always start a sync; without them a sync starts only when more than 1800
    	// seconds have passed since the last success and more than 300 seconds since the last
    	// attempt.
    	boolean needSync = mHasPending;
    	if (!needSync) {
    		// Example: last synced 40 minutes ago but last tried 2 minutes ago means no sync,
    		// because the 300 second retry window has not passed.
    		if (this.secondsHaveExpired(mLastSynced, mRefreshConnectionTimeSeconds))
    			if (this.secondsHaveExpired(mLastAttemptedSyncTime, mRetryConnectionTimeSeconds))
    				needSync = true;
    	}
    	if (needSync) {
    		startSync();
    	}
    }
    
	public void notifyObservers() {
	    // Observable only notifies after setChanged, so this override makes every call reach
	    // observers even when nothing differs.
	    setChanged();
	    super.notifyObservers();
	    clearChanged();
	}
 
    // called when a change has been done to favourites, visits, or reviews
    private synchronized void noteChanged() {
    	Log.d(LOGTAG, "My Guide changed");
    	// Marks the store pending before syncIfNeeded so that the edit always asks for a sync;
    	// startSync then decides whether one can actually run.
    	mHasPending = true;
    	syncIfNeeded();
	    notifyObservers();	
    }
    
    private boolean canConnectToInternet() {
    	ConnectivityManager mgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo info = mgr.getActiveNetworkInfo();
    	// A null NetworkInfo means no active network and counts as no connection.
    	return (info!=null && info.isConnected());
    }
     
    private void updatePending() {
    	// Only ever sets the flag; clearing it is left to onSyncFinished.
    	mHasPending = mHasPending || mDatabase.hasPending();
    }
    
    public void importVisits(String filename) {
    	// Visits, comments and favourites are written straight to the database as PUB locations
    	// without noteChanged, so importing them starts no sync and tells no observers.
    	ArrayList<Integer> visits = this.readVisits(filename);
    	if (visits != null) {
    		for (Integer locid : visits) {
	        	mDatabase.setVisited(true,locid,LocationType.PUB);
    		}
    	}
    }
    public void importComments(String filename) {
    	PubLocationComments comments = this.readComments(filename);
    	if (comments != null) {
    		ArrayList<Integer> ids = comments.getIds();
    		for (Integer locid : ids) {
    			String comment = comments.getComment(locid);
    			mDatabase.setReview(locid, LocationType.PUB, comment);
    		}
    	}
    }
    public void importFavourites(String filename) {
    	ArrayList<Integer> favourites = this.readFavourites(filename);
    	if (favourites != null) {
    		for (Integer locid : favourites) {
	        	mDatabase.addFavourite(locid,LocationType.PUB);
    		}
    	}
    }
    
    public void importRecents(String filename) {
    	ArrayList<RecentSearch> recents = this.readRecents(filename);
    	if (recents != null) {
    		for (RecentSearch recent : recents) {
	        	// Recents go through addSearch, so each item calls noteChanged and may start a
	        	// sync.
	        	this.addSearch(recent);
    		}
    	}
    }    
    
    private Object readObject(String filename) {
       Object result = null;
       try (FileInputStream fis = mContext.openFileInput(filename);
          ObjectInputStream ois = new ObjectInputStream(fis))
       {
   
          // Any failure, including a missing file or a class that cannot be deserialized, leaves
          // the result null.
          result = ois.readObject();
       }
       catch(Exception e) {
    	   // exception should be thrown if file does not exist. This is normal
       }		
       return result;
    }
        
    public ArrayList<Integer> readVisits(String filename) {
    	Object data = readObject(filename);
        // Only the outer type is checked; element types are not verified, and anything other than
        // an ArrayList gives null.
        if (data instanceof ArrayList<?>)
           data = (ArrayList<Integer>)data;
        else data = null;
        return (ArrayList<Integer>)data;	
    }
    public PubLocationComments readComments(String filename) {
    	Object data = readObject(filename);
        // Returns null when the file is missing or holds another type.
        if (data instanceof PubLocationComments)
           data = (PubLocationComments)data;
        else data = null;
        return (PubLocationComments)data;	
    }
    
    public ArrayList<Integer> readFavourites(String filename) {
     	Object data = readObject(filename);
        if (data instanceof ArrayList) {
           data = (ArrayList<Integer>)readObject(filename);
        } else {
        	data = null;
        }
        return (ArrayList<Integer>)data;	
    }
    
    public ArrayList<RecentSearch> readRecents(String filename) {
    	Object data = readObject(filename);
        // As with readVisits, a list of any element type passes this check.
        if (data instanceof ArrayList<?>)
           data = (ArrayList<RecentSearch>)data;
        else data = null;
        return (ArrayList<RecentSearch>)data;	
    }
    
    private void saveObject(String filename,Object object) {
       // MODE_PRIVATE replaces any existing file with the same name.
       try (FileOutputStream fos = mContext.openFileOutput(filename, Context.MODE_PRIVATE);
          ObjectOutputStream oos = new ObjectOutputStream(fos))
       {
          // Every exception is swallowed, so callers get no signal when a save fails.
          oos.writeObject(object);
       }
       catch(Exception e) {}
    }    
    public void saveVisits(String filename,ArrayList<Integer> visits) {
    	saveObject(filename,visits); 
    }
    public void saveComments(String filename,PubLocationComments comments) {
    	saveObject(filename,comments); 
    }    
    public void saveFavourites(String filename,ArrayList<Integer> favourites) {
    	saveObject(filename,favourites);
    }
    public void saveRecents(String filename,ArrayList<RecentSearch> recents) {
    	saveObject(filename,recents);
    }   
}
