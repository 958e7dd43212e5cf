/*
 * A single news entry that is parsed from a JSON object sent by the server or stored by the
 * controller. It is written back to JSON for storage and passed between screens as a Parcelable.
 * Missing or mistyped JSON fields fall back to null, 0 or false instead of failing the whole
 * entry. The parcel constructor must read fields in exactly the order writeToParcel writes them.
 */
package uk.braranex.gbg.servicenews;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class WhatsNewItem implements Parcelable {
	/**
	 * Android uses this static CREATOR to rebuild items from a parcel, for example when reading
	 * the intent's list extra.
	 */
	public static final Parcelable.Creator<WhatsNewItem> CREATOR = new Parcelable.Creator<WhatsNewItem>(){
		@Override
		public WhatsNewItem createFromParcel(Parcel source) {
			return new WhatsNewItem(source);
		}

		@Override
		public WhatsNewItem[] newArray(int size) {
			return new WhatsNewItem[size];
		}};
	private static final String KEY_TITLE = "title";
	private static final String KEY_URL = "url";
	private static final String KEY_URLTITLE = "url_title";
	private static final String KEY_CONTENT = "content";
	private static final String KEY_VERSION = "version";
	private static final String KEY_REMIND = "remind";
	private static final String KEY_REPEAT = "repeat";
	private static final String KEY_MIGRATE = "migrate";
	/**
	 * Written only by toJSONObject, so server objects lack this key and parse with urlViewed
	 * false.
	 */
	private static final String KEY_URLVIEWED = "WhatsNewItem.urlViewed";

	public String title, url, urlTitle, content;
	/**
	 * Serves as the sort key and as the identity used by the controller's setUrlViewed.
	 */
	public float versionNumber;
	public boolean urlViewed;
	/**
	 * remindTime and repeatTime are intervals in seconds, where 0 means off.
	 */
	public int remindTime;
	public int repeatTime;
	public boolean isMigrateMessage;
	public boolean isMigrateActive;

	public WhatsNewItem(JSONObject jsonObject) {
		try {
			title = jsonObject.getString(KEY_TITLE);
		} catch (JSONException e) {
			title = null;
		}
		try {
			content = jsonObject.getString(KEY_CONTENT);
		} catch (JSONException e) {
			content = null;
		}
		try {
			url = jsonObject.getString(KEY_URL);
		} catch (JSONException e) {
			url = null;
		}
		try {
			urlTitle = jsonObject.getString(KEY_URLTITLE);
		} catch (JSONException e) {
			urlTitle = null;
		}
		try {
			// The JSON double is narrowed to float, so nearby values can compare equal after the
			// cast.
			versionNumber = (float)jsonObject.getDouble(KEY_VERSION);
		} catch (JSONException e) {
			versionNumber = 0;
		}
		try {
			remindTime = jsonObject.getInt(KEY_REMIND);
		} catch (JSONException e) {
			remindTime = 0;
		}
		try {
			repeatTime = jsonObject.getInt(KEY_REPEAT);
		} catch (JSONException e) {
			repeatTime = 0;
		}
		// The key's presence alone marks a migrate message. Its value decides activity: an int is
		// tried first, then a boolean. For example, 2 means active, and true fails getInt but
		// passes getBoolean.
		isMigrateMessage = jsonObject.has(KEY_MIGRATE);
		if (isMigrateMessage) {
			try {
				// Either
				// "migrate": 0
				// or
				// "migrate": 1
				isMigrateActive = jsonObject.getInt(KEY_MIGRATE) != 0;
			} catch (JSONException e) {
				try {
					// or
		    		// "migrate": false,
					isMigrateActive = jsonObject.getBoolean(KEY_MIGRATE);
				} catch (JSONException e2) {
					isMigrateActive = false;
				}
			}
		}
		try {
			// The has() test returns false for a missing key without going through the exception
			// path.
			urlViewed = jsonObject.has(KEY_URLVIEWED) && jsonObject.getBoolean(KEY_URLVIEWED);
		} catch (JSONException e) {
			urlViewed = false;
		}
	}

	public WhatsNewItem(Parcel parcel) {
		title = readStringFromParcel(parcel);
		content = readStringFromParcel(parcel);
		url = readStringFromParcel(parcel);
		urlTitle = readStringFromParcel(parcel);
		versionNumber = parcel.readFloat();
		remindTime = parcel.readInt();
		repeatTime = parcel.readInt();
		// Booleans travel as single bytes, and only the value 1 reads back as true.
		isMigrateMessage = parcel.readByte() == (byte)1;
		isMigrateActive = parcel.readByte() == (byte)1;
		urlViewed = parcel.readByte() == (byte)1;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags apply.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int writeFlags) {
		writeStringToParcel(parcel, title);
		writeStringToParcel(parcel, content);
		writeStringToParcel(parcel, url);
		writeStringToParcel(parcel, urlTitle);
		parcel.writeFloat(versionNumber);
		parcel.writeInt(remindTime);
		parcel.writeInt(repeatTime);
		parcel.writeByte((byte) (isMigrateMessage ? 1: 0));
		parcel.writeByte((byte) (isMigrateActive ? 1: 0));
		parcel.writeByte((byte) (urlViewed ? 1: 0));
	}

	/**
	 * A presence byte comes before each string so that a null survives the round trip.
	 * readStringFromParcel must consume the same byte.
	 */
	private void writeStringToParcel(Parcel p, String s) {
		p.writeByte((byte) (s != null ? 1 : 0));
		if (s != null) {
			p.writeString(s);
		}
	}
	
	private String readStringFromParcel(Parcel p) {
		if (p.readByte() == (byte)1) {
			return p.readString();
		} else {
			return null;
		}
	}

	/**
	 * org.json's put with a null value removes the key, so null strings are omitted and read back
	 * as null through the catch branches. The migrate key is written as 1 or 0 only for migrate
	 * messages, which keeps isMigrateMessage intact after a reload.
	 */
	public Object toJSONObject() {
		JSONObject o = new JSONObject();
		try {
			o.put(KEY_TITLE, title);
			o.put(KEY_CONTENT, content);
			o.put(KEY_URL, url);
			o.put(KEY_URLTITLE, urlTitle);
			o.put(KEY_VERSION, versionNumber);
			o.put(KEY_REMIND, remindTime);
			o.put(KEY_REPEAT, repeatTime);
			if (isMigrateMessage) {
				o.put(KEY_MIGRATE, isMigrateActive ? 1 : 0);
			}
			o.put(KEY_URLVIEWED, urlViewed);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return o;
	}
}
