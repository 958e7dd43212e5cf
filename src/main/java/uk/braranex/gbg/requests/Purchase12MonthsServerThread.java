/*
 * Sends a twelve-month purchase to the server on a background thread and passes the ResponsePack
 * to the main thread. There, code 0 stores the returned expiry and the other codes go to the
 * AccountActivity.
 */
package uk.braranex.gbg.requests;

import com.braranex.nearme.AccountActivity;
import com.braranex.nearme.GBGApplication;
import com.braranex.nearme.R;
import com.braranex.nearme.ResponsePack;

public class Purchase12MonthsServerThread extends Thread {
    private final GBGApplication gbgApplication;
	String mEmail;
	String mTransactionId;
	AccountActivity mCallback;
	public Purchase12MonthsServerThread(GBGApplication gbgApplication, String email, String transactionId, AccountActivity callback)
	{
		this.gbgApplication = gbgApplication;
		mEmail = email;
		mTransactionId = transactionId;
		mCallback = callback;
	}
	public void run()
    {
    	ResponsePack response;
    	try
    	{
    		response = gbgApplication.getServerInterface().purchaseTwelveMonths(mEmail,mTransactionId);
    	}
        catch (Exception e)
        {
        	e.printStackTrace();
        	response = new ResponsePack(3,e.getMessage());
        }
		// Copied into a final local because the anonymous Runnable can only capture final
		// variables, and response is assigned on two paths.
		final ResponsePack result = response;
		gbgApplication.runOnMainThread(new Runnable() {
			public void run() {
				purchaseTwelveMonthsFinished(result);
			}});
    }
    private void purchaseTwelveMonthsFinished(ResponsePack response)
    {
		// Return codes other than 0 to 3 are ignored.
		switch (response.returnCode)
		{
			case 0:
				// The body is parsed as a long expiry time. A non-numeric body throws
				// NumberFormatException on the main thread before anything is saved.
				gbgApplication.getAccountDetails().expiryTime=Long.parseLong(response.body);
				gbgApplication.saveAccountDetails();
				mCallback.purchase12monthsSuccessful(response.body);
				break;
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
