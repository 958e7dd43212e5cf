/*
 * Settings screen whose buttons toggle the distance unit, open other screens and web pages, and
 * prepare support or recommendation emails. The unit is read from the application once on create,
 * flipped locally on each tap and written back, so the button label and the stored setting change
 * together. GPS is paused and resumed with the screen, and Back hands off to the application to
 * leave.
 */
package com.braranex.nearme;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;

import java.util.Date;

import uk.braranex.gbg.locations.DistanceUnits;

public class SettingsActivity extends Activity {
    /**
     * Unit shown on the toggle button; each tap switches it between MILES and KM.
     */
    DistanceUnits mUnits;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings);

        mUnits = ((GBGApplication) getApplication()).distanceUnits();

        setDistanceText();
    }

    private void setDistanceText() {
        Button b = (Button) findViewById(R.id.distanceunit);
        String text;
        if (mUnits == DistanceUnits.MILES) {
            text = getString(R.string.distance_units_miles);
        } else {
            text = getString(R.string.distance_units_kilometres);
        }
        b.setText(text);
    }

    public void about(View v) {
        Intent i = new Intent(this, AboutActivity.class);
        startActivity(i);
    }

    /**
     * MILES becomes KM and any other value becomes MILES; the label is refreshed before the new
     * unit is saved to the application.
     */
    public void distanceUnit(View v) {
        mUnits = (mUnits == DistanceUnits.MILES) ? DistanceUnits.KM : DistanceUnits.MILES;
        setDistanceText();
        ((GBGApplication) getApplication()).setDistanceUnits(mUnits);
    }

    public void supportWebsite(View v) {
        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.beerguide.example/support.php?mob=1"));
        startActivity(webIntent);
    }

    /**
     * Composes a support email whose body ends with the Android release, device model, app version
     * and account details. Without an account email the account shows as unregistered and the
     * subscription as Taster; otherwise the subscription line shows the expiry date.
     */
    public void emailUs(View v) {
        Intent email = new Intent(Intent.ACTION_SEND);
        String[] to = { "support@appsupport.example" };
        email.putExtra(Intent.EXTRA_EMAIL, to);
        email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_us_email_subject));

        AccountInformation details = ((GBGApplication) getApplication()).getAccountDetails();
        String emailStr = "unregistered";
        String subStr = "Taster";
        if (details.email != null) {
            emailStr = details.email;
            // expiryTime counts seconds; times 1000L gives the milliseconds Date expects, e.g.
            // 1,000,000 becomes 1,000,000,000. The long literal keeps the multiplication in long
            // arithmetic.
            subStr = DateFormat.getMediumDateFormat(this).format(new Date(details.expiryTime * 1000L));
        }
        email.putExtra(Intent.EXTRA_TEXT, "\n\n\n----------\nPlease leave this information in the email as it can help Customer Support diagnose problems.\n"
                        + "Android ver: " + Build.VERSION.RELEASE + "\n" + "Model: " + Build.MODEL + "\n" + "App version: "
                        + Utilities.versionName(this) + "\n" + "Email: " + emailStr + "\n" + "Subscription: " + subStr + "\n");
        email.setType("message/rfc822");
        // The chooser lets the user pick an app, and the message/rfc822 type limits the list to
        // apps that handle email.
        startActivity(Intent.createChooser(email, "Attempting to send email..."));
    }

    public void recommend(View v) {
        Intent email = new Intent(Intent.ACTION_SEND);
        email.putExtra(Intent.EXTRA_EMAIL, "");
        email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.recommend_email_subject));
        email.putExtra(Intent.EXTRA_TEXT, getString(R.string.recommend_email_body));
        email.setType("message/rfc822");
        startActivity(Intent.createChooser(email, "Attempting to send email..."));
    }

    public void rateReview(View v) {
        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.beerguide.example/androidmarket.php"));
        startActivity(webIntent);
    }

    public void account(View v) {
        Intent i = new Intent(this, AccountActivity.class);
        startActivity(i);
    }

    public void key(View v) {
        Intent i = new Intent(this, KeyActivity.class);
        startActivity(i);
    }

    public void serviceNews(View v) {
        GBGApplication.getInstance().getServiceNews().showAll(this);
    }

    /**
     * Stops GPS while the screen is not in front; onResume starts it again.
     */
    @Override
    protected void onPause() {
        GBGApplication app = (GBGApplication) getApplication();
        app.pauseGPS();
        super.onPause();
    }

    @Override
    protected void onResume() {
        GBGApplication app = (GBGApplication) getApplication();
        app.resumeGPS();
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        GBGApplication app = (GBGApplication) getApplication();
        app.exitAppFromActivity(this);
    }
}
