/*
 * Filterable list of tube stations. Each keystroke in the search box filters the list adapter.
 * Tapping a station saves it as a tube-type recent search and opens ResultsActivity centred on its
 * coordinates, titled with its name. GPS is paused and resumed with the screen.
 */
package com.braranex.nearme;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

public class TubeStationActivity extends Activity {
    private ArrayAdapter<TubeStations.StationInfo> mArrayAdapter;
    private ListView mListView;
    private EditText mInputSearch;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tubestationslistview);

        mListView = (ListView) findViewById(R.id.list_view);

        mListView.setDividerHeight(0);

        // The station is read from the adapter by position, which after filtering points into the
        // filtered list rather than the full one.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterViewClicked, View viewClicked, int position, long id) {
                TubeStations.StationInfo targetStation = (TubeStations.StationInfo) adapterViewClicked.getAdapter()
                        .getItem(position);
                Intent i = new Intent(adapterViewClicked.getContext(), ResultsActivity.class);
                Location location = GBGApplication.createAppSearchLocation(targetStation.getLatitude(),
                        targetStation.getLongitude());
                Params.setSearchLocation(i, location);
                Params.setTitle(i, getResources().getString(R.string.resultsTitlePrefixNear) + " "
                        + targetStation.getName());
                GBGApplication app = (GBGApplication) adapterViewClicked.getContext().getApplicationContext();
                app.recentSearch(targetStation.getName(), targetStation.getLatitude(), targetStation.getLongitude(),
                        RecentSearch.RECENT_SEARCH_TYPE_TUBE);
                // Reuses an existing ResultsActivity on the task stack instead of starting another
                // copy.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                adapterViewClicked.getContext().startActivity(i);
            }
        });

        mInputSearch = (EditText) findViewById(R.id.inputSearch);
        // mArrayAdapter is assigned at the end of onCreate; the watcher reads it only when the
        // text changes.
        mInputSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
                // ArrayAdapter's filter runs off the UI thread. It keeps stations whose toString
                // text, or a word in it, starts with the typed text, ignoring case.
                mArrayAdapter.getFilter().filter(cs);
            }

            @Override
            public void beforeTextChanged(CharSequence cs, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // R.id.text1 names the TextView inside listview_item that shows each station's toString
        // text.
        mArrayAdapter = new ArrayAdapter<TubeStations.StationInfo>(this, R.layout.listview_item, R.id.text1, TubeStations.getStations());
        mListView.setAdapter(mArrayAdapter);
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

}
