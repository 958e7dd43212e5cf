/*
 * Account screen: it reads the email, password and code fields, checks them, and passes each
 * action to the application object or to a NetworkLogin thread, with itself as the callback. Every
 * result comes back through the public callback methods, and each of them calls show(). That hides
 * the busy dialog, sets the message line, raises a toast and redraws the status from the
 * application's stored AccountInformation. With the firstRun extra set, a successful sign-in or
 * registration moves on to GBGAndroid and closes this screen.
 */
package com.braranex.nearme;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

import uk.braranex.gbg.billing.StoreBilling;
import uk.braranex.gbg.requests.NetworkLogin;

public class AccountActivity extends Activity implements NetworkLogin.Delegate {
	private GBGApplication mApp;
	private boolean mFirstRun;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account);
		mApp = (GBGApplication) getApplication();
		// The firstRun extra defaults to false. When true, it shows the continue button and makes
		// a successful sign-in or registration go straight on to the guide.
		mFirstRun = getIntent().getBooleanExtra("firstRun", false);
		findViewById(R.id.account_continue).setVisibility(mFirstRun ? View.VISIBLE : View.GONE);
		// The upgrade button shows only when the caller passes the upgrade extra as true.
		findViewById(R.id.account_upgrade).setVisibility(getIntent().getBooleanExtra("upgrade", false) ? View.VISIBLE : View.GONE);
		((EditText) findViewById(R.id.account_email)).setText(mApp.getAccountDetails().email);
		showAccount();
	}

	/**
	 * Redraws the status lines from the current account. A null email reads as not registered, an
	 * invalid subscription reads as the taster, and the confirmation line is hidden when there is
	 * no account.
	 */
	private void showAccount() {
		AccountInformation account = mApp.getAccountDetails();
		((TextView) findViewById(R.id.account_status_email)).setText(account.email != null ? account.email : getString(R.string.account_not_registered));
		((TextView) findViewById(R.id.account_status_expiry)).setText(account.hasValidSubscription() ? getString(R.string.account_subscribed_until, expiryDate()) : getString(R.string.account_taster));
		((TextView) findViewById(R.id.account_status_confirmed)).setText(account.emailConfirmed ? R.string.account_email_confirmed : R.string.account_email_not_confirmed);
		findViewById(R.id.account_status_confirmed).setVisibility(account.hasAccount() ? View.VISIBLE : View.GONE);
	}

	private String expiryDate() {
		// expiryTime is multiplied by 1000, so it is held in seconds while Date takes
		// milliseconds. The result is formatted in the device's date format.
		return DateFormat.getDateFormat(this).format(new Date(mApp.getAccountDetails().expiryTime * 1000));
	}

	/**
	 * Each outcome ends here, so the status is redrawn after any callback that may have changed
	 * the account.
	 */
	private void show(CharSequence message) {
		mApp.hideBusyDialog();
		((TextView) findViewById(R.id.account_message)).setText(message);
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		showAccount();
	}

	/**
	 * Surrounding spaces are trimmed, so a field holding only spaces counts as empty in filled().
	 */
	private String field(int id) {
		return ((EditText) findViewById(id)).getText().toString().trim();
	}

	/**
	 * Checks the values in order and stops at the first empty one, showing messageId. It returns
	 * true only when every value is non-empty.
	 */
	private boolean filled(int messageId, String... values) {
		for (String value : values) {
			if (value.length() == 0) {
				show(getString(messageId));
				return false;
			}
		}
		return true;
	}

	/**
	 * Guards the actions that need a registered account. When there is none, it shows the
	 * needs-account message and returns false.
	 */
	private boolean hasAccount() {
		if (!mApp.getAccountDetails().hasAccount()) {
			show(getString(R.string.account_needs_account));
			return false;
		}
		return true;
	}

	public void register(View v) {
		String email = field(R.id.account_email), password = field(R.id.account_password);
		if (filled(R.string.account_enter_email_password, email, password)) {
			// Unlike signIn, no busy dialog is shown here before the call.
			mApp.newAccount(email, password, -1, this);
		}
	}

	public void signIn(View v) {
		String email = field(R.id.account_email), password = field(R.id.account_password);
		if (filled(R.string.account_enter_email_password, email, password)) {
			// The busy dialog goes up before the thread starts, and show() hides it when any
			// result callback arrives.
			mApp.showBusyDialog(getString(R.string.account_signing_in), this);
			new NetworkLogin(mApp, email, password, this).start();
		}
	}

	public void forgottenPassword(View v) {
		String email = field(R.id.account_email);
		if (filled(R.string.account_enter_email, email)) {
			mApp.changePassword(email, this);
		}
	}

	public void editDetails(View v) {
		String email = field(R.id.account_email), password = field(R.id.account_password);
		// hasAccount() is checked first, so a missing account is reported before any empty field.
		if (hasAccount() && filled(R.string.account_enter_email_password, email, password)) {
			mApp.editDetails(email, password, this);
		}
	}

	public void resendConfirmationEmail(View v) {
		if (hasAccount()) {
			mApp.resendConfirmationEmail(this);
		}
	}

	public void submitCode(View v) {
		String code = field(R.id.account_code);
		if (hasAccount() && filled(R.string.account_enter_code, code)) {
			mApp.submitCode(code, this);
		}
	}

	public void buyTwelveMonths(View v) {
		if (!hasAccount()) {
			return;
		}
		// A null transaction id is shown as unpaid. Any other id is sent on to the server.
		String transactionId = StoreBilling.purchase("oneyear_1");
		if (transactionId == null) {
			show(getString(R.string.account_unpaid));
		} else {
			mApp.purchaseTwelveMonthsServer(this, transactionId);
		}
	}

	public void privacyPolicy(View v) {
		startActivity(new Intent(this, PrivacyActivity.class));
	}

	public void continueToGuide(View v) {
		startActivity(new Intent(this, GBGAndroid.class));
		// finish() removes this screen, so going back does not return to it.
		finish();
	}

	public void error(String message) {
		show(message);
	}

	public void html(String body) {
		show(Html.fromHtml(body));
	}

	public void logInFailed(ResponsePack response) {
		show(response.body);
	}

	public void logInSuccessful() {
		show(getString(R.string.account_signed_in));
		// On first run the screen moves on to the guide right after the toast is raised.
		if (mFirstRun) {
			continueToGuide(null);
		}
	}

	public void accountRegisterSuccessful() {
		show(getString(R.string.account_registered));
		if (mFirstRun) {
			continueToGuide(null);
		}
	}

	public void changePasswordSuccessful() {
		show(getString(R.string.account_password_change_sent));
	}

	public void editDetailsSuccessful() {
		show(getString(R.string.account_details_changed));
	}

	public void resendConfirmationEmailSuccessful() {
		show(getString(R.string.account_confirmation_sent));
	}

	public void submitCodeSuccessful() {
		// onLoginComplete() runs before show(), so the status is redrawn after whatever it
		// updates.
		mApp.onLoginComplete();
		show(getString(R.string.account_code_accepted));
	}

	public void purchase12monthsSuccessful(String subscriptionTill) {
		mApp.onLoginComplete();
		// The expiry shown is read from the stored account rather than from subscriptionTill.
		show(getString(R.string.account_purchased, expiryDate()));
	}
}
