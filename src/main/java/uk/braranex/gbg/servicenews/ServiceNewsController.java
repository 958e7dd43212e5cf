/*
 * Keeps the news items and when they were last shown, persisted in a private SharedPreferences
 * file named "ServiceNews". It decides which items are due to be shown. The constructor restores
 * the saved state and then starts a background thread that asks the server for items newer than
 * lastVersionDownloaded. That thread retries until it gets an OK response. New items are merged on
 * the main thread and shown over the current activity if any qualify. Showing records the
 * downloaded version and the current time as viewed.
 */
package uk.braranex.gbg.servicenews;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.braranex.nearme.GBGApplication;
import com.braranex.nearme.ResponsePack;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import uk.braranex.gbg.TrackedActivity;
import uk.braranex.gbg.network.ServerInterface;
import uk.braranex.gbg.requests.ServiceNewsRequest;

public class ServiceNewsController {
	private static final String TAG = "ServiceNewsController";
	/**
	 * Held in memory and mirrored as a JSON array under KEY_Items by save().
	 */
	private ArrayList<WhatsNewItem> items;
	/**
	 * Highest version ever received; it is sent as the lower bound of each server request.
	 */
	private float lastVersionDownloaded = 0;
	/**
	 * Any item above this version counts as unseen.
	 */
	private float lastVersionViewed = 0;
	/**
	 * Null means nothing has been shown since the last download, so repeat and reminder items are
	 * due at once.
	 */
	private Date lastViewedTime;
	private static String KEY_LastVersionDownloaded = "lastVersionDownloaded";
	private static String KEY_LastVersionViewed = "lastVersionViewed";
	private static String KEY_LastViewedTime = "lastViewedTime";
	private static String KEY_Items = "items";
	private SharedPreferences prefs;
	private final int mRetryConnectionTimeSeconds;
	
	public ServiceNewsController(Context ctx) {
		// Delay between failed requests: 300 seconds, or 5 minutes.
		mRetryConnectionTimeSeconds = 300;
		Log.d(TAG, "construct");
		items = new ArrayList<WhatsNewItem>(0);
		
		prefs = ctx.getSharedPreferences("ServiceNews", Context.MODE_PRIVATE);

		lastVersionDownloaded = prefs.getFloat(KEY_LastVersionDownloaded, 0);
		lastVersionViewed = prefs.getFloat(KEY_LastVersionViewed, 0);
		// The contains test keeps an absent key as null instead of turning the default 0 into a
		// 1970 date.
		if (prefs.contains(KEY_LastViewedTime)) {
			long viewedTime = prefs.getLong(KEY_LastViewedTime, 0);
			lastViewedTime = new Date(viewedTime);
		} else {
			lastViewedTime = null;
		}
		
		load();
		
		// Runs after load(), so the thread's request uses the restored lastVersionDownloaded.
		startNetworkUpdate();
	}

	private void show(Activity activity, ArrayList<WhatsNewItem> items) {
		Intent intent = new Intent(activity, ServiceNewsActivity.class);
		// Every item shown is a Parcelable, so the whole list travels as an intent extra.
		intent.putExtra(ServiceNewsActivity.INTENT_ITEMS, items);
		activity.startActivity(intent);
		
		// Remember that we have looked at these
		lastVersionViewed = lastVersionDownloaded;
		lastViewedTime = new Date();
		SharedPreferences.Editor prefEd = prefs.edit();
		prefEd.putFloat(KEY_LastVersionViewed, lastVersionViewed);
		prefEd.putLong(KEY_LastViewedTime, lastViewedTime.getTime());
		prefEd.apply();
	}
	
	public void showIfNeeded(Activity activity) {
		ArrayList<WhatsNewItem> displayItems = itemsToDisplay();
		if (displayItems.size() == 0) {
			return;
		}
		show(activity, displayItems);
	}

	public void showAll(Activity activity) {
		// Passes the live list, not the due subset.
		show(activity, items);
	}

	public ArrayList<WhatsNewItem> itemsToDisplay() {
		ArrayList<WhatsNewItem> displayItems = new ArrayList<WhatsNewItem>(items.size());
		for (WhatsNewItem i: items) {
			if (shouldView(i)) {
				displayItems.add(i);
			}
		}
		return displayItems;
	}
	
	/**
	 * Three tests are applied in order: the item is newer than the last viewed version; its repeat
	 * interval has passed; or it has an unvisited URL whose reminder interval has passed.
	 * Intervals are in seconds and are compared in milliseconds.
	 */
	private boolean shouldView(WhatsNewItem item) {
		// Is this a new version we haven't shown?
		if (item.versionNumber > lastVersionViewed) {
			return true;
		}
		
		// Is the item repeatable (a notice) and haven't we viewed once already 
		if (item.repeatTime != 0) {
			if (lastViewedTime == null) {
				return true;
			}
			
			// Have we had it long enough since our last view?
			long interval = new Date().getTime() - lastViewedTime.getTime();
			// The 1000L keeps the product in long arithmetic. Example: repeatTime 3600 gives
			// 3,600,000 ms, so a view two hours ago (7,200,000 ms) qualifies.
			if (interval >= item.repeatTime * 1000L) {
				return true;
			}
		}

		// Is the item a URL?  If so, has it been visited yet and has it been long enough since our last view?
		if (item.url != null && !item.urlViewed && item.remindTime != 0) {
			if (lastViewedTime == null) {
				return true;
			}
			long interval = new Date().getTime() - lastViewedTime.getTime();
			if (interval >= item.remindTime * 1000L) {
				return true;
			}
		}
		return false;
	}

