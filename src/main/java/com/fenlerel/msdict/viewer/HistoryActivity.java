/*
 * Shows the saved lookup history as a list whose rows come from the history's display text, drawn
 * with a symbol font. The history is read again on each onResume and shown through the anonymous
 * _adapter. Opening an entry, by tap or context menu, turns it into a URI for ArticleActivity,
 * saves the history and closes this screen. Removing one entry or clearing everything saves the
 * history at once and refreshes the list and the empty view by hand.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.history.AndroidHistory;
import com.fenlerel.msdict.viewer.listActivity.localisation.SpecialSymbols;

/**
 * The activity's _adapter lists the saved history. It keeps no observers, so every
 * change must be pushed to the list by hand.
 */
public class HistoryActivity extends Activity implements
		AdapterView.OnItemClickListener
{
	/**
	 * Replaced on every onResume, so changes made while this screen was hidden appear when the
	 * user returns.
	 */
	private AndroidHistory androidHistory;

	static final int ID_OPEN_ITEM = Menu.FIRST;
	static final int ID_REMOVE_ITEM = Menu.FIRST + 1;

	private ListView list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.history);

		list = (ListView) findViewById(android.R.id.list);
		// The layout must provide android.R.id.list; without it the activity fails at creation
		// instead of at the first list call.
		if (list == null)
			throw new AssertionError();
		list.setOnItemClickListener(this);
		registerForContextMenu(list);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		androidHistory = MSDictApp.readHistory();
		// Used for both the rows and the context-menu header, so that SpecialSymbols can render
		// its marked characters.
		_typefaceMSSYMB = Typeface.createFromAsset(getAssets(), "fonts/MSANDRSYM.ttf");

		// Setting the adapter again makes the list re-read the count from the history object that
		// was just loaded.
		list.setAdapter(_adapter);

		// INVISIBLE keeps the empty view's space in the layout, while VISIBLE shows it only when
		// there are no entries.
		findViewById(android.R.id.empty).setVisibility(
				androidHistory.size() == 0 ? View.VISIBLE : View.INVISIBLE);
	}

	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		openHistoryItem(position);
	}

	/**
	 * The intent is both returned as the result and started here. The history is saved after
	 * open(idx), so whatever open records in it is kept.
	 */
	void openHistoryItem(int idx) {
		Intent intent = new Intent(Intent.ACTION_VIEW,
				androidHistory.open(idx),
				getApplicationContext(),
				com.fenlerel.msdict.viewer.ArticleActivity.class);
		setResult(RESULT_OK, intent);
		startActivity(intent);

		MSDictApp.writeHistory(androidHistory);
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.history_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;

		switch(item.getItemId()) {
			case R.id.clear_history :
				androidHistory.deleteAll();
				MSDictApp.writeHistory(androidHistory);
				// After deleteAll the count is 0, so the empty view is shown directly instead of
				// waiting for a resume.
				list.requestLayout();
				findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
				break;
			default :
				retVal = super.onOptionsItemSelected(item);
				break;
		}

		return retVal;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem removeAll = menu.findItem(R.id.clear_history);
		removeAll.setEnabled(androidHistory.size() > 0);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean retVal;

		AdapterView.AdapterContextMenuInfo info;
		info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
			case ID_OPEN_ITEM:
				openHistoryItem(info.position);
				retVal = true;
				break;
			case ID_REMOVE_ITEM:
				// invalidateViews redraws the rows through getView, so the entries that follow
				// shift up one place. The empty view appears only when the last entry is removed.
				androidHistory.delete(info.position);
				MSDictApp.writeHistory(androidHistory);
				list.invalidateViews();
				if (androidHistory.size() == 0)
					findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
				retVal = true;
				break;
			default :
				retVal = super.onContextItemSelected(item);
				break;
		}

		return retVal;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// info.position indexes the history the same way the adapter does, so the header names the
		// entry that was long-pressed.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		menu.setHeaderTitle(SpecialSymbols.makeSpannable(androidHistory.displayTextAt(info.position), _typefaceMSSYMB));
		menu.add(0, ID_REMOVE_ITEM, 0, R.string.menu_remove_from_history);
		menu.add(0, ID_OPEN_ITEM, 0, R.string.menu_open_article);
	}

	private Typeface _typefaceMSSYMB;

	// Not the activity itself: ListAdapter's getAutofillOptions clashes with ContextWrapper's
	final ListAdapter _adapter = new ListAdapter() {
	@Override
	public boolean isEmpty()
	{
		return getCount() == 0;
	}

	@Override
	public int getCount()
	{
		return androidHistory.size();
	}

	@Override
	public Object getItem(int position)
	{
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public int getItemViewType(int position)
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		TextView v;
		// There is only one view type, so any recycled view is a simple_list_item_1 TextView and
		// can be cast.
		if (convertView == null)
			v = (TextView) View.inflate(HistoryActivity.this, android.R.layout.simple_list_item_1, null);
		else
			v = (TextView) convertView;
		v.setText(SpecialSymbols.makeSpannable(androidHistory.displayTextAt(position), _typefaceMSSYMB));
		return v;
	}

	@Override
	public int getViewTypeCount()
	{
		return 1;
	}

	@Override
	public boolean hasStableIds()
	{
		return true;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer)
	{
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer)
	{
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		return true;
	}

	@Override
	public boolean isEnabled(int position)
	{
		return true;
	}
	};
}
