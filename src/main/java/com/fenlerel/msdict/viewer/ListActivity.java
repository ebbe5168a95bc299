/*
 * Shows a dictionary's phrase list under a search box and keeps the activity's intent URI in step
 * with the typed text, opening the article viewer for a tapped row. The inner adapter draws rows
 * from a data provider, optionally through a filter that sets the visible count and maps visible
 * positions back to provider positions. The provider asks the shared engine for counts and phrase
 * text; when the engine has another dictionary open, it posts a reopen request and waits for
 * completion on its own callback. Engine events come back to the activity, which notifies the
 * list's observers and resumes any filter. The text watcher is added in onResume and removed in
 * onPause, and the filter is always dropped before a new provider is bound.
 */
package com.fenlerel.msdict.viewer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.debug.DebugUtils;
import com.fenlerel.msdict.dictionary.v2.url.Query;
import com.fenlerel.msdict.dictionary.v2.url.QueryBuilder;
import com.fenlerel.msdict.dictionary.v2.url.QueryParser;
import com.fenlerel.msdict.viewer.engine.MSDictEngine;
import com.fenlerel.msdict.viewer.listActivity.localisation.SpecialSymbols;
import com.fenlerel.tdict.base.MSTalkingDictionaryManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * The activity is also the search box's text watcher and the list's item click listener, so typing
 * and tapping are both handled by the methods below.
 */
public class ListActivity extends DictionaryActivity implements TextWatcher, AdapterView.OnItemClickListener {
	/**
	 * Intent extra key: onResume reads it with a default of true, so an intent without it triggers
	 * dictionaryChanged once, and the flag is then set to false on that same intent.
	 */
	public final static String CALLED_FROM_OUTERSPACE = "called_from_outer_space";
	/**
	 * A hand-written ListAdapter that keeps its own observer set, reports a single view type and
	 * uses the row position as a stable id.
	 */
	protected class MSDictListAdapter implements ListAdapter {
		public static final int FILTER_NONE = -1;
		public static final int FILTER_FUZZY = 1;
		public static final int FILTER_KEYWORD = 2;
		public static final int FILTER_WILDCARD = 3;
		
		/**
		 * Null when no filtering is applied; otherwise the filter supplies the visible count and
		 * maps each visible position to a provider position.
		 */
		MSDictFilter _filter;
		DataProvider _dataProvider = null;
		/**
		 * The filter reports through this observer: each update resumes the filter and notifies
		 * the list observers, and the end of filtering refreshes the indicator icon.
		 */
		final MSDictFilter.Observer _filterObserver = new MSDictFilter.Observer() {

			@Override
			public void onUpdate() {
				// setFilteringMode(FILTER_NONE) clears the field before cancelling, so a late
				// update from the old filter finds it null and does not resume it.
				if(_filter != null)
					_filter.resume();
				MSDictListAdapter.this.onUpdate();
			}
			
			@Override
			public void onFilteringFinnished(){
				updateFilterIndicator();
			}
			
		};
		Set<DataSetObserver> _datasetObservers = new HashSet<DataSetObserver>();

		@Override
		public int getCount() {
			// The filter count wins when it is zero or more; a negative filter count falls through
			// to the provider, for example -1 with a 5000-phrase provider gives 5000, and with no
			// provider the count is 0.
			int count = -1;
			if(_filter != null){
				count = _filter.getCount();
				if(count>=0)
					return count;
			}
			if(_dataProvider==null)
				return 0;
			return _dataProvider.getItemsCount();
		}
		
		public DataProvider getDataProvider() {
			return _dataProvider;
		}

		public MSDictFilter getFilter() {
			return _filter;
		}
		
