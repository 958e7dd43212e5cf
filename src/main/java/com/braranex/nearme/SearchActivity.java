/*
 * Search screen with four ways to search: a near-me search from the device location, a tube
 * station list, a place or postcode geocode search, and a pub and brewery name search. Each button
 * handler hides the keyboard and then checks the application's active data set. Anything but a
 * full set gets the taster dialog instead; the near-me search is gated on location availability
 * instead. The two text searches run on AsyncTasks that keep the application's busy dialog up
 * until onPostExecute hides it and either toasts a failure or starts the next screen. An optional
 * edition spinner switches data sets, and updateControls restyles the screen to match.
 */
package com.braranex.nearme;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import uk.braranex.gbg.TrackedActivity;
import uk.braranex.gbg.locations.SearchResultItem;
import uk.braranex.gbg.locations.SearchType;

public class SearchActivity extends TrackedActivity implements AdapterView.OnItemSelectedListener {
    /**
     * Dialog id passed to showDialog by nearmeSearch when the application reports no location
     * service; onCreateDialog builds its dialog.
     */
    public static final int DIALOG_NO_LOCATION_SERVICES = 1;

    /** The search string. */
    private String mSearchString;

    /**
     * Dialog id for the prompt shown when the active data set is not full; its positive button
     * opens AccountActivity.
     */
    public static final int DIALOG_TASTER = 0;

    /** The number of spinners being used. */
    private static final int TOTAL_SPINNERS = 1;

    /**
     * Counts the spinner's onItemSelected calls swallowed so far; while below TOTAL_SPINNERS (1) a
     * selection is ignored, after that each selection switches edition. Reset in onCreate so a
     * freshly built view swallows its own first callback.
     */
    private int mSpinnersInitialized = 0;

    /**
     * Id of the search button last tapped while the box was blank; 0 means none, so the keyboard
     * Done action only replays a search after a button has asked for text.
     */
    private int mKeyboardTrigger = 0;

