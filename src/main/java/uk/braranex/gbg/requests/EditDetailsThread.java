/*
 * Changes the signed-in account's email and password on a background thread, authenticating with
 * the credentials the application already stores. Back on the main thread, an accepted change
 * updates and saves the local account. Every outcome is then passed to the account screen, whether
 * success, server error text, an HTML body or a connection error.
 */
package uk.braranex.gbg.requests;

import com.braranex.nearme.AccountActivity;
import com.braranex.nearme.AccountInformation;
import com.braranex.nearme.GBGApplication;
import com.braranex.nearme.R;
import com.braranex.nearme.ResponsePack;

public class EditDetailsThread extends Thread
{
	private final GBGApplication mApp;
	private String mEmail;
	private String mPassword;
	private AccountActivity mCallback;
	public EditDetailsThread(GBGApplication app, String email, String pass, AccountActivity callback)
	{
		mApp = app;
		mEmail = email;
		mPassword = pass;
		mCallback = callback;
	}
	public void run()
	{
		ResponsePack response;
		try
		{
			// The stored details are read before the change, because the request sends the old
			// credentials alongside the new ones.
			AccountInformation account = mApp.getAccountDetails();
			response = mApp.getServerInterface().editDetails(account.email, account.password, mEmail, mPassword);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			response = new ResponsePack(ResponsePack.RESPONSE_IOERROR, e.getMessage());
		}
		final ResponsePack result = response;
		mApp.runOnMainThread(new Runnable() {
			public void run() {
				editDetailsFinished(result);
			}});
	}
	private void editDetailsFinished(ResponsePack response)
	{
		switch (response.returnCode)
		{
			case ResponsePack.RESPONSE_OK:
			{
				AccountInformation account = mApp.getAccountDetails();
				// The comparison must run before email is overwritten. Changing a@x to b@x clears
				// the confirmed flag, while changing only the letter case, as A@x to a@x, keeps
				// it.
				if (!mEmail.equalsIgnoreCase(account.email))
					account.emailConfirmed = false;
				account.email = mEmail;
				account.password = mPassword;
				mApp.saveAccountDetails();
				mCallback.editDetailsSuccessful();
				break;
			}
			case ResponsePack.RESPONSE_ERROR:
				mCallback.error(response.body);
				break;
			case ResponsePack.RESPONSE_BADDATA:
				mCallback.html(response.body);
				break;
			case ResponsePack.RESPONSE_IOERROR:
				mCallback.error(mApp.getString(R.string.connection_error_with_reason) + response.body);
				break;
		}
	}
}
