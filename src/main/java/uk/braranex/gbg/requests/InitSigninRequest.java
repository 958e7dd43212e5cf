/*
 * First step of sign-in: posts the email to userinitsignin.php and keeps the salt from an OK
 * reply. token() combines a hashed password with that salt, so it needs a successful response
 * first.
 */
package uk.braranex.gbg.requests;

import com.braranex.nearme.ResponsePack;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import uk.braranex.gbg.util.MD5;

public class InitSigninRequest extends JsonPackRequester {
	private String mEmail;
	private String mSalt;
	public InitSigninRequest(String email)
	{
		mEmail = email;
	}
	public boolean isServerUrl() {
		return true;
	}
	public String getUrl() {
		return "userinitsignin.php";
	}
	public List<NameValuePair> getPostParams() {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("email",mEmail));
		return nameValuePairs;
	}
	public ResponsePack handleResult(JSONObject jObject) throws JSONException {
		// Any result other than OK returns the server's message as an error and leaves mSalt
		// unset.
		if (!jObject.getString("result").equals("OK"))
		{
			return new ResponsePack(ResponsePack.RESPONSE_ERROR, jObject.getString("message"));
		}
		mSalt = jObject.getString("salt");
		return new ResponsePack(ResponsePack.RESPONSE_OK, mSalt);
	}
	public String token(String md5Password) {
		// The token is the MD5 of md5Password followed by the salt.
		return MD5.fromString(md5Password + mSalt);
	}
}