	private void removeMigrateMessages() {
		Iterator<WhatsNewItem> i = items.iterator();
		while (i.hasNext()) {
			WhatsNewItem item = i.next();
			if (item.isMigrateMessage) {
				i.remove();
			}
		}
	}

	/**
	 * Items are appended with no de-duplication. Each incoming migrate message first clears every
	 * migrate message already in the list, including earlier ones in the same batch. For a batch
	 * [M1, M2], only M2 remains.
	 */
	private void addItems(List<WhatsNewItem> newItems) {
		float lastVersion = lastVersionDownloaded;
		for (WhatsNewItem item: newItems) {
			if (item.isMigrateMessage) {
				removeMigrateMessages();
			}
			
			items.add(item);
			lastVersion = Math.max(lastVersion, item.versionNumber);
		}
		// Remember the highest version, and that if we ever viewed a repeatable thing this version wasn't it.
		lastVersionDownloaded = lastVersion;
		// Clearing the viewed time makes repeat and reminder items due again after every download.
		lastViewedTime = null;
		
		SharedPreferences.Editor prefEd = prefs.edit();
		prefEd.putFloat(KEY_LastVersionDownloaded, lastVersionDownloaded);
		prefEd.remove(KEY_LastViewedTime);
		prefEd.apply();
		
		save();
	}

	/**
	 * Called when something has changed about these
	 *
	 * Just stores in JSON format
	 */
	private void save() {
		SharedPreferences.Editor editor = prefs.edit();
		// Removing the key for an empty list means load() later leaves the list empty.
		if (items.size() == 0) {
			editor.remove(KEY_Items);
		} else {
			JSONArray a = new JSONArray();
			for (int i = 0; i < items.size(); i++) {
				a.put(items.get(i).toJSONObject());
			}
			editor.putString(KEY_Items, a.toString());
		}
		editor.apply();
	}
	
	private void load() {
		if (prefs.contains(KEY_Items)) {
			String json = prefs.getString(KEY_Items, null);
			if (json != null) {
				JSONArray a;
				try {
					a = new JSONArray(json);
					// The field is replaced only after every element parses, so a JSON error
					// leaves the current list unchanged.
					ArrayList<WhatsNewItem>items = new ArrayList<WhatsNewItem>(a.length());
					for (int i = 0; i < a.length(); i++) {
						WhatsNewItem item = new WhatsNewItem(a.getJSONObject(i));
						items.add(item);
					}
					this.items = items;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void startNetworkUpdate() {
        new Thread(new Runnable() {
			@Override
			public void run() {
				doNetworkUpdate();
			}}).start();
	}

	/**
	 * Loops until an OK response arrives or the sleep is interrupted. A non-OK response or any
	 * exception leads to a 300-second wait before the next attempt.
	 */
	private void doNetworkUpdate() {
		try {
			while (true) {
				try {
					ServerInterface server = GBGApplication.getInstance().getServerInterface();
					ServiceNewsRequest req = new ServiceNewsRequest(lastVersionDownloaded);
					ResponsePack p = server.processRequest(req);
					if (p.returnCode == ResponsePack.RESPONSE_OK) {
						Log.d(TAG, req.result.toString());
						final JSONArray results = req.result;
						if (results.length() != 0) {
							ArrayList<WhatsNewItem>items = new ArrayList<WhatsNewItem>(results.length());
							for (int i = 0; i < results.length(); i++) {
								WhatsNewItem item = new WhatsNewItem(results.getJSONObject(i));
								items.add(item);
							}
							final List<WhatsNewItem> newItems = items;
							// addItems and showIfNeeded change the shared list and start an
							// activity, so they are posted to the main thread rather than run on
							// this worker.
							GBGApplication.getInstance().runOnMainThread(new Runnable() {
								@Override
								public void run() {
									addItems(newItems);
									Activity a = TrackedActivity.currentActivity;
									if (a != null) {
										showIfNeeded(a);
									}
								}});
						}
						// Any OK response ends the thread, even one with no items, so this
						// instance polls no further.
						return;
					}
					Log.d(TAG, p.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Wait before retrying the request
				Thread.sleep(1000 * mRetryConnectionTimeSeconds);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Matches by version number and updates only the first match, then saves. Several items with
	 * the same version would share this lookup.
	 */
	public void setUrlViewed(WhatsNewItem ni) {
		for (WhatsNewItem i: items) {
			if (i.versionNumber == ni.versionNumber) {
				i.urlViewed = true;
				save();
				return;
			}
		}
		Log.d(TAG, "Item not found when setting iurlViewed" + ni.versionNumber);
	}

	/**
	 * Shows the active migrate item alone if there is one, otherwise every stored item.
	 */
	public void showMigrate(Activity activity) {
		// Find the item to display
		WhatsNewItem item = getMigrateItem();
		if (item != null) {
			ArrayList<WhatsNewItem> items = new ArrayList<WhatsNewItem>(1);
			items.add(item);
			show(activity, items);
		} else {
			showAll(activity);
		}
	}

	public WhatsNewItem getMigrateItem() {
		for (WhatsNewItem i: items) {
			if (i.isMigrateActive) {
				return i;
			}
		}
		return null;
	}

	/**
	 * Gives the same answer as getMigrateItem() != null.
	 */
	public boolean isMigrateActive() {
		for (WhatsNewItem i: items) {
			if (i.isMigrateActive) {
				return true;
			}
		}
		return false;
	}
}
