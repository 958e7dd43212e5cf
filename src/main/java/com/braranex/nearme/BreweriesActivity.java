/*
 * Lists breweries from the application in a searchable list. Typing in the search box filters the
 * adapter, and tapping a row opens EstablishmentActivity for that brewery. Leaving the screen
 * hides the soft keyboard and pauses GPS, and the back key hands control to the application
 * instead of simply finishing.
 */
package com.braranex.nearme;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import uk.braranex.gbg.locations.EstablishmentLoc;
import uk.braranex.gbg.locations.LocationType;

public class BreweriesActivity extends Activity {
	private ArrayAdapter<EstablishmentLoc> mArrayAdapter;
	private EditText mInputSearch;
	private ListView mListView;

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brewerieslistview);

		mListView = (ListView)findViewById(R.id.list_view);
		mListView.setDividerHeight(0);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		      public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		    	  Intent i = new Intent(adapterView.getContext(), EstablishmentActivity.class);
		    	  // The item is taken from the adapter, so while a filter is active the position
		    	  // maps into the filtered list, not the full brewery list.
		    	  int ref = ((EstablishmentLoc)adapterView.getAdapter().getItem(position)).ref;
		    	  Params.setResultRef(i, ref);
		    	  Params.setLocType(i, LocationType.BREWERY);
		    	  adapterView.getContext().startActivity(i);
		      }
		});
		
		mInputSearch = (EditText) findViewById(R.id.inputSearch);
		mInputSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
				// ArrayAdapter's filter matches the typed text against each item's toString, the
				// same text the rows display, and publishes the results asynchronously.
				mArrayAdapter.getFilter().filter(cs);
			}
			
			@Override public void beforeTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {}
			@Override public void afterTextChanged(Editable arg0) {}
		});
		
		// The watcher above dereferences mArrayAdapter, so the adapter must be assigned before any
		// text change reaches it.
		mArrayAdapter = new ArrayAdapter<EstablishmentLoc>(this, R.layout.listview_item, R.id.text1, ((GBGApplication)getApplicationContext()).getBrewLocs());
		mListView.setAdapter(mArrayAdapter);
	}

	@Override
	protected void onPause() {
		hideKeyboardIfShown();
		((GBGApplication)getApplication()).pauseGPS();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		((GBGApplication)getApplication()).resumeGPS();
		super.onResume();
	}

	/**
	 * super is not called, so the activity is not finished here; exitAppFromActivity decides what
	 * happens.
	 */
	@Override
	public void onBackPressed() {
		((GBGApplication)getApplication()).exitAppFromActivity(this);
	}

	private void hideKeyboardIfShown() {
		EditText et = (EditText) findViewById(R.id.inputSearch);
	    // Uses the search field's window token. With flags 0 the keyboard is hidden whether it was
	    // opened implicitly or explicitly.
	    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
	}
}
