/*
 * Robolectric tests of the account screen, reached on first run, from a taster dialog and from
 * Settings. Each test runs against a GuideServiceStub that is started before it and stopped after
 * it. The launch, next, waitFor and idle helpers come from GuideTestSupport. press is the common
 * step: it fills the fields, taps a button and returns the message the screen shows once the
 * request answers. Checks then read the status fields, the stored account and the mail the stub
 * recorded.
 */
package com.braranex.nearme;

import static com.braranex.nearme.GuideTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.format.DateFormat;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import uk.braranex.gbg.billing.StoreBilling;
import uk.braranex.gbg.stubserver.GuideServiceStub;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private GuideServiceStub mStub;

	@Before
	public void startService() throws Exception {
		mStub = GuideServiceStub.start(8642);
		newsSeen();
	}

	@After
	public void stopService() {
		mStub.stop();
	}

	/** A device already signed up as email (a taster, address confirmed), reaching the account screen from Settings once its start-up sign-in is done. */
	private AccountActivity fromSettings(String email) throws Exception {
		// The saved account has both trailing arguments zero, and the stub holds the same user
		// with a confirmed address, so the start-up sign-in can succeed.
		saveAccount(email, "secret", 0, 0);
		mStub.addUser(email, "secret");
		mStub.confirmEmail(email);
		GBGAndroid main = (GBGAndroid) launch();
		// userID stays 0 until the start-up sign-in stores the service's id, so this wait keeps
		// that sign-in from racing the test's own actions.
		waitFor("start-up sign-in", () -> app().getAccountDetails().userID != 0);
		// Tab index 3 is Settings, matching the tab order Search, My Guide, Breweries, Settings
		// that the tour walks.
		main.getTabHost().setCurrentTab(3);
		clickText(tab(main, "Settings").getWindow().getDecorView(), "Account");
		return next(AccountActivity.class);
	}

	private static String text(Activity account, int id) {
		// Reads a view's current text; the id must name a TextView on that screen or the cast
		// fails.
		return ((TextView) account.findViewById(id)).getText().toString();
	}

	/** Fills the fields and presses the button, then waits until the screen shows what came back. */
	private static String press(AccountActivity account, int button, String email, String password) {
		((EditText) account.findViewById(R.id.account_email)).setText(email);
		((EditText) account.findViewById(R.id.account_password)).setText(password);
		((TextView) account.findViewById(R.id.account_message)).setText("");
		// The message was emptied just above, so the wait below can only end on the reply to this
		// click, not on a message left by an earlier press.
		account.findViewById(button).performClick();
		waitFor("the account message", () -> text(account, R.id.account_message).length() > 0);
		// By the time the message appears, the latest dialog the screen showed must already be
		// closed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		return text(account, R.id.account_message);
	}

	@Test
	public void firstRunRegistersOnlyANewAddressThenLeadsToTheTabs() throws Exception {
		mStub.addUser("taken@example.org", "other");
		// With no saved account and no ranBefore, launching lands straight on the account screen.
		AccountActivity account = (AccountActivity) launch();
		assertEquals("An account already exists for taken@example.org", press(account, R.id.account_register, "taken@example.org", "secret"));
		// A null from getNextStartedActivity shows that the refused registration stayed on this
		// screen.
		assertNull(shadowOf(app()).getNextStartedActivity());
		assertEquals(account.getString(R.string.account_not_registered), text(account, R.id.account_status_email));

		assertEquals(account.getString(R.string.account_registered), press(account, R.id.account_register, "new@example.org", "secret"));
		assertEquals("new@example.org", text(account, R.id.account_status_email));
		assertTrue(app().getAccountDetails().userID > 0);
		// Registering sends exactly one mail to the new address.
		assertEquals(1, mStub.mailsTo("new@example.org").size());
		// next expects the tabs to be the next activity started, so first-run registration moves
		// on without a further tap.
		next(GBGAndroid.class);
	}

	@Test
	public void firstRunShowsThePrivacyPolicyAndContinueLeadsToTheTabsWithoutAnAccount() throws Exception {
		Activity account = launch();
		account.findViewById(R.id.account_privacy).performClick();
		next(PrivacyActivity.class);
		account.findViewById(R.id.account_continue).performClick();
		next(GBGAndroid.class);
		// Continue both finishes the account screen and starts the tabs, and it leaves no account
		// stored.
		assertTrue(account.isFinishing());
		assertFalse(app().getAccountDetails().hasAccount());
	}

	@Test
	public void signInRefusesAWrongPasswordThenTakesTheServicesAccount() throws Exception {
		int uid = mStub.addUser("member@example.org", "right");
		mStub.confirmEmail("member@example.org");
		// The subscription end is set a year ahead in seconds since the epoch, the unit that
		// System.currentTimeMillis() / 1000 gives.
		mStub.setSubscribedUntil("member@example.org", System.currentTimeMillis() / 1000 + ONE_YEAR_SECONDS);
		// ranBefore makes launch open the tabs instead of the account screen.
		ranBefore();
		GBGAndroid main = (GBGAndroid) launch();
		main.getTabHost().setCurrentTab(3);
		clickText(tab(main, "Settings").getWindow().getDecorView(), "Account");
		AccountActivity account = next(AccountActivity.class);

		assertEquals("Incorrect email address or password", press(account, R.id.account_sign_in, "member@example.org", "wrong"));
		// A refused sign-in stores nothing.
		assertFalse(app().getAccountDetails().hasAccount());

		assertEquals(account.getString(R.string.account_signed_in), press(account, R.id.account_sign_in, "member@example.org", "right"));
		assertEquals(uid, app().getAccountDetails().userID);
		assertEquals(Arrays.asList("member@example.org", account.getString(R.string.account_email_confirmed)),
				Arrays.asList(text(account, R.id.account_status_email), text(account, R.id.account_status_confirmed)));
		assertTrue(text(account, R.id.account_status_expiry).startsWith("Subscribed until "));
		// Signing in to a subscribed account switches the active data set to the full guide.
		assertTrue(app().getActiveDataSet().isFull());
		// When the screen is reached from Settings, a successful sign-in starts no further screen.
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void fromATasterDialogForgottenPasswordMailsAndAccountActionsAskForAnAccount() throws Exception {
		mStub.addUser("forgetful@example.org", "lost");
		ranBefore();
		SearchActivity search = tab((GBGAndroid) launch(), "Search");
		((EditText) search.findViewById(R.id.searchtext)).setText("crown");
		// A name search as a taster raises a dialog, and its positive button, pressed just below,
		// is what opens the account screen.
		search.findViewById(R.id.namesearchbutton).performClick();
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AccountActivity account = next(AccountActivity.class);

		for (int button : new int[] { R.id.account_resend_confirmation, R.id.account_submit_code, R.id.account_buy, R.id.account_edit_details }) {
			// These four buttons are checked without press: with no account, the message is set
			// during the click itself and no request is sent.
			account.findViewById(button).performClick();
			assertEquals(account.getString(R.string.account_needs_account), text(account, R.id.account_message));
		}

		// The password field is left empty, because the forgotten-password request uses only the
		// email.
		assertEquals(account.getString(R.string.account_password_change_sent), press(account, R.id.account_forgotten_password, "forgetful@example.org", ""));
		assertTrue(mStub.mailsTo("forgetful@example.org").get(0).contains("Choose a new password"));
		assertEquals("There is no account for nobody@example.org", press(account, R.id.account_forgotten_password, "nobody@example.org", ""));
	}

	@Test
	public void editDetailsThenResendTheConfirmationAndSignInWithTheNewOnes() throws Exception {
		AccountActivity account = fromSettings("old@example.org");
		assertEquals(account.getString(R.string.account_details_changed), press(account, R.id.account_edit_details, "new@example.org", "newer"));
		assertEquals(Arrays.asList("new@example.org", account.getString(R.string.account_email_not_confirmed)),
				Arrays.asList(text(account, R.id.account_status_email), text(account, R.id.account_status_confirmed)));
		assertEquals(account.getString(R.string.account_confirmation_sent), press(account, R.id.account_resend_confirmation, "", ""));
		// The test expects two mails at the new address, one after the edit and one from the
		// resend.
		assertEquals(2, mStub.mailsTo("new@example.org").size());
		assertEquals(account.getString(R.string.account_signed_in), press(account, R.id.account_sign_in, "new@example.org", "newer"));
	}

	@Test
	public void aRefusedCodeOrAnUnpaidPurchaseLeavesATaster() throws Exception {
		AccountActivity account = fromSettings("taster@example.org");
		((EditText) account.findViewById(R.id.account_code)).setText("FREEBEER");
		// The code field is filled just above, because press sets only the email and password.
		assertEquals("That activation code is not valid", press(account, R.id.account_submit_code, "taster@example.org", ""));
		assertEquals(account.getString(R.string.account_unpaid), press(account, R.id.account_buy, "taster@example.org", ""));
		assertEquals(account.getString(R.string.account_taster), text(account, R.id.account_status_expiry));
		// expiryTime stays 0 and the data set stays limited, so neither refusal changed the taster
		// status.
		assertEquals(0, app().getAccountDetails().expiryTime);
		assertFalse(app().getActiveDataSet().isFull());
	}

	@Test
	public void aCompletedPurchaseTakesTheServicesExpiryAndUnlocksTheFullGuide() throws Exception {
		AccountActivity account = fromSettings("buyer@example.org");
		assertFalse(app().getActiveDataSet().isFull());
		// The billing side and the stub are given the same transaction id, so the purchase
		// completes and the service accepts it.
		StoreBilling.completeNextPurchase("GPA.0001");
		mStub.acceptTransaction("GPA.0001");
		long before = System.currentTimeMillis() / 1000;
		String message = press(account, R.id.account_buy, "buyer@example.org", "");
		long expiry = app().getAccountDetails().expiryTime;
		// The expiry must lie between 366 days after the time taken before the press and 366 days
		// after now. 366 × 86400 = 31,622,400 seconds, so a press at second T gives a window
		// starting at T + 31,622,400.
		assertTrue(expiry >= before + 366 * 86400L && expiry <= System.currentTimeMillis() / 1000 + 366 * 86400L);
		// expiry is in seconds, so it is multiplied by 1000 for Date and formatted with the
		// device's date format, as the success message expects.
		assertEquals(account.getString(R.string.account_purchased, DateFormat.getDateFormat(account).format(new Date(expiry * 1000))), message);
		assertTrue(app().getActiveDataSet().isFull());
	}
}
