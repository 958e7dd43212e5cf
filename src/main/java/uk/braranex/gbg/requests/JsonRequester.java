/*
 * Keeps the parsed reply in json and reports OK; a reply that is not a JSON object throws instead.
 */
package uk.braranex.gbg.requests;

import com.braranex.nearme.ResponsePack;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonRequester extends FormRequester {
	public JSONObject json;
	public ResponsePack handleResponse(String respData) throws JSONException {
		json = new JSONObject(respData);
		return new ResponsePack(ResponsePack.RESPONSE_OK, respData);
	}
}
