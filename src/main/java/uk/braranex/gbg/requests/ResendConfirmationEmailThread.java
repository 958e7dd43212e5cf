/*
 * Asks the server on a background thread to resend the confirmation email. It then switches to the
 * main thread and reports the ResponsePack to the AccountActivity according to its return code.
 */
package uk.braranex.gbg.requests;

import com.braranex.nearme.AccountActivity;
import com.braranex.nearme.GBGApplication;
import com.braranex.nearme.R;
import com.braranex.nearme.ResponsePack;

public class ResendConfirmationEmailThread extends Thread {
	private final GBGApplication gbgApplication;
	String mEmail;
	AccountActivity mCallback;
	public ResendConfirmationEmailThread(GBGApplication gbgApplication, String email, AccountActivity callback)
	{
		this.gbgApplication = gbgApplication;
		mEmail = email;
		mCallback = callback;
	}
	public void run()
    {
    	ResponsePack response;
    	try
    	{
    		response = gbgApplication.getServerInterface().resendConfirmEmail(mEmail);
    	}
        catch (Exception e)
        {
        	e.printStackTrace();
        	// Any exception becomes RESPONSE_IOERROR, which the main-thread handler shows after
        	// the localized connection-error prefix.
        	response = new ResponsePack(ResponsePack.RESPONSE_IOERROR,e.getMessage());
        }
        // Final copy so the anonymous Runnable can capture a value assigned on either path.
        final ResponsePack result = response;
		gbgApplication.runOnMainThread(new Runnable() {
			public void run() {
				resendConfirmationEmailFinished(result);
			}});
    }
    private void resendConfirmationEmailFinished(ResponsePack response)
    {
		// Return codes outside the four named constants are ignored.
		switch (response.returnCode)
		{
			case ResponsePack.RESPONSE_OK:
				mCallback.resendConfirmationEmailSuccessful();
				break;
			case ResponsePack.RESPONSE_ERROR:
				mCallback.error(response.body);
				break;
			case ResponsePack.RESPONSE_BADDATA:
				mCallback.html(response.body);
				break;
			case ResponsePack.RESPONSE_IOERROR:
				if (mCallback!=null)
				{
					mCallback.error(gbgApplication.getString(R.string.connection_error_with_reason)+response.body);
				}
				break;
		}
    }
}
