/*
 * Builds a form POST requesting a password-change email for one address. The JSON reply maps to
 * RESPONSE_ERROR with the server message or to RESPONSE_OK with an empty body.
 */
package uk.braranex.gbg.requests;

import com.braranex.nearme.ResponsePack;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordRequest extends JsonPackRequester {
	private String mEmail;
	public ResetPasswordRequest(String email)
	{
		mEmail = email;
	}
	public boolean isServerUrl() {
		return true;
	}
	public String getUrl() {
		return "userrequestchangepassword.php";
	}
	public List<NameValuePair> getPostParams() {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("email",mEmail));
		return nameValuePairs;
	}
	public ResponsePack handleResult(JSONObject jObject) throws JSONException {
		// The failure test ignores letter case. A reply missing result, or missing msg on failure,
		// throws JSONException.
		return jObject.getString("result").equalsIgnoreCase("failed")
		?
		new ResponsePack(ResponsePack.RESPONSE_ERROR, jObject.getString("msg"))
		:
		new ResponsePack(ResponsePack.RESPONSE_OK,"");
	}
}
