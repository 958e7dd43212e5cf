/*
 * Submits an activation code for the account's email on a background thread. Then, on the main
 * thread, it stores the returned expiry time or passes the error to the AccountActivity.
 */
package uk.braranex.gbg.requests;

import com.braranex.nearme.AccountActivity;
import com.braranex.nearme.GBGApplication;
import com.braranex.nearme.R;
import com.braranex.nearme.ResponsePack;

public class SubmitCodeThread extends Thread {
    private final GBGApplication gbgApplication;
	String mCode;
	AccountActivity mCallback;
	public SubmitCodeThread(GBGApplication gbgApplication, String code, AccountActivity callback)
	{
		this.gbgApplication = gbgApplication;
		mCode = code;
		mCallback = callback;
	}
	public void run()
    {
    	ResponsePack response;
    	try
    	{
    		// The email is read from the shared account details when the thread runs, so the
    		// address used is whatever they hold at that moment.
    		response = gbgApplication.getServerInterface().submitCode(gbgApplication.getAccountDetails().email,mCode);
    	}
        catch (Exception e)
        {
        	e.printStackTrace();
        	response = new ResponsePack(3,e.getMessage());
        }
        // Final copy so the Runnable can capture a value assigned on two paths.
        final ResponsePack result = response;
		gbgApplication.runOnMainThread(new Runnable() {
			public void run() {
				submitCodeFinished(result);
			}});
    }
    private void submitCodeFinished(ResponsePack response)
    {
		switch (response.returnCode)
		{
			case 0:
			{
				// The body must be a decimal long, otherwise NumberFormatException is thrown on
				// the main thread before anything is saved.
				long timeOfExpiry = Long.parseLong(response.body);
				gbgApplication.getAccountDetails().expiryTime=timeOfExpiry;
				gbgApplication.saveAccountDetails();
				mCallback.submitCodeSuccessful();
				break;
			}
			case 1:
				mCallback.error(response.body);
				break;
			case 2:
				mCallback.html(response.body);
				break;
			case 3:
				if (mCallback!=null)
				{
					mCallback.error(gbgApplication.getString(R.string.connection_error_with_reason)+response.body);
				}
				break;
		}
    }
}
