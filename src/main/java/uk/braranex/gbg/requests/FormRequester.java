/*
 * Sends a requester's parameters as a UTF-8 URL-encoded form, either as an HttpPost entity or
 * written into an HttpURLConnection body; subclasses supply only the pairs.
 */
package uk.braranex.gbg.requests;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;

public abstract class FormRequester implements Requester {
	public abstract List<NameValuePair> getPostParams();
	public void addRequestData(HttpPost postRequest) throws IOException {
		postRequest.setEntity(new UrlEncodedFormEntity(getPostParams(), "UTF-8"));
	}
	public void addRequestData(HttpURLConnection conn) throws IOException {
		byte[] form = URLEncodedUtils.format(getPostParams(), "UTF-8").getBytes("UTF-8");
		// setDoOutput must come before getOutputStream. The stream is flushed and left open for
		// the connection to send.
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = conn.getOutputStream();
		out.write(form);
		out.flush();
	}
}
