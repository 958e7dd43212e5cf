/*
 * Sends each request as an HTTP POST and turns the reply into a ResponsePack. processRequest is
 * the one path: the requester supplies the URL and form body, and the reply body is read whether
 * the status is a success or an error. The requester then parses the body; a reply that fails to
 * parse becomes a bad-data pack carrying the raw text. The named methods only build the matching
 * request object, and geocode also returns the places the request collected while parsing.
 */
package uk.braranex.gbg.network;

import android.content.Context;

import com.braranex.nearme.GeoLoc;
import com.braranex.nearme.R;
import com.braranex.nearme.ResponsePack;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;

import uk.braranex.gbg.requests.EditDetailsRequest;
import uk.braranex.gbg.requests.GeocodeRequest;
import uk.braranex.gbg.requests.PurchaseYearRequest;
import uk.braranex.gbg.requests.ReconfirmEmailRequest;
import uk.braranex.gbg.requests.RegisterUserRequest;
import uk.braranex.gbg.requests.Requester;
import uk.braranex.gbg.requests.ResetPasswordRequest;
import uk.braranex.gbg.requests.SubmitCodeRequest;

public class ServerInterface
{
	/**
	 * Used for both the connect and read timeouts: 30 seconds each.
	 */
	private static final int TIMEOUT_MS = 30000;
	private final String mBaseUrl;

	public ServerInterface(Context context)
	{
		// Base for relative requester paths, read once from resources.
		mBaseUrl = context.getString(R.string.server_url);
	}

	public ResponsePack processRequest(Requester requester) throws IOException
	{
		// Relative paths such as geocode.php are appended to the base URL; otherwise the
		// requester's URL is used as given.
		String url = requester.isServerUrl() ? mBaseUrl + requester.getUrl() : requester.getUrl();
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try
		{
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			conn.setRequestMethod("POST");
			// The body must be written before getResponseCode(), which sends the request.
			requester.addRequestData(conn);
			// Status 400 and above is read from the error stream, so the server's message still
			// reaches the requester.
			String body = read(conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream());
			try
			{
				return requester.handleResponse(body);
			}
			catch (JSONException e)
			{
				// A JSONException is not thrown on; the raw body is kept in the returned pack.
				return new ResponsePack(ResponsePack.RESPONSE_BADDATA, body);
			}
		}
		finally
		{
			// disconnect() runs even when writing, reading or parsing throws, and an IOException
			// still reaches the caller.
			conn.disconnect();
		}
	}

	private static String read(InputStream in) throws IOException
	{
		// getErrorStream() returns null when there is no error body; that reads as an empty
		// string.
		if (in == null)
			return "";
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0)
			bytes.write(buffer, 0, n);
		in.close();
		// The whole body is buffered in memory and then decoded as UTF-8.
		return bytes.toString("UTF-8");
	}

	public ResponsePack purchaseTwelveMonths(String email, String transactionId) throws IOException
	{
		return processRequest(new PurchaseYearRequest(email, transactionId));
	}

	public ResponsePack resendConfirmEmail(String email) throws IOException
	{
		return processRequest(new ReconfirmEmailRequest(email));
	}

	public ResponsePack submitCode(String email, String code) throws IOException
	{
		return processRequest(new SubmitCodeRequest(email, code));
	}

	public ResponsePack registerUser(String email, String password, int days) throws IOException
	{
		return processRequest(new RegisterUserRequest(email, password, days));
	}

	public ResponsePack resetPassword(String email) throws IOException
	{
		return processRequest(new ResetPasswordRequest(email));
	}

	public ResponsePack editDetails(String email, String password, String newEmail, String newPassword) throws IOException
	{
		return processRequest(new EditDetailsRequest(email, password, newEmail, newPassword));
	}

	/**
	 * Places matching a name or postcode; null if the service's answer was not understood.
	 */
	public ArrayList<GeoLoc> geocode(String text) throws IOException
	{
		GeocodeRequest request = new GeocodeRequest(text);
		// request.result is filled by handleResponse inside processRequest, so it is read only
		// after that call returns.
		return processRequest(request).returnCode == ResponsePack.RESPONSE_OK ? request.result : null;
	}
}
