/*
 * Sends a place text to the server's geocode.php and turns the reply into GeoLoc entries. They are
 * kept in the public result field, which ServerInterface.geocode reads after processRequest
 * returns.
 */
package uk.braranex.gbg.requests;

import com.braranex.nearme.GeoLoc;
import com.braranex.nearme.ResponsePack;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeocodeRequest extends FormRequester {
	public ArrayList<GeoLoc> result;
	private String mText;
	public GeocodeRequest(String text)
	{
		mText = text;
	}
	public boolean isServerUrl() {
		return true;
	}
	public String getUrl() {
		return "geocode.php";
	}
	public List<NameValuePair> getPostParams() {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("q",mText));
		return nameValuePairs;
	}
	/**
	 * Expects an object with a results array of name, lat and lon entries; an empty array gives an
	 * empty list. A missing key throws JSONException after result has been assigned, leaving it
	 * partly filled.
	 */
	public ResponsePack handleResponse(String response) throws JSONException {
		JSONArray places = new JSONObject(response).getJSONArray("results");
		result = new ArrayList<GeoLoc>(places.length());
		for (int i = 0; i < places.length(); i++) {
			JSONObject place = places.getJSONObject(i);
			result.add(new GeoLoc(place.getString("name"), place.getDouble("lat"), place.getDouble("lon")));
		}
		return new ResponsePack(ResponsePack.RESPONSE_OK, response);
	}
}
