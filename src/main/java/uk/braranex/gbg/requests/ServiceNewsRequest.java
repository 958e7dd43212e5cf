/*
 * Posts the last downloaded news version and the platform name. The reply is kept as a JSON array
 * in the public result field for the caller to read after the request completes.
 */
package uk.braranex.gbg.requests;

import com.braranex.nearme.ResponsePack;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

public class ServiceNewsRequest extends FormRequester {
	public ServiceNewsRequest(float lastVersionDownloaded)
	{
		version = lastVersionDownloaded;
	}
	public JSONArray result;
	private float version;
	public boolean isServerUrl() {
		return true;
	}
	public String getUrl() {
		return "servicenews.php";
	}
	public List<NameValuePair> getPostParams() {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("version", Float.toString(version)));
		nameValuePairs.add(new BasicNameValuePair("platform","android"));

		return nameValuePairs;
	}
	public ResponsePack handleResponse(String response) throws JSONException {
		// The whole body must be a JSON array or a JSONException is thrown. The returned pack only
		// signals success and carries a null body.
		result = new JSONArray(response);
		return new ResponsePack(ResponsePack.RESPONSE_OK, null);
	}
}
