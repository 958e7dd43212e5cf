/*
 * Describes the second sign-in step: a POST carrying the email, a password token and a device ID.
 * It also sends the device name, OS name, OS version and app version, read from Utilities each
 * time the parameters are built. NetworkLogin reads the parsed json field afterwards.
 */
package uk.braranex.gbg.requests;

import com.braranex.nearme.Utilities;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SigninRequest extends JsonRequester {
	String mEmail;
	String mToken;
	int mDeviceID;
	public SigninRequest(String email, String token, int deviceID)
	{
		mEmail = email;
		mToken = token;
		mDeviceID = deviceID;
	}
	public boolean isServerUrl() {
		return true;
	}
	public String getUrl() {
		return "usersignin.php";
	}
	public List<NameValuePair> getPostParams() {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("email",mEmail));
		// The value sent as password is the token passed in, which NetworkLogin derives from the
		// MD5 of the user's password.
		nameValuePairs.add(new BasicNameValuePair("password",mToken));
		nameValuePairs.add(new BasicNameValuePair("deviceid",String.valueOf(mDeviceID)));
		String deviceName = Utilities.deviceName();
		String osName = Utilities.osName();
		String osVersion = Utilities.osVersion();
		String appVersion = Utilities.appVersion();
		nameValuePairs.add(new BasicNameValuePair("devicename", deviceName));
		nameValuePairs.add(new BasicNameValuePair("osname", osName));
		nameValuePairs.add(new BasicNameValuePair("osversion", osVersion));
		nameValuePairs.add(new BasicNameValuePair("appversion", appVersion));
		return nameValuePairs;
	}
}