    /**
     * Lays out the screen and shows the edition spinner only when more than one edition exists;
     * with one or none it is GONE and gets no adapter.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.searchtypes);

        GBGApplication app = (GBGApplication) getApplication();

        List<DataSet> editions = app.getEditionManager().getEditions();

        Spinner spinner = (Spinner) findViewById(R.id.spinner1);
        if (editions.size() > 1) {
            ArrayAdapter<DataSet> dataAdapter = new ArrayAdapter<DataSet>(this, android.R.layout.simple_spinner_item,
                    editions);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(dataAdapter);

            spinner.setVisibility(View.VISIBLE);
        } else {
            spinner.setVisibility(View.GONE);
        }
        mSpinnersInitialized = 0;

        EditText et = (EditText) findViewById(R.id.searchtext);
        // Done on the soft keyboard replays textSearch with the remembered button, so text typed
        // after a blank-box tap completes that same search. Returning false keeps the default Done
        // handling as well.
        et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE && mKeyboardTrigger != 0) {
                    View btn = findViewById(mKeyboardTrigger);
                    textSearch(btn);
                }
                return false;
            }
        });
    }

    private void hideKeyboardIfShown() {
        EditText et = (EditText) findViewById(R.id.searchtext);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
    }

    /**
     * Asks for the keyboard only if the box actually took focus; SHOW_IMPLICIT lets the system
     * skip it when the user did not explicitly ask for input.
     */
    private void showKeyboardIfNeeded() {
        EditText et = (EditText) findViewById(R.id.searchtext);
        if (et.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Starts ResultsActivity in near-me mode; no location goes in the Intent, only the near-me
     * flag and the title. Any exception from the availability check counts as unavailable, so the
     * user sees the no-location dialog.
     */
    public void nearmeSearch(View v) {
        GBGApplication app = (GBGApplication) getApplication();

        hideKeyboardIfShown();

        boolean locationServiceAvailable = false;
        try {
            locationServiceAvailable = app.getLocationAvailable();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!locationServiceAvailable) {
            showDialog(DIALOG_NO_LOCATION_SERVICES);
        } else {
            // The busy dialog is left up here while the results screen is started.
            app.showBusyDialog("Determining your location", this);

            Intent i = new Intent(this, ResultsActivity.class);
            Params.setIsNearmeSearch(i, true);
            Params.setTitle(i, getResources().getString(R.string.resultsTitlePrefixNear) + " you");
            // CLEAR_TOP with SINGLE_TOP reuses an existing ResultsActivity on the task stack
            // rather than piling another copy on top.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
        }
    }

    /**
     * Opens the station list only for a full data set; otherwise shows the taster dialog.
     */
    public void tubeStations(View v) {
        GBGApplication app = (GBGApplication) getApplication();
        DataSet edition = app.getActiveDataSet();

        hideKeyboardIfShown();

        if (edition.isFull()) {
            Intent i = new Intent(this, TubeStationActivity.class);
            startActivity(i);
        } else {
            showDialog(DIALOG_TASTER);
        }
    }

    /**
     * Click handler shared by the name and postcode buttons; v's id picks the search. A blank or
     * whitespace-only box, e.g. "   ", stores v's id and raises the keyboard, so Done can finish
     * the search later. Non-blank text is trimmed into mSearchString, which showSingleResult later
     * uses for its title and recent-search entry.
     */
    public void textSearch(View v) {
        GBGApplication app = (GBGApplication) getApplication();
        DataSet edition = app.getActiveDataSet();

        hideKeyboardIfShown();

        if (!edition.isFull()) {
            showDialog(DIALOG_TASTER);
            return;
        }
        EditText et = (EditText) findViewById(R.id.searchtext);
        String searchString = et.getText().toString();
        String trimmed = searchString.trim();
        if (trimmed.length() == 0) {
            mKeyboardTrigger = v.getId();
            showKeyboardIfNeeded();
        } else {
            mSearchString = trimmed;
            // Any other view id does nothing; the keyboard path only replays an id this method
            // stored earlier.
            switch (v.getId()) {
            case R.id.postcodesearchbutton:
                app.showBusyDialog("Determining location", this);
                // show busy and then launch asynctask
                new GeocodeSearchTask().execute(mSearchString);
                break;
            case R.id.namesearchbutton:
                app.showBusyDialog("Searching pub and brewery names", this);
                new NameSearchTask().execute(mSearchString);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Passes two or more geocode matches to GeocodeResultsActivity as Parcelable Address objects
     * under the "addresses" key. It first hides the busy dialog that textSearch put up.
     */
    public void showGeocodeResults(ArrayList<Address> addresses) {
        GBGApplication app = (GBGApplication) getApplication();

        // hide busy dialog first
        app.hideBusyDialog();

        Intent i = new Intent(this, GeocodeResultsActivity.class);
        i.putParcelableArrayListExtra("addresses", addresses);
        startActivity(i);
    }

    /**
     * Records the search as an address-type recent search and opens ResultsActivity centred on the
     * given point, titled with the near prefix plus mSearchString. It reads mSearchString, so it
     * must follow a textSearch call that set it.
     */
    public void showSingleResult(double iLatitude, double iLongitude, SearchType searchType) {
        GBGApplication app = (GBGApplication) getApplication();

        app.recentSearch(mSearchString, iLatitude, iLongitude, RecentSearch.RECENT_SEARCH_TYPE_ADDRESS);

        Intent i = new Intent(this, ResultsActivity.class);
        // The Location is built by hand; the provider string only labels it.
        Location location = new Location("uk.braranex.gbg");
        location.setLatitude(iLatitude);
        location.setLongitude(iLongitude);
        Params.setSearchLocation(i, location);
        Params.setTitle(i, getResources().getString(R.string.resultsTitlePrefixNear) + " "
                + mSearchString);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
    }

    /**
     * Stops GPS while the screen is not in front; onResume starts it again.
     */
    @Override
    protected void onPause() {
        hideKeyboardIfShown();
        GBGApplication app = (GBGApplication) getApplication();
        app.pauseGPS();
        super.onPause();
    }

    /**
     * Restyles the screen for the active data set, restarts GPS and lets the application run its
     * timeout check. It then attaches the spinner listener and moves the spinner to the active
     * edition, so the spinner matches any change made on another screen.
     */
    @Override
    protected void onResume() {
        GBGApplication app = (GBGApplication) getApplication();

        updateControls();

        app.resumeGPS();
        app.didTimeout(this);

        Spinner spinner = (Spinner) findViewById(R.id.spinner1);
        spinner.setOnItemSelectedListener(this);

        DataSet edition = app.getActiveDataSet();
        List<DataSet> editions = app.getEditionManager().getEditions();
        spinner.setSelection(editions.indexOf(edition));

        super.onResume();

        // Show service news if needed
        GBGApplication.getInstance().getServiceNews().showIfNeeded(this);
    }

    /**
     * A full set clears the padlock icons, turns on plain text input and picks the header image by
     * whether the set is the latest. A taster set puts a padlock on each search control, sets the
     * box to TYPE_NULL so no keyboard text is taken, and hides any open keyboard.
     */
    private void updateControls() {
        GBGApplication app = (GBGApplication) getApplication();
        DataSet edition = app.getActiveDataSet();

        if (edition.isFull()) {
            ImageView header = (ImageView) findViewById(R.id.searchheader);
            if (!edition.isLatest()) {
                header.setImageResource(R.drawable.camralogo_legacy);
            } else {
                header.setImageResource(R.drawable.camralogo_1);
            }
            Button nameButton = (Button) findViewById(R.id.namesearchbutton);
            nameButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            Button postcodeButton = (Button) findViewById(R.id.postcodesearchbutton);
            postcodeButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            Button tubeButton = (Button) findViewById(R.id.tubestationsearchbutton);
            tubeButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            EditText editbox = (EditText) findViewById(R.id.searchtext);
            editbox.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            editbox.setInputType(InputType.TYPE_CLASS_TEXT);
        } else {
            ((ImageView) findViewById(R.id.searchheader)).setImageResource(R.drawable.camralogo_free);

            Button nameButton = (Button) findViewById(R.id.namesearchbutton);
            nameButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.padlock, 0);
            Button postcodeButton = (Button) findViewById(R.id.postcodesearchbutton);
            postcodeButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.padlock, 0);
            Button tubeButton = (Button) findViewById(R.id.tubestationsearchbutton);
            tubeButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.padlock, 0);
            EditText editbox = (EditText) findViewById(R.id.searchtext);
            editbox.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.padlock, 0);
            editbox.setInputType(InputType.TYPE_NULL);

            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editbox.getWindowToken(), 0);
        }

    }

