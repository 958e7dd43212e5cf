/*
 * Contract that each server request implements: where it is sent, how it writes its body for
 * either HTTP client, and how the raw reply text becomes a ResponsePack.
 */
package uk.braranex.gbg.requests;

import com.braranex.nearme.ResponsePack;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONException;

public interface Requester {
	public boolean isServerUrl();
	public String getUrl();
	void addRequestData(HttpPost postRequest) throws IOException;
	void addRequestData(HttpURLConnection conn) throws IOException;
	ResponsePack handleResponse(String respData) throws JSONException;
}
