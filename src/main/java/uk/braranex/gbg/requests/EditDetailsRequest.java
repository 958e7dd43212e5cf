/*
 * Describes one POST to the server's usereditdetails.php. The current email and password identify
 * the account, and newemail and newpassword carry the replacement values. The JSON reply becomes
 * an error carrying its "msg" text when "result" is "failed" in any letter case, and otherwise a
 * success with an empty body.
 */
package uk.braranex.gbg.requests;

import com.braranex.nearme.ResponsePack;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class EditDetailsRequest extends JsonPackRequester {
	private String mEmail;
	private String mPassword;
	private String mNewEmail;
	private String mNewPassword;
	public EditDetailsRequest(String email, String password, String newEmail, String newPassword)
	{
		mEmail = email;
		mPassword = password;
		mNewEmail = newEmail;
		mNewPassword = newPassword;
	}
	public boolean isServerUrl() {
		return true;
	}
	public String getUrl() {
		return "usereditdetails.php";
	}
	public List<NameValuePair> getPostParams() {
		// Capacity 4 matches the four fields added below.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
		nameValuePairs.add(new BasicNameValuePair("email",mEmail));
		nameValuePairs.add(new BasicNameValuePair("password",mPassword));
		nameValuePairs.add(new BasicNameValuePair("newemail",mNewEmail));
		nameValuePairs.add(new BasicNameValuePair("newpassword",mNewPassword));
		return nameValuePairs;
	}
	public ResponsePack handleResult(JSONObject jObject) throws JSONException {
		// Any other "result" value counts as success; a reply with no "result" key makes getString
		// throw JSONException to the caller.
		return jObject.getString("result").equalsIgnoreCase("failed")
		?
		new ResponsePack(ResponsePack.RESPONSE_ERROR, jObject.getString("msg"))
		:
		new ResponsePack(ResponsePack.RESPONSE_OK,"");
	}
}