    /**
     * Builds the dialogs requested through showDialog; the activity caches each one after its
     * first creation. An unknown id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog alertDialog = null;
        switch (id) {
        case DIALOG_TASTER: {
            // return taster message dialog box...
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setTitle(getString(R.string.taster_dialog_title));
            adb.setMessage(getString(R.string.taster_dialog_body));
            adb.setPositiveButton(getText(R.string.taster_dialog_account_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent i = new Intent(SearchActivity.this, AccountActivity.class);
                    startActivity(i);
                }
            });
            // Both close buttons only dismiss their dialogs, with no other effect.
            adb.setNegativeButton(getText(R.string.taster_dialog_close_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertDialog = adb.create();
            break;
        }

        case DIALOG_NO_LOCATION_SERVICES: {
            // nearme is not available, some services may not have been enabled
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setTitle(R.string.no_location_services);
            adb.setMessage(R.string.no_location_services_body);
            adb.setNegativeButton(getText(R.string.close_button_text), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertDialog = adb.create();
            break;
        }
        }

        return alertDialog;
    }

    /**
     * After the first swallowed call, switches the application to the chosen edition directly on
     * the UI thread, between showing and hiding the busy dialog, and then restyles the controls.
     * An IOException from setData is only logged and skips updateControls, but the busy dialog is
     * still hidden.
     */
    @Override
    public void onItemSelected(AdapterView<?> spinner, View view, int pos, long id) {
        // We get this callback when the view is created the first time for
        // each spinner...
        //
        // We need to suppress this initial call otherwise it immediately
        // attempts to
        // download the new edition without any provocation!
        if (mSpinnersInitialized < TOTAL_SPINNERS) {
            mSpinnersInitialized++;
        } else {
            GBGApplication app = (GBGApplication) getApplication();
            app.showBusyDialog("Switching Edition...", this);
            try {
                DataSet edition = (DataSet) spinner.getItemAtPosition(pos);
                app.setData(edition);
                updateControls();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
            app.hideBusyDialog();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // nothing to do here...
    }

    /**
     * Back goes to the application's exitAppFromActivity instead of the default finish.
     */
    @Override
    public void onBackPressed() {
        GBGApplication app = (GBGApplication) getApplication();
        app.exitAppFromActivity(this);
    }

    /**
     * Geocodes the search text through the application's server interface on a background thread,
     * then routes the outcome on the UI thread.
     */
    private class GeocodeSearchTask extends AsyncTask<String, Void, ArrayList<GeoLoc>> {
        @Override
        protected ArrayList<GeoLoc> doInBackground(String... params) {
            String text = params[0];
            ArrayList<GeoLoc> gc = null;

            // get GB Geocode service
            GBGApplication app = (GBGApplication) getApplication();
            // Any exception leaves gc null, which onPostExecute reports as a failed search.
            try {
                gc = app.getServerInterface().geocode(text);
            } catch (Exception e) {
                // just eat exceptions here, NULL response is caught and handled
                // in post process step
                e.printStackTrace();
            }

            return gc;
        }

        @Override
        protected void onPostExecute(ArrayList<GeoLoc> gc) {
            GBGApplication app = (GBGApplication) getApplication();

            app.hideBusyDialog();
            // A null or empty list, or a single match with latitude 0, counts as not found. For
            // example, [{lat 0, lon -0.1}] shows the failure toast and opens nothing.
            if (gc == null || gc.size() == 0) {
                Toast.makeText(SearchActivity.this, R.string.geocode_search_failed, Toast.LENGTH_SHORT).show();
                return;
            } else if (gc.size() == 1 && gc.get(0).lat == 0) {
                Toast.makeText(SearchActivity.this, R.string.geocode_search_failed, Toast.LENGTH_SHORT).show();
                return;
            }

            // copy gc list into addresses list
            ArrayList<Address> addresses = new ArrayList<Address>();
            for (int i = 0; i < gc.size(); i++) {
                GeoLoc loc = gc.get(i);
                Address address = new Address(new Locale("en", "en_GB"));
                address.setLatitude(loc.lat);
                address.setLongitude(loc.lon);
                address.setSubLocality(loc.name);
                addresses.add(address);
            }

            int addressCount = addresses.size();
            // Two or more addresses go to the chooser screen, and exactly one opens results
            // straight away.
            if (addressCount == 0) {
                // No address, nothing to do
            } else if (addressCount > 1) {
                showGeocodeResults(addresses);
            } else {
                double lat = addresses.get(0).getLatitude();
                double lon = addresses.get(0).getLongitude();

                // just do the single result immediately w/out asking the user
                // to choose
                SearchActivity.this.showSingleResult(lat, lon, SearchType.BOTH);
            }
        }
    }

    /**
     * Runs a name search through the application on a background thread and opens the results list
     * with the matches.
     */
    private class NameSearchTask extends AsyncTask<String, Void, SearchResultItem[]> {
        /**
         * Raw search text for the title and the recent-search entry; doInBackground sets it before
         * onPostExecute reads it.
         */
        private String mSearchString;

        @Override
        protected SearchResultItem[] doInBackground(String... params) {
            mSearchString = params[0];
            // prepareSearchString can reduce the text to nothing; an empty result skips the lookup
            // and returns null, which onPostExecute reports as no matches.
            String out = DataBaseHelper.prepareSearchString(mSearchString);

            if (out.length() == 0) {
                return null;
            } else {
                GBGApplication app = (GBGApplication) getApplication();

                return app.findEstablishmentsWithName(out, SearchType.BOTH);
            }
        }

        @Override
        protected void onPostExecute(SearchResultItem[] results) {

            GBGApplication app = (GBGApplication) getApplication();
            // The busy dialog is hidden on both paths; on success only after the results screen
            // has been started.
            if (results == null || results.length == 0) {
                Toast.makeText(SearchActivity.this, R.string.no_text_matches_found, Toast.LENGTH_SHORT).show();
                app.hideBusyDialog();
            } else {
                app.recentSearch(mSearchString, RecentSearch.RECENT_SEARCH_TYPE_NAME);
                Intent i = new Intent(SearchActivity.this, ResultsActivity.class);
                Params.setResultList(i, results);
                Params.setTitle(i, getResources()
                        .getString(R.string.resultsTitlePrefixName) + " " + mSearchString);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);
                app.hideBusyDialog();
            }
        }

    }

}
