/*
 * Filters a provider's item list in steps on a Handler, matching each item's text in fuzzy,
 * keyword or wildcard mode and collecting the matching indices. filter() waits 500 ms before
 * scanning; the runnable then checks 100 items per pass and reposts itself after 10 ms, telling
 * the Observer after each match and once at the end. A non-null _runnable means a filter is
 * active: getCount gives the match count and convertPosition maps filtered rows to provider
 * indices. Otherwise getCount returns -1 and positions pass through unchanged.
 */
package com.fenlerel.msdict.viewer;

import android.os.Handler;

import com.fenlerel.msdict.dictionary.v2.FilterUtils;

import java.util.Vector;

class MSDictFilter {
	
	static final int FUZZY    = 1;
	static final int KEYWORD  = 2;
	static final int WILDCARD = 3;

	public interface  DataProvider{
		int    getItemsCount();
		String getItemText(int index);
	}

	public interface Observer {
		void onUpdate();
		void onFilteringFinnished();
	}
	
	DataProvider           _dataProvider;
	Observer               _observer;
	int                    _mode;
	FilterRunnable         _runnable; 
	Vector<Integer>        _vector = new Vector<Integer>();
	/**
	 * new Handler() binds to the creating thread's Looper, so construct this on a thread that has
	 * one, and scans run there.
	 */
	Handler                _handler = new Handler();
	
	public MSDictFilter(DataProvider dataProvider, Observer observer, int mode) {
		_dataProvider = dataProvider;
		_observer = observer;
		_mode = mode;
	}
	
	/**
	 * Does nothing when no filter is active; otherwise empties the matches and notifies the
	 * observer.
	 */
	public void cancel() { 
		if (_runnable != null) {
			_handler.removeCallbacks(_runnable);
			_vector.removeAllElements();
			_runnable = null;
			_observer.onUpdate();
			_observer.onFilteringFinnished();
		}
	}
	
	public int convertPosition(int position) { 
		if (_runnable != null) {
			// While a filter is active, position must be below getCount().
			return _vector.get(position).intValue();
		} else return position;
	}

	public void filter(String filter) {
		// filter must not be null.
		filter = filter.trim();
		
		if (_runnable != null) {
			_handler.removeCallbacks(_runnable);
			_runnable = null;
		}
		
		// An empty filter, or "*" in wildcard mode, leaves _runnable null, so the list shows
		// unfiltered.
		if ((filter.length() == 0) || ((_mode == WILDCARD) && filter.equals("*"))) {
			// clear filter
			_observer.onUpdate();
			_observer.onFilteringFinnished();
		} else {
			// start filtering
			_vector.removeAllElements();
			_observer.onUpdate();
			
			_runnable = new FilterRunnable(filter);
			// A new filter() call inside the 500 ms window removes this pending runnable first, so
			// only the last text typed gets scanned.
			_handler.postDelayed(_runnable, 500);			
		}
	}

	public int getCount() {
		// -1 means no filter, which is distinct from an active filter with 0 matches.
		return _runnable != null? _vector.size() : -1;
	}
	
	public int getMode() {
		return _mode;
	}
	
	public boolean isFiltering() {
		// A finished runnable stays set, so its results stay visible while this returns false.
		return _runnable != null && !_runnable.isFinnished();
	}
	
	public void pause() {
		if (_runnable != null) {
			_handler.removeCallbacks(_runnable);
		}
	}
	
	public boolean resume() {
		if (isFiltering()) {
			_handler.removeCallbacks(_runnable);
			// Posts at once, skipping the delay; an active filter whose scan has ended returns
			// false.
			_handler.post(_runnable);
			return true;
		} else return false;
	}
	
	/**
	 * Changing the mode drops results without notifying the observer.
	 */
	public void setMode(int mode) {
		if (_mode != mode) {
			_mode = mode;
			// clear filter result
			_vector.clear();
			if (_runnable != null) {
				_handler.removeCallbacks(_runnable);
			}
			_runnable = null;
		}
	}
	
	//////////////////////////////////////////////////////////////////////
	// Filter Runnable
	//////////////////////////////////////////////////////////////////////
	
	class FilterRunnable implements Runnable {
		
		String _filter;
		/**
		 * Index of the next item to check; it carries over from one pass to the next.
		 */
		int    _position = 0;
		
		public FilterRunnable(String filter) {
			_filter = filter;
		}
		
		boolean isFinnished() {
			return _position >= _dataProvider.getItemsCount();
		}
				
		public void run() {
			if (!isFinnished()) {
				// Example: a pass starting at _position 200 checks items 200 to 299 unless the end
				// comes first.
				int endPos = _position + 100; // scan 100 Items 
				while (_position < endPos) {
					
					String itemText = _dataProvider.getItemText(_position);
					// A null text ends the pass without reposting; isFiltering() stays true, so
					// resume() can continue.
					if (itemText == null) return;
					
					FilterUtils.correspondToFuzzyFilter(itemText, _filter);
					
					boolean ok;
					switch (_mode) { 
						case FUZZY:    ok = FilterUtils.correspondToFuzzyFilter(itemText, _filter); break;
						case KEYWORD:  ok = FilterUtils.correspondToWordFilter(itemText, _filter); break;
						case WILDCARD: ok = FilterUtils.correspondToWildCardFilter(itemText, _filter); break;
						// Any mode other than the three constants stops with an exception.
						default: throw new RuntimeException("Invalid fiter Mode");
					}
					
					// After each match the observer is told and the scan goes on.
					if (ok) {
						// update filtered list
						_vector.add(_position);
						
						_observer.onUpdate();
					}
					
					_position++;
					if (isFinnished()) {
						_observer.onFilteringFinnished();
						return;
					}					
				}
				
				// only scan up to 100 items per cycle - continue filtering later
				_handler.postDelayed(this, 10);					
			} // if
		}
	}

}
