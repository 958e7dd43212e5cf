/*
 * Lists the addresses passed in the launching intent by their sub-locality. A tap records that
 * place as a recent address search and opens the results screen centred on its coordinates, titled
 * with the near-prefix string and the sub-locality name.
 */
package com.braranex.nearme;

import android.app.ListActivity;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class GeocodeResultsActivity extends ListActivity {
	private ArrayList<Address> mAddresses;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mAddresses = getIntent().getParcelableArrayListExtra("addresses");
		// names is filled in the same order as mAddresses, so a list position indexes both lists
		// alike.
		ArrayList<String> names = new ArrayList<String>(mAddresses.size());
		for (Address address : mAddresses) {
			names.add(address.getSubLocality());
		}
		setListAdapter(new ArrayAdapter<String>(this, R.layout.listview_item, R.id.text1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Address address = mAddresses.get(position);
		String name = address.getSubLocality();
		GBGApplication app = (GBGApplication) getApplication();
		app.recentSearch(name, address.getLatitude(), address.getLongitude(), RecentSearch.RECENT_SEARCH_TYPE_ADDRESS);

		Intent i = new Intent(this, ResultsActivity.class);
		Params.setSearchLocation(i, GBGApplication.createAppSearchLocation(address.getLatitude(), address.getLongitude()));
		Params.setTitle(i, getResources().getString(R.string.resultsTitlePrefixNear) + " " + name);
		// With both flags, an existing results screen in the task is brought to the top, the
		// screens above it are cleared, and it receives this intent instead of a new copy
		// starting.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(i);
	}
}
