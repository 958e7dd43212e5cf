/*
 * Shows a list of news items handed over in the launching intent, sorted by version with the
 * newest first. Each row shows a title and content, plus a link line when the item has a URL.
 * Tapping a row that has a link opens the URL in a browser and marks the item as visited, both on
 * the row's item and in the application's service news store. onDismiss closes the screen.
 */
package uk.braranex.gbg.servicenews;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.braranex.nearme.GBGApplication;
import com.braranex.nearme.R;

import java.util.Comparator;
import java.util.List;

public class ServiceNewsActivity extends Activity {
	private static final String TAG = "ServiceNewsActivity";
	private List<WhatsNewItem> items;
	public static final String INTENT_ITEMS = "items";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		// This is a list of copies read back from the intent extra. The controller keeps its own
		// list, so marking a copy is not enough to record a visit.
		items = getIntent().getParcelableArrayListExtra(INTENT_ITEMS);
		
		setContentView(R.layout.service_news);
		ListView listView = (ListView)findViewById(R.id.listView1);

		NewsAdapter newsAdapter = new NewsAdapter(this, items);
		// Sort by version number, newest first
		newsAdapter.sort(new Comparator<WhatsNewItem>() {
			@Override
			public int compare(WhatsNewItem lhs, WhatsNewItem rhs) {
				return Float.compare(rhs.versionNumber, lhs.versionNumber);
			}});
		listView.setAdapter(newsAdapter);
	}

	/**
	 * The View parameter gives this the signature a layout's onClick attribute needs.
	 */
	public void onDismiss(View v) {
		Log.d(TAG, "Dismiss");
		finish();		
	}

	private class NewsAdapter extends ArrayAdapter<WhatsNewItem> {
		public NewsAdapter(Context context, List<WhatsNewItem> objects) {
			super(context, R.layout.news_item, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			WhatsNewItem item = getItem(position);
			// Rows are recycled, so a new view is inflated only when none is offered. attachToRoot
			// is false because the ListView adds the row itself.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        convertView =  inflater.inflate(R.layout.news_item, parent, false);
			}
			
			TextView titleView = (TextView)convertView.findViewById(R.id.title);
			TextView contentView = (TextView)convertView.findViewById(R.id.content);
			TextView urlView = (TextView)convertView.findViewById(R.id.url);
			titleView.setText(item.title);
			contentView.setText(item.content);
			// Both branches reset visibility and the click listener. A recycled row that last
			// showed a linked item would otherwise keep that item's link and handler.
			if (item.url != null) {
				urlView.setText(item.urlTitle);
				urlView.setVisibility(View.VISIBLE);
				convertView.setOnClickListener(new UrlClickListener(item));
			} else {
				urlView.setVisibility(View.GONE);
				convertView.setOnClickListener(null);
			}
			
			return convertView;
		}

		private class UrlClickListener implements View.OnClickListener {
			private WhatsNewItem item;
			UrlClickListener(WhatsNewItem item) {
				this.item = item;
			}

			@Override
			public void onClick(View v) {
		        // The item is marked locally so a redrawn row reflects the visit. setUrlViewed
		        // then finds the stored item by version number and saves it.
		        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.url));
				startActivity(browserIntent);
				item.urlViewed = true;
				GBGApplication app = GBGApplication.getInstance();
				app.getServiceNews().setUrlViewed(item);
			}
		}
	}
}
