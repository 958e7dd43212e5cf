/*
 * Describes a one-year subscription purchase as a form POST to a server-relative endpoint and
 * turns the JSON reply into a ResponsePack.
 */
package uk.braranex.gbg.requests;

import com.braranex.nearme.ResponsePack;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseYearRequest extends JsonPackRequester {
	String mEmail;
	String mTransactionId;
	public PurchaseYearRequest(String email,String transactionId)
	{
		mEmail = email;
		mTransactionId = transactionId;
	}
	public boolean isServerUrl() {
		return true;
	}
	public String getUrl() {
		return "usersubscribe.php";
	}
	public List<NameValuePair> getPostParams() {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("email",mEmail));
		// The day count, log flag and product ID are fixed; only the email and transaction ID vary
		// per request.
		nameValuePairs.add(new BasicNameValuePair("daysExtended","366"));
		nameValuePairs.add(new BasicNameValuePair("logAndroid","1"));
		nameValuePairs.add(new BasicNameValuePair("androidProductID","oneyear_1"));
		nameValuePairs.add(new BasicNameValuePair("androidTransactionID",mTransactionId));
		return nameValuePairs;
	}
	public ResponsePack handleResult(JSONObject jObject) throws JSONException {
		// A result of "failed" in any letter case gives code 1 with msg. Any other result gives
		// code 0 with subscriptionTill as the body. A missing result, msg or subscriptionTill key
		// throws JSONException.
		return jObject.getString("result").equalsIgnoreCase("failed")
		?
		new ResponsePack(1, jObject.getString("msg"))
		:
		new ResponsePack(0,jObject.getString("subscriptionTill"));
	}
}
