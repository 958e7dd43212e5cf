/*
 * Submits an activation code for an email as a form POST. The JSON reply maps to code 1 with the
 * server reason or to code 0 with the new subscription end.
 */
package uk.braranex.gbg.requests;

import com.braranex.nearme.ResponsePack;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SubmitCodeRequest extends JsonPackRequester {
	private String mEmail;
	private String mCode;
	public SubmitCodeRequest(String email, String code)
	{
		mEmail = email;
		mCode = code;
	}
	public boolean isServerUrl() {
		return true;
	}
	public String getUrl() {
		return "useractivationcode.php";
	}
	public List<NameValuePair> getPostParams() {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("email",mEmail));
		nameValuePairs.add(new BasicNameValuePair("activationcode",mCode));
		return nameValuePairs;
	}
	public ResponsePack handleResult(JSONObject jObject) throws JSONException {
		// Failure text comes from reason, not msg. On success, subscriptionTill is read as an int
		// and returned as its decimal string, so 12345 becomes "12345". A non-integer value throws
		// JSONException.
		return jObject.getString("result").equalsIgnoreCase("failed")
		?
		new ResponsePack(1, jObject.getString("reason"))
		:
		new ResponsePack(0,""+jObject.getInt("subscriptionTill"));
	}
}
