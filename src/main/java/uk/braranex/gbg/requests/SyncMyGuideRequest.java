/*
 * Sends a JSON object as the raw body of a POST to the sync endpoint and keeps the parsed JSON
 * reply in result. It implements Requester directly so it can write a JSON body for either HTTP
 * client.
 */
package uk.braranex.gbg.requests;

import android.util.Log;

import com.braranex.nearme.ResponsePack;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncMyGuideRequest implements Requester {
	private static final String LOGTAG = "SyncMyGuideRequest";
	JSONObject result;
	JSONObject data;
	public SyncMyGuideRequest(JSONObject data)
	{
		Log.d(LOGTAG, "Create: " + data.toString());
		this.data = data;
	}
	public boolean isServerUrl() {
		return true;
	}
	public String getUrl() {
		return "syncmyguide.php";
	}
	public ResponsePack handleResponse(String response) throws JSONException {
		Log.d(LOGTAG, "Result: " + response);
		// A body that is not a JSON object throws JSONException. On success, the raw text is also
		// returned as the pack's body.
		result = new JSONObject(response);
		return new ResponsePack(ResponsePack.RESPONSE_OK, response);
	}
	public void addRequestData(HttpPost postRequest) throws IOException {
		Log.d(LOGTAG, "Sync data: " + data.toString());
		postRequest.setEntity(new StringEntity(data.toString()));
		postRequest.addHeader("Content-Type", "application/json");
	}
	@Override
	public void addRequestData(HttpURLConnection conn) throws IOException {
		Log.d(LOGTAG, "Sync data: " + data.toString());
		// Output must be enabled before getOutputStream is called, and the content type must be
		// set before the body is written, since opening the stream connects.
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/json");
		OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
		out.write(data.toString());
		out.flush();
	}
}
