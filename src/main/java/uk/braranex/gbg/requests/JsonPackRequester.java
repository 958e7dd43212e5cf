/*
 * Parses the whole reply as one JSON object and passes it to the subclass, which chooses the
 * response code.
 */
package uk.braranex.gbg.requests;

import com.braranex.nearme.ResponsePack;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonPackRequester extends FormRequester {
	public abstract ResponsePack handleResult(JSONObject jObject) throws JSONException;
	public ResponsePack handleResponse(String respData) throws JSONException {
		return handleResult(new JSONObject(respData));
	}
}
