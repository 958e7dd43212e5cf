/*
 * Builds the form POST that registers a new account with an email, a password and a subscription
 * day count. The JSON reply maps to code 1 with the server message or to code 0 with the
 * subscription end value.
 */
package uk.braranex.gbg.requests;

import com.braranex.nearme.ResponsePack;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterUserRequest extends JsonPackRequester {
	private String mEmail;
	private String mPassword;
	private int mDays;
	public RegisterUserRequest(String email, String pwd, int subDays)
	{
		mEmail = email;
		mPassword = pwd;
		mDays = subDays;
	}
	public boolean isServerUrl() {
		return true;
	}
	public String getUrl() {
		return "userregister.php";
	}
	public List<NameValuePair> getPostParams() {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
		nameValuePairs.add(new BasicNameValuePair("email",mEmail));
		nameValuePairs.add(new BasicNameValuePair("password",mPassword));
		// Any positive day count sends retroUserID as 2147483647, and zero or a negative count
		// sends "0". For example, subDays 30 posts retroUserID=2147483647 and daysExtended=30,
		// while subDays 0 posts 0 for both.
		if (mDays>0)
		{
			int retroUid=2147483647; 
			nameValuePairs.add(new BasicNameValuePair("retroUserID",""+retroUid));
		}
		else
		{
			nameValuePairs.add(new BasicNameValuePair("retroUserID","0"));
		}
		nameValuePairs.add(new BasicNameValuePair("daysExtended",String.valueOf(mDays)));
		return nameValuePairs;
	}
	public ResponsePack handleResult(JSONObject jObject) throws JSONException {
		// A "failed" result in any letter case selects code 1; a missing key throws JSONException.
		return jObject.getString("result").equalsIgnoreCase("failed")
		?
		new ResponsePack(1, jObject.getString("msg"))
		:
		new ResponsePack(0,jObject.getString("subscriptionTill"));
	}
}
