/*
 * Signs a user in with two server requests on the calling thread and reports the result on the
 * main thread. An InitSigninRequest for the email goes first. Only when it returns code 0 is the
 * password hashed with MD5 and turned into a token by that request, then sent with the stored
 * device ID in a SigninRequest. A successful reply is parsed on the main thread and copied into
 * the shared account details, which are then saved before onLoginComplete and logInSuccessful run.
 */
package uk.braranex.gbg.requests;

import android.util.Log;

import com.braranex.nearme.AccountInformation;
import com.braranex.nearme.GBGApplication;
import com.braranex.nearme.ResponsePack;

import org.json.JSONException;
import org.json.JSONObject;

import uk.braranex.gbg.network.ServerInterface;
import uk.braranex.gbg.util.MD5;

public class NetworkLogin extends CancellableNetworkThread {
    private final GBGApplication gbgApplication;
    private String mEmail;
	private String mPassword;
	private Delegate mCallback;
	public interface Delegate {
		void logInFailed(ResponsePack result);
		void logInSuccessful();
	}
	
	public NetworkLogin(GBGApplication gbgApplication,String email, String password, Delegate callback)
	{
		this.gbgApplication = gbgApplication;
		mEmail = email;
		mPassword = password;
		mCallback = callback;
	}
	public void run()
    {
    	ResponsePack response;
    	try
    	{
    		ServerInterface server = gbgApplication.getServerInterface();
    		InitSigninRequest initSigninRequest = new InitSigninRequest(mEmail);
    		response = server.processRequest(initSigninRequest);
    		// A nonzero code skips the second request and falls through to postError with this
    		// response.
    		if (response.returnCode == 0) {
    			String md5Password = MD5.fromString(mPassword);
    			String token = initSigninRequest.token(md5Password);
    			final SigninRequest signinRequest = new SigninRequest(mEmail,token,gbgApplication.getAccountDetails().deviceID);
    			response = server.processRequest(signinRequest);
    			if (response.returnCode==0)
    			{
    				// Parsing and account updates run on the main thread; a JSONException there is
    				// reported as code 2.
    				gbgApplication.runOnMainThread(new Runnable() {
						public void run() {
							try {
								handleResult(signinRequest.json);
							} catch (JSONException e) {
								postError(new ResponsePack(2, e.getMessage()));
							}
						}});
    				// Returning here stops the fall-through below, so a successful sign-in never
    				// also posts an error.
    				return;
    			}
    		}
    	}
        catch (Exception e)
        {
        	e.printStackTrace();
			
        	// Any exception from either request becomes code 3 with the exception message.
        	response = new ResponsePack(3,e.getMessage());
        }
		if (mCallback!=null)
		{
			postError(response);
		}
    }
    void postError(final ResponsePack response)
    {
        gbgApplication.runOnMainThread(new Runnable() {
        	public void run() {
        		// Checked again on the main thread because cancel may clear the delegate after
        		// this Runnable is queued.
        		if (mCallback!=null)
        		{
        			mCallback.logInFailed(response);
        		}
        	}});
    }

    private void handleResult(JSONObject json) throws JSONException {
		// A reply without a result key keeps this failure value and is reported as code 1.
		String result = "FAILED";
		if (json.has("result")) {
			result = json.getString("result");
		}
		if (!result.equals("OK")) {
			String message;
			if (json.has("message")) {
				message = json.getString("message");
			} else {
				message = "Server Error";
			}
			if (mCallback != null) {
				mCallback.logInFailed(new ResponsePack(1, message));
			}
			return;
		}
		boolean emailConfirmed = false;
		if (json.has("email_confirmed")) {
			emailConfirmed = json.getString("email_confirmed").equals("1");
		}
        // Missing numeric keys leave zero. For example, {"result":"OK","uid":42} stores userID 42,
        // with expiry, legacy ID and device ID all 0.
        long timeOfExpiry = 0L;
        if (json.has("subscribeduntil")) {
        	timeOfExpiry = json.getLong("subscribeduntil");
        }
        long legacy_uid = 0L;
        if (json.has("legacy_uid")) {
        	legacy_uid = json.getLong("legacy_uid");
        }
        int deviceid = 0;
        if (json.has("deviceid")) {
        	deviceid = json.getInt("deviceid");
        }
        int userid = 0;
        if (json.has("uid")) {
        	userid = json.getInt("uid");
        }
        AccountInformation account = gbgApplication.getAccountDetails();
        Log.d("NetworkLogin","timeOfExpiry = " + timeOfExpiry + ", luid = " + legacy_uid);
		account.email = mEmail;
		// The plain password given to the constructor is stored, not the MD5 hash used for the
		// token.
		account.password = mPassword;
		account.expiryTime = timeOfExpiry;
		account.legacyUID = legacy_uid;
		account.deviceID = deviceid;
		account.emailConfirmed = emailConfirmed;
		account.userID = userid;
		
       	gbgApplication.saveAccountDetails();
		gbgApplication.onLoginComplete();
        if (mCallback!=null)
        {
			mCallback.logInSuccessful();
        }
	}

	/**
	 * Only detaches the delegate: requests already running still complete and still update and
	 * save the account on success.
	 */
	public void cancel() {
		mCallback = null;
	}
}
