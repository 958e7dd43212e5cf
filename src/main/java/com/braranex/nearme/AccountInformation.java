/*
 * Holds the current account fields and saves them as one JSON object, reading through a Reader and
 * writing through a Writer. Two constructors copy fields from the older AccountDetails and
 * AccountDetailsFull formats, leaving the fields they lack at their defaults, so older saved data
 * can be carried forward. Helper checks report whether the subscription is still current, whether
 * a legacy ID is set and whether both credentials are present.
 */
package com.braranex.nearme;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used for storage of account details
 *
 */
public class AccountInformation {
	public String email = null;
	public String password = null;
	public long expiryTime = 0;
	public long legacyUID = 0;
	public int deviceID = 0;
	public int userID = 0;
	public boolean emailConfirmed = false;

    public AccountInformation() {
    }
	
	public AccountInformation(AccountDetails old_details) {
		email = old_details.email;
		password = old_details.password;
		expiryTime = old_details.expiryTime;
	}

	public AccountInformation(AccountDetailsFull old_details) {
		email = old_details.email;
		password = old_details.password;
		expiryTime = old_details.expiryTime;
		legacyUID = old_details.legacyUID;
	}
	
	public AccountInformation(Reader reader) throws IOException, JSONException {
		load(reader);
	}

	/**
	 * Joins all lines without their line breaks before parsing. Email, password, expiry and
	 * legacyUID are required, and a missing one throws JSONException out of the constructor.
	 */
	private void load(Reader fis) throws IOException, JSONException {
		BufferedReader reader = new BufferedReader(fis);

		String results = "";
		while (true) {
			String line = reader.readLine();
			if (line == null) {
				break;
			}
			results += line;
		}

		JSONObject json = new JSONObject(results);
		
		email = json.getString("email");
		password = json.getString("password");
		expiryTime = json.getLong("expiry");
		legacyUID = json.getLong("legacyUID");

		// The later fields are optional, so files written without them still load. A value that is
		// present but has the wrong type keeps the default of 0 or false.
		if (json.has("deviceID")) {
			try {
				deviceID = json.getInt("deviceID");
			} catch (JSONException e) {
				// Ignore - data is corrupt				
			}
		}

		if (json.has("userID")) {
			try {
				userID = json.getInt("userID");
			} catch (JSONException e) {
				// Ignore - data is corrupt				
			}
		}
		
		if (json.has("emailConfirmed")) {
			try {
				emailConfirmed = json.getBoolean("emailConfirmed");
			} catch (JSONException e) {
				// Ignore - data is corrupt				
			}
		}
	}

	public void save(Writer fos) throws IOException, JSONException {
		JSONObject json = new JSONObject();
		json.put("email", email);
		json.put("password", password);
		json.put("expiry", expiryTime);
		json.put("legacyUID", legacyUID);
		json.put("deviceID", deviceID);
		json.put("userID", userID);
		json.put("emailConfirmed", emailConfirmed);
		
		fos.write(json.toString());
	}

	/**
	 * expiryTime is in seconds, so the current milliseconds are divided by 1000. For example,
	 * 5,000,123 ms becomes 5,000 s, and an expiry of exactly 5,000 already counts as expired.
	 */
	public boolean hasValidSubscription() {
		// convert now to seconds from epoc
		return (expiryTime > (System.currentTimeMillis()/1000));
	}

	public boolean hasLegacyUID() {
		return (legacyUID != 0);
	}

	public boolean hasAccount() {
		return (email != null && password != null);
	}
	
}
