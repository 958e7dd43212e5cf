/*
 * Asks the server, off the main thread, to reset the password for one email address, then hands
 * the outcome to the account screen on the main thread. Any exception from the request becomes an
 * I/O error response carrying its message, so a failure still reaches the same switch as a server
 * reply.
 */
package uk.braranex.gbg.requests;

import com.braranex.nearme.AccountActivity;
import com.braranex.nearme.GBGApplication;
import com.braranex.nearme.R;
import com.braranex.nearme.ResponsePack;

public class ChangePasswordThread extends Thread
{
	private final GBGApplication mApp;
	private String mEmail;
	private AccountActivity mCallback;
	public ChangePasswordThread(GBGApplication app, String email, AccountActivity callback)
	{
		mApp = app;
		mEmail = email;
		mCallback = callback;
	}
	public void run()
	{
		ResponsePack response;
		try
		{
			response = mApp.getServerInterface().resetPassword(mEmail);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			response = new ResponsePack(ResponsePack.RESPONSE_IOERROR, e.getMessage());
		}
		// The response is copied to a final local so the anonymous Runnable can capture it.
		final ResponsePack result = response;
		mApp.runOnMainThread(new Runnable() {
			public void run() {
				changePasswordFinished(result);
			}});
	}
	private void changePasswordFinished(ResponsePack response)
	{
		switch (response.returnCode)
		{
			case ResponsePack.RESPONSE_OK:
				mCallback.changePasswordSuccessful();
				break;
			case ResponsePack.RESPONSE_ERROR:
				mCallback.error(response.body);
				break;
			case ResponsePack.RESPONSE_BADDATA:
				mCallback.html(response.body);
				break;
			case ResponsePack.RESPONSE_IOERROR:
				// The exception message is appended straight after the localized prefix, with no
				// separator added here.
				mCallback.error(mApp.getString(R.string.connection_error_with_reason) + response.body);
				break;
		}
	}
}