		/**
		 * Gets the present filtering mode or FILTER_NONE if no filtering is to be applied.
		 * @return one of FILTER_NONE, FILTER_FUZZY, FILTER_KEYWORD or FILTER_WILDCARD.
		 */
		int getFilteringMode() {
			return _filter==null? FILTER_NONE: _filter.getMode();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			
			if (row == null){
				row = View.inflate(parent.getContext(), R.layout.list_row, null);
			}
			ImageView play = (ImageView)row.findViewById(R.id.play);
			TextView tv = (TextView)row.findViewById(R.id.text);
			// Visible positions go through the filter, so the third filtered row may read provider
			// phrase 812; onItemClick maps positions the same way.
			int pos = (_filter !=null)? _filter.convertPosition(position): position;

			// This can be null while the engine has another dictionary open or the text is not yet
			// available; the row then shows no text and the missing-sound icon.
			String s = _dataProvider.getItemText(pos);
			MSTalkingDictionaryManager tDictMgr = MSDictApp.getEngine().getTDictMgr();
			int hasWord = MSTalkingDictionaryManager.EWordState.E_WordMissing;
			// The talking dictionary is not consulted while a filter is running, so rows drawn
			// during filtering keep the missing icon until they are redrawn.
			if (tDictMgr != null && s != null && ( _filter==null || !_filter.isFiltering())) {
				hasWord = tDictMgr.hasWord(s);
			}
			int res;
			if (hasWord == MSTalkingDictionaryManager.EWordState.E_WordSingle) {
		        res = R.drawable.play_sound;
			} else if (hasWord == MSTalkingDictionaryManager.EWordState.E_WordMultiple) {
		        res = R.drawable.multiple_sound;
			} else {
		        res = R.drawable.missing_sound;
			}
			Bitmap bmp = BitmapFactory.decodeResource(getResources(), res);
			play.setImageBitmap(bmp);
			// Rows are recycled through convertView, so a row without sound must have any earlier
			// listener cleared and be made non-clickable.
			if (hasWord != MSTalkingDictionaryManager.EWordState.E_WordMissing) {
				play.setOnClickListener(new PlayClickListener());
			} else {
			    play.setOnClickListener(null);
			    play.setClickable(false);
			}
			// The symbol typeface is created in onStart and set to null in onStop.
			if(s!=null)
				tv.setText(SpecialSymbols.makeSpannable(s,_typefaceMSSYMB));
			else
				tv.setText(null);

			return row;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isEmpty() {
			return false;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			_datasetObservers.add(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			_datasetObservers.remove(observer);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}
		
		/**
		 * Every registered observer is notified; the filter observer, listUpdated, onResume and
		 * cacheFolderSelected all refresh the list through here.
		 */
		public void onUpdate(){
			for(DataSetObserver observer: _datasetObservers){
				observer.onChanged();
			}
		}
		
		/**
		 * Initializes the adapter with the dictionary id.
		 * @param value the dictionary id
		 */
		void setDictionaryId(String value){
			// Observers are notified twice: first with no provider, then with the new provider,
			// whose count is read lazily on the next getCount.
			_dataProvider = null;
			onUpdate();
			_dataProvider = new DataProvider(value);
			onUpdate();
		}
		
		/**
		 * Setting one of FILTER_NONE, FILTER_FUZZY, FILTER_KEYWORD and FILTER_WILDCARD
		 * @param value one of the mentioned constants
		 */
		void setFilteringMode(int value){
			// FILTER_NONE discards the filter. Any other mode either creates a filter bound to the
			// current provider or retunes the existing one.
			if(value==FILTER_NONE){
				MSDictFilter oldFilter = _filter;
				_filter = null;

				if(oldFilter!=null)
					oldFilter.cancel();

			}else{
				// The filter is bound to the provider current at creation. Later mode changes
				// reuse it, which is why changeDictionary and processIntent drop the filter first.
				if(_filter == null)
					_filter = new MSDictFilter(_dataProvider, _filterObserver, value);
				else
					_filter.setMode(value);
			}
		}

	}
	/**
	 * Serves phrase data for one dictionary id. It caches the count in _itemCount (-1 means
	 * unknown) and shares the app's single current-callback slot, remembering whoever it displaced
	 * so that caller can be told to resubmit.
	 */
	class DataProvider implements MSDictFilter.DataProvider{
		/**
		 * The callback that held the current slot before this provider took it; it receives
		 * canResubmitOperation once and is then cleared.
		 */
		MSDictApp.Callback _oldCallback;
		
		int _itemCount = -1;
		String _dictionaryId;
		/**
		 * True from posting a reopen until operationCompleted or cancelOperation, so getView calls
		 * on many rows do not each post another reopen.
		 */
		boolean _waitingResult = false;
		final MSDictApp.Callback _callback = new MSDictApp.Callback(){
			// Set by handleError so the next operationCompleted skips the list refresh; it is
			// reset at the end of every completion.
			boolean _error = false;
			
			@Override
			public void dictionaryChanged() {
				ListActivity.this.dictionaryChanged();
			}
			
			@Override
			public void networkOperationStarted() {
				ListActivity.this.networkOperationStarted();
			}
			
			@Override
			public void networkOperationFinnished() {
				ListActivity.this.networkOperationFinnished();
			}
			
			@Override
			public void canResubmitOperation() {
				if(_oldCallback!=null){
					_oldCallback.canResubmitOperation();
					_oldCallback = null;
				}
			}

			/* (non-Javadoc)
			 * @see com.fenlerel.msdict.viewer.MSDictApp.Callback#handleError(java.lang.Throwable)
			 */
			@Override
			public void handleError(Throwable error) {
				_error = true;
				ListActivity.this.handleError(error);
			}

			@Override
			public void setSearchText(String text) {
			}
			
			/* (non-Javadoc)
			 * @see com.fenlerel.msdict.viewer.MSDictApp.Callback#loadDocument(java.lang.String, com.fenlerel.asnView.MSVDocumentNode, java.lang.String)
			 */
			@Override
			public void loadDocument(String fileName, MSVDocumentNode node, String anchor) {
			}

			/* (non-Javadoc)
			 * @see com.fenlerel.msdict.viewer.MSDictApp.Callback#documentNotFound(java.lang.String)
			 */
			@Override
			public void documentNotFound(String fileName) {
			}

			/* (non-Javadoc)
			 * @see com.fenlerel.msdict.viewer.MSDictApp.Callback#imageLoaded(java.lang.String, java.io.InputStream)
			 */
			@Override
			public void imageLoaded(String fileName, InputStream stream) {
			}

			/* (non-Javadoc)
			 * @see com.fenlerel.msdict.viewer.MSDictApp.Callback#operationCompleted()
			 */
			@Override
			public void operationCompleted() {
				// The slot is released first. A count left at -1 by a mismatched getItemsCount is
				// filled here, now that this provider's dictionary is open.
				MSDictApp.setCurrentCallback(null);
				if(_itemCount<0)
					_itemCount = MSDictApp.getEngine().phraseCount();
				_waitingResult = false;

				if(_oldCallback!=null){
					_oldCallback.canResubmitOperation();
					_oldCallback = null;
				}
				if(!_error){
					// A new Handler posts to the current thread's looper, so listUpdated runs
					// after this callback has returned.
					Handler handler = new Handler();
					handler.post(new Runnable(){
						@Override
						public void run(){
							ListActivity.this.listUpdated();
						}
					});
				}
				_error = false;
			}

			@Override
			public void listUpdated() {
				ListActivity.this.listUpdated();
			}

			@Override
			public void scrollList(int index) {
			}
		};

		public DataProvider(String dictionaryId){
			_dictionaryId = dictionaryId;
		}

		/**
		 * Takes the slot out. If it was empty or held by this provider, the displaced caller is
		 * told to resubmit; if another callback holds it, that callback is put back unchanged.
		 */
		public void cancelOperation(){
			_waitingResult = false;
			MSDictApp.Callback currentCallback = MSDictApp.setCurrentCallback(null);
			if(currentCallback==null || currentCallback.equals(_callback)){
				if(_oldCallback!=null){
					_oldCallback.canResubmitOperation();
					_oldCallback = null;
				}
			}else
				MSDictApp.setCurrentCallback(currentCallback);
		}

		/* (non-Javadoc)
		 * @see com.fenlerel.msdict.viewer.MSDictFilter.DataProvider#getItemText(int)
		 */
		public String getItemText(int pos) {
			String s = null;
			// The engine has one open dictionary; if it is not this provider's, a reopen is
			// scheduled and null is returned, so the row stays empty until a later refresh.
			if(!_dictionaryId.equals(MSDictApp.getEngine().getDictionaryId())){
				reopenDictionary();
				return s;
			}
			
			// This provider's callback is installed around the read and the previous holder is
			// restored on success. On null the callback stays current, and the previous holder is
			// remembered, unless it was this callback, so a later completion can tell it to
			// resubmit.
			MSDictApp.Callback last = MSDictApp.setCurrentCallback(_callback);
			s = MSDictApp.getEngine().getPhraseText(pos);
			if(s!=null){
				MSDictApp.setCurrentCallback(last);
			}
			else {
				if(!_callback.equals(last))
					_oldCallback = last;
			}
			
			return s;
		}

		/* (non-Javadoc)
		 * @see com.fenlerel.msdict.viewer.MSDictFilter.DataProvider#getItemsCount()
		 */
		public int getItemsCount() {
			// The count is fetched once and cached; while another dictionary is open it stays -1,
			// so the next call retries.
			if(_itemCount<0)
			{
				if(!_dictionaryId.equals(MSDictApp.getEngine().getDictionaryId())){
					reopenDictionary();
					return 0;
				}
				_itemCount =  MSDictApp.getEngine().phraseCount();
			}
			return _itemCount;
		}
		
		void reopenDictionary(){
			// Does nothing without a cache folder or while a reopen is already pending;
			// cacheFolderSelected refreshes the adapter, so rows asking again can retry.
			if(MSDictApp.getEngine().getCacheFolder()!=null && !_waitingResult){
				_waitingResult = true;
				
				//defer reopening the dictionary to the handler
				Handler handler = new Handler();
				handler.post(new Runnable(){//This is async call, the execution returns immediately
					@Override
					public void run(){
						// The slot is swapped on the posted run, keeping the displaced holder, and
						// the engine then execs this provider's id; operationCompleted on
						// _callback ends the wait.
						MSDictApp.Callback last = MSDictApp.setCurrentCallback(_callback);
						if(!_callback.equals(last))
							_oldCallback = last;
						MSDictApp.getEngine().exec(_dictionaryId);
						
					}
				});
			}
		}
	}

	/**
	 * Finds the word in the sibling text view of the same row, so it depends on list_row placing
	 * the play and text views in one LinearLayout.
	 */
	static class PlayClickListener implements ImageView.OnClickListener {
		@Override
		public void onClick(View view) {
			ImageView imgVw = (ImageView)view;
			LinearLayout lout = (LinearLayout)imgVw.getParent();
			TextView txtVw = (TextView)lout.findViewById(R.id.text);
			// toString turns the styled row text back into the plain phrase that is passed to
			// playSound.
			String word = txtVw.getText().toString();
			MSDictApp.getEngine().playSound(word);
		}
	}
	private EditText edit;

	/**
	 * Hidden when there is no filter; shows an animation while filtering and a static icon when
	 * the filter is idle.
	 */
	ImageView _filterIndicator;
	private MSDictListAdapter _adapter;
	private ListView _list;
	/**
	 * Set in operationCompleted from findRelatedDictionary and cleared on every dictionary change;
	 * null hides the switch-direction menu item.
	 */
	private String _relatedDictionaryId = null;

	private Typeface _typefaceMSSYMB;

	@Override
	void cacheFolderSelected(){
		// The adapter refreshes before the base class runs, so providers that skipped a reopen
		// because there was no cache folder get asked again.
		_adapter.onUpdate();
		super.cacheFolderSelected();
	}
	
	/* (non-Javadoc)
	 * @see com.fenlerel.msdict.viewer.DictionaryActivity#canResubmitOperation()
	 */
	@Override
	public void canResubmitOperation() {
		// While the base class still reports a pending result, the current intent URI is replayed;
		// otherwise the list is only refreshed.
		if(isWaitingResult()){
			processURL(getIntent().getData().toString());
		}else{
			listUpdated();
		}
	}

	void changeDictionary(String value){
		// The filter is bound to the old provider, so it is dropped before the provider is
		// replaced.
		if(_adapter.getFilter()!=null){
			_adapter.setFilteringMode(MSDictListAdapter.FILTER_NONE);
			updateFilterIndicator();
		}

		_relatedDictionaryId = null;
		_adapter.setDictionaryId(value);
		// The intent data is rewritten to the new id plus a locate query for the current text, and
		// processIntent then reads the id back from the path.
		updateIntent(value);

		processIntent();
	}

	@Override
	public void documentNotFound(String fileName) {
	}

	@Override
	public void imageLoaded(String fileName, InputStream stream) {
	}
	@Override
	public void listUpdated() {
		_adapter.onUpdate();
		if (_adapter.getFilter() == null) {
			return;
		}
		// After observers are notified, the filter resumes so it works against the updated list.
		_adapter.getFilter().resume();
	}

	/* (non-Javadoc)
	 * @see com.fenlerel.msdict.viewer.DictionaryActivity#loadDocument(java.lang.String, com.fenlerel.asnView.MSVDocumentNode, java.lang.String)
	 */
	@Override
	public void loadDocument(String fileName, MSVDocumentNode node, String anchor) {
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Only RESULT_OK is handled, whatever the request code; the returned data URI string is
		// the chosen dictionary id.
		switch(resultCode){
			case RESULT_OK:
				changeDictionary(data.getData().toString());
				break;
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.list);

		// The adapter must exist before processIntent binds a provider into it.
		_adapter = new MSDictListAdapter();
		_list = (ListView)findViewById(R.id.list);
		_list.setOnItemClickListener(this);
		_list.setAdapter(_adapter);
		
		edit = (EditText)findViewById(R.id.edit);
		edit.requestFocus();

		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		_filterIndicator =(ImageView)findViewById(R.id.FilterIndicator);
		updateFilterIndicator();
		
		processIntent();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.listview_menu, menu);
		return true;
	}

	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View selectedView, int pos, long id) {
		if(_adapter.getFilter()!=null)
			pos = _adapter.getFilter().convertPosition(pos);
		String item = _adapter.getDataProvider().getItemText(pos);

		// The watcher is detached while the text is set, so this programmatic change does not
		// start filtering or a locate.
		edit.removeTextChangedListener(this);
		edit.setText(item);
		edit.selectAll();
		edit.addTextChangedListener(this);

		QueryBuilder qb = new QueryBuilder();
		qb.setIndex(pos);
		//just view the article
		qb.setArticleType(Query.ARTICLE_TYPE_PHRASE_DEFINITION);
		qb.setOperation(Query.OPERATION_OPEN);
		
		// The current path is followed by a query that opens the phrase definition at the provider
		// index; for example, path "dict1" and index 812 gives "dict1?" plus the QueryBuilder
		// text.
		String url = getIntent().getData().getPath() +"?" + qb.toString();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url), getApplicationContext(), ArticleActivity.class);
		startActivity(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;

		// The base class goes first. In the search box, DPAD_DOWN moves focus to the list; from
		// anywhere else focus returns to the box and the key is replayed there, so typing always
		// reaches the search.
		result = super.onKeyDown(keyCode, event);
		if(result)
			return true;

		View view = getCurrentFocus();
		if(view == edit){
			switch(keyCode){
			case KeyEvent.KEYCODE_DPAD_DOWN:
				_list.requestFocus();
				result = true;
				break;
			}
		}else{
			edit.requestFocus();
			result = edit.onKeyDown(keyCode, event);
		}

		return result;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Without setIntent, later getIntent calls would still return the old URI.
		setIntent(intent);
		processIntent();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch(item.getItemId()){
		case R.id.change_dictionary:
			Intent intent = new Intent(getApplicationContext(), ChangeDictionaryActivity.class);
			startActivityForResult(intent, 1);
			result = true;
			break;
		case R.id.switch_direction:
			// This item is visible only when _relatedDictionaryId is non-null (see
			// onPrepareOptionsMenu).
			changeDictionary(_relatedDictionaryId);	
			result = true;
			break;
		case R.id.filter_fuzzy:
			// setFilteringMode guarantees a non-null filter here, which then runs on the current
			// text; the wildcard and keyword cases follow the same steps.
			_adapter.setFilteringMode(MSDictListAdapter.FILTER_FUZZY);
			_adapter.getFilter().filter(edit.getText().toString());
			updateFilterIndicator();
			
			result = true;
			break;
		case R.id.filter_wildcard:
			_adapter.setFilteringMode(MSDictListAdapter.FILTER_WILDCARD);
			_adapter.getFilter().filter(edit.getText().toString());
			updateFilterIndicator();
			
			result = true;
			break;
		case R.id.filter_keyword:
			_adapter.setFilteringMode(MSDictListAdapter.FILTER_KEYWORD);
			_adapter.getFilter().filter(edit.getText().toString());
			updateFilterIndicator();
			
			result = true;
			break;
		case R.id.filter_off:
			// After the filter is dropped, the intent URI is replayed to locate the text in the
			// full list.
			_adapter.setFilteringMode(MSDictListAdapter.FILTER_NONE);
			processURL(getIntent().getData().toString());
			updateFilterIndicator();

			result = true;
			break;
		case R.id.download_whole_dict:
			MSDictApp.getEngine().downloadDictionary(getDictionaryId());
			showDialog(DOWNLOAD_PROGRESS_DIALOG);
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();

		//make pending operations cancelable
		if(_adapter.getDataProvider()!=null)
			_adapter.getDataProvider().cancelOperation();

		// A paused filter is resumed in onResume only if the intent still matches the engine's
		// open dictionary.
		MSDictFilter filter = _adapter.getFilter();

		if(filter!=null)
			filter.pause();
		updateFilterIndicator();

		// This pairs with addTextChangedListener in onResume, so the watcher is attached exactly
		// while the activity is resumed.
		edit.removeTextChangedListener(this);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MSDictEngine engine = MSDictApp.getEngine();
		boolean hasRelated = _relatedDictionaryId != null;
		
		// hideChangeDict ends up true, and so makes change_dictionary visible, when no dictionary
		// is open, when there are more than two, or when there are exactly two without a related
		// one; with two related dictionaries the item is hidden and switch_direction is shown
		// instead.
		boolean hideChangeDict = !engine.hasOpenDictionary();
		if(!hideChangeDict)
			hideChangeDict = engine.getDictionaries().length>2;
		if(!hideChangeDict)
			hideChangeDict = engine.getDictionaries().length==2 && !hasRelated;

		menu.findItem(R.id.change_dictionary).setVisible(hideChangeDict);
		menu.findItem(R.id.switch_direction).setVisible(hasRelated);

		menu.findItem(R.id.download_whole_dict).setVisible(canDownloadDictionary());

		menu.findItem(R.id.filter).setVisible(getDictionaryId()!=null);
		// The checked item follows the filter mode, with filter_off covering FILTER_NONE and
		// anything else.
		switch(_adapter.getFilteringMode()){
		case MSDictListAdapter.FILTER_FUZZY:
			menu.findItem(R.id.filter_fuzzy).setChecked(true);
			break;
		case MSDictListAdapter.FILTER_KEYWORD:
			menu.findItem(R.id.filter_keyword).setChecked(true);
			break;
		case MSDictListAdapter.FILTER_WILDCARD:
			menu.findItem(R.id.filter_wildcard).setChecked(true);
			break;
		default:
			menu.findItem(R.id.filter_off).setChecked(true);
			break;
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();

		edit.addTextChangedListener(this);

		// Both branches refresh the rows. Only when the intent path matches the engine's open
		// dictionary is the filter resumed and the indicator updated; otherwise the refresh lets
		// the provider schedule a reopen.
		if(getIntent().getData()==null || !getIntent().getData().getEncodedPath().equals(MSDictApp.getEngine().getDictionaryId())){
			_adapter.onUpdate();
		}else{
			// Rows drawn before the talking dictionary's word list arrived get their play icons.
			_adapter.onUpdate();
			MSDictFilter filter = _adapter.getFilter();

			if(filter!=null)
				filter.resume();

			updateFilterIndicator();
		}

		if (getIntent().getBooleanExtra(CALLED_FROM_OUTERSPACE, true)) {
			//called only once
			getIntent().putExtra(CALLED_FROM_OUTERSPACE, false);
			dictionaryChanged();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		AssetManager assetMgr = getAssets();
		// The asset check runs only in debug builds; createFromAsset is called regardless.
		if (DebugUtils.debugUtilsOn) {
			try {
				InputStream inputStream = assetMgr.open("fonts/MSANDRSYM.ttf");
				inputStream.close();
			} catch (IOException ex) {
				String text = "\"/assets/fonts/MSANDRSYM.ttf\" is missing";
				showError(text, null);
			}
		}
		_typefaceMSSYMB = Typeface.createFromAsset(assetMgr, "fonts/MSANDRSYM.ttf");
	}

	@Override
	protected void onStop() {
		super.onStop();
		_typefaceMSSYMB = null;
	}

	public void afterTextChanged(Editable s) {
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// The path is kept and the query is replaced with a locate for the new text; for example,
		// typing "cat" on path "en" gives "en?" plus a locate query for "cat", which processURL
		// then reads.
		updateIntent(null);
		MSDictFilter filter = _adapter.getFilter();

		if(filter!=null){
			filter.filter(s.toString());
			updateFilterIndicator();
		}else{
			processURL(getIntent().getData().toString());
		}
	}
	
	@Override
	public void setSearchText(String title) {
	}

	@Override
	public void operationCompleted() {
		// The related id is recomputed after every completed operation, before the base class
		// handles the completion.
		_relatedDictionaryId = null;
		
		DictDescriptor related = MSDictApp.getEngine().findRelatedDictionary(getDictionaryId());
		if(related!=null)
			_relatedDictionaryId = related.getId();

		super.operationCompleted();	
	}

	@Override
	public void scrollList(int index) {
		// The filter is dropped so the index applies to the unfiltered list.
		if(_adapter.getFilter()!=null)
		{
			_adapter.setFilteringMode(MSDictListAdapter.FILTER_NONE);
			updateFilterIndicator();
		}
		
		// The index is clamped: with 100 rows, 150 becomes 99 and -3 becomes 0; an empty list sets
		// no selection.
		int count = _list.getAdapter().getCount();
		if(count!=0){
			if(index>=count)
				index = count-1;
			else if(index<0)
				index = 0;
			_list.setSelection(index);
		}
	}

	void processIntent(){
		String dictionaryId;
		
		// With no data, the first dictionary's id is the default, the LastOpenDict preference
		// overrides it, and if both are null nothing happens; the chosen id becomes the intent
		// data.
		if (getIntent().getData() == null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			DictDescriptor[] dictionaries = MSDictApp.getEngine().getDictionaries();
			dictionaryId = null;
			if(dictionaries != null && dictionaries.length > 0)
				dictionaryId = dictionaries[0].getId();
			dictionaryId = prefs.getString("LastOpenDict", dictionaryId);
			if(dictionaryId==null)
				return;
			getIntent().setData(Uri.parse(dictionaryId));
		}else{
			dictionaryId = getIntent().getData().toString();
		}
		
		String scheme = getIntent().getData().getScheme();
		// Only the msdict scheme or no scheme is accepted, and a path is required; otherwise a
		// RuntimeException is thrown.
		if(scheme != null && !scheme.equalsIgnoreCase("msdict")) {
			throw new RuntimeException("Unsupported intent: " + getIntent().toString());
		}else	if(getIntent().getData().getPath() == null)
			throw new RuntimeException("Unsupported intent: " + getIntent().toString());
		
		// A filter is bound to the provider it was made with, so it goes with it.
		if(_adapter.getFilter()!=null){
			_adapter.setFilteringMode(MSDictListAdapter.FILTER_NONE);
			updateFilterIndicator();
		}
		// The encoded path, without the query, is the dictionary id the provider is bound to.
		_adapter.setDictionaryId(getIntent().getData().getEncodedPath());

		String query = getIntent().getData().getEncodedQuery();
		
		// In onCreate the watcher is not attached yet, so filling in the search text here does not
		// start filtering.
		if(query != null) {
			QueryParser qParser = new QueryParser();
			if(qParser.Parse(query)){
				int locationMethod = qParser.getLocationMethod();
				if(locationMethod == Query.LOCATION_METHOD_SEARCH){
					edit.setText(qParser.text());	
					edit.selectAll();
				}
			}
		}
		
		// The whole data string, path plus query, goes to processURL; when the id came from
		// preferences it is just the bare id.
		processURL(dictionaryId);
	}
	
	void updateFilterIndicator(){
		// Fresh drawables are loaded on every call, and the animation is started only when it is
		// placed in the view while filtering.
		AnimationDrawable filterIndicator =(AnimationDrawable)getResources().getDrawable(R.anim.filtering);
		Drawable filterOnIndicator = getResources().getDrawable(R.drawable.filter);

		if(_adapter.getFilter()!=null){
			if(_adapter.getFilter().isFiltering()){
				_filterIndicator.setImageDrawable(filterIndicator);
				filterIndicator.start();
			}
			else{
				_filterIndicator.setImageDrawable(filterOnIndicator);
				filterIndicator.stop();
			}
			_filterIndicator.setVisibility(View.VISIBLE);
		}else{
			_filterIndicator.setVisibility(View.GONE);
			filterIndicator.stop();
		}
	}
	
	protected void updateIntent(String dictionaryId){
		// When dictionaryId is non-null it replaces the path; with no data and a null id the URI
		// is only the query.
		String url = getIntent().getData()!=null? getIntent().getData().getPath() : null;
		if(dictionaryId!=null)//If the dictionary id is changed use it as the path
			url = dictionaryId;
		
		QueryBuilder qb = new QueryBuilder();
		qb.setOperation(Query.OPERATION_LOCATE);
		
		qb.setText(edit.getText().toString());
		String qStr = "?" + qb.toString();
		String uri = url!=null? url +qStr : qStr;
		getIntent().setData(Uri.parse(uri));
	}
}
