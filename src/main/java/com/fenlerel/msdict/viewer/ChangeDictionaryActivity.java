/*
 * Lists the engine's dictionaries by name and, on a tap, returns that dictionary's id as a Uri in
 * the result intent and closes. A new adapter is built from the engine's list on each onStart and
 * detached in onStop, so the list is current every time the screen is shown.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class ChangeDictionaryActivity extends Activity
		implements AdapterView.OnItemClickListener {
	private ListView listView;

	/**
	 * Data set observers are ignored, so the list updates only when a new adapter is set, as
	 * onStart does.
	 */
	protected static class DbsListAdapter implements ListAdapter {
		private DictDescriptor[] _dictionaries;

		public DbsListAdapter(DictDescriptor[] databases) {
			_dictionaries = databases;
		}

		@Override
		public boolean isEmpty() {
			return getCount() == 0;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public int getCount() {
			return _dictionaries.length;
		}

		@Override
		public Object getItem(int position) {
			// Items are Uris parsed from dictionary ids, and onItemClick casts them back.
			return Uri.parse(_dictionaries[position].getId());
		}

		@Override
		public long getItemId(int position) {
			// The row position is the id; hasStableIds holds only because the array does not
			// change while the adapter is in use.
			return position;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled row when one is given; one view type applies to every position.
			TextView view = (TextView) (convertView != null ? convertView :
					View.inflate(parent.getContext(), android.R.layout.simple_list_item_1, null));
			view.setText(_dictionaries[position].getName());
			return view;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		listView = new ListView(this);
		setContentView(listView);
		listView.setOnItemClickListener(this);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Uri uri = (Uri) parent.getItemAtPosition(position);
		// The result carries only the Uri, with no action.
		Intent intent = new Intent(null, uri);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		setResult(RESULT_OK, intent);
		finish();
	}

	protected void onStart() {
		super.onStart();

		DictDescriptor[] databases = MSDictApp.getEngine()
				.getDictionaries();
		listView.setAdapter(new DbsListAdapter(databases));
	}

	protected void onStop() {
		super.onStop();

		listView.setAdapter(null);
	}
}
