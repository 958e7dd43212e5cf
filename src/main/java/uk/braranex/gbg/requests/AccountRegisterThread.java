/*
 * Registers an account on a worker thread and reports back on the main thread. On code 0, it
 * stores the email, password and expiry from the reply body, saves them and signs in before
 * reporting success. Any exception, including a body that is not a number, becomes code 3 with the
 * exception's message.
 */
package uk.braranex.gbg.requests;

import com.braranex.nearme.AccountActivity;
import com.braranex.nearme.AccountInformation;
import com.braranex.nearme.GBGApplication;
import com.braranex.nearme.R;
import com.braranex.nearme.ResponsePack;

public class AccountRegisterThread extends Thread
{
	private final GBGApplication mApp;
	private String mEmail;
	private String mPassword;
	private int mDays;
	private AccountActivity mCallback;
	public AccountRegisterThread(GBGApplication app, String email, String pass, int days, AccountActivity callback)
	{
		mApp = app;
		mEmail = email;
		mPassword = pass;
		mDays = days;
		mCallback = callback;
	}
	public void run()
	{
		ResponsePack response;
		try
		{
			response = mApp.getServerInterface().registerUser(mEmail, mPassword, mDays);
			if (response.returnCode == 0)
			{
				AccountInformation account = mApp.getAccountDetails();
				account.email = mEmail;
				account.password = mPassword;
				account.expiryTime = Long.parseLong(response.body);
				mApp.saveAccountDetails();
				// run() rather than start() keeps the sign-in on this thread, so success is
				// reported only after it returns.
				new NetworkLogin(mApp, mEmail, mPassword, null).run();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			response = new ResponsePack(3, e.getMessage());
		}
		final ResponsePack result = response;
		mApp.runOnMainThread(new Runnable() {
			public void run() {
				registerFinished(result);
			}});
	}
	private void registerFinished(ResponsePack response)
	{
		// Codes 0 to 3 mean success, plain error, HTML message and connection error; any other
		// code reports nothing.
		switch (response.returnCode)
		{
			case 0:
				mCallback.accountRegisterSuccessful();
				break;
			case 1:
				mCallback.error(response.body);
				break;
			case 2:
				mCallback.html(response.body);
				break;
			case 3:
				mCallback.error(mApp.getString(R.string.connection_error_with_reason) + response.body);
				break;
		}
	}
}
