/*
 * Keeps a window of consecutive words from the word storage, with their states, and answers
 * lookups from it by binary search in StrComparatorV2 order. isCached either decides from the
 * window alone or asks for a file search, and fillCacheWith then finds the word in storage and
 * reloads the window around it, placing it by where the word lies relative to the old window.
 */
package com.fenlerel.tdict.server;

import com.fenlerel.debug.DebugUtils;
import com.fenlerel.msdict.dictionary.v2.StrComparatorV2;
import com.fenlerel.tdict.base.MSTalkingDictionaryManager.EWordState;
import com.fenlerel.tdict.base.TDictCachedWord;
import com.fenlerel.tdict.base.TDictWordListStorageBase;

import java.io.IOException;
import java.util.Arrays;

/**
 * Represents a cache with words.
 */
class WordListCache
{
	/**
	 * The window holds up to 256 consecutive words of the word file, in file order.
	 */
	private static final int SIZEOF_CACHE = 256;
	/**
	 * All slots start as empty TDictCachedWord objects, so a null word in slot 0 marks a window
	 * never filled; the array shrinks when the file has fewer words.
	 */
	protected TDictCachedWord[]		_wordsList;

	protected StrComparatorV2			_strCmp;

	class IsCachedResponse
	{
		/**
		 * _state counts only when _bSearchInFile is false.
		 */
		int					_state;
		boolean				_bSearchInFile;

		IsCachedResponse (int state, boolean bSearch)
		{
			_state = state;
			_bSearchInFile = bSearch;
		}
	}

	public WordListCache (StrComparatorV2 strCmp)
	{
		_strCmp = strCmp;
		_wordsList = new TDictCachedWord[SIZEOF_CACHE];
		for (int i = 0; i < _wordsList.length; i++)
			_wordsList[i] = new TDictCachedWord ();
	}

	public int fillCacheWith (TDictWordListStorageBase wordsFile, String word)
	{
		FindWordResult fndWord = wordsFile.findWord (word, _strCmp);

		// A word with no nearest position leaves the window unchanged.
		if (fndWord._nNearestPos == -1)
			return EWordState.E_WordMissing;
		else
		{
			long pos = -1;
			// When called from TDictWordListCache.hasWord this runs only when the word sorts
			// before the first or after the last slot, so one branch sets pos. Before the window
			// the word lands at slot 230 (256*9/10), so nearest 1000 gives pos 770; after it, at
			// slot 25, giving pos 975.
			if (_wordsList[0]._word != null)
			{
				if (_strCmp.Strcmp(word.getBytes(), _wordsList[0]._word.getBytes(), false, false) < 0)
				{
					if (fndWord._nNearestPos < SIZEOF_CACHE*9/10)
						pos = 0;
					else
						pos = fndWord._nNearestPos - SIZEOF_CACHE*9/10;
				}
				if (_strCmp.Strcmp(word.getBytes(), _wordsList[_wordsList.length-1]._word.getBytes(), false, false) > 0)
				{
					if (fndWord._nNearestPos < SIZEOF_CACHE*1/10)
						pos = 0;
					else
						pos = fndWord._nNearestPos - SIZEOF_CACHE*1/10;
				}

				DebugUtils.Assert (pos != -1);
			}
			else
			{
				// A first fill centres the word at slot 128.
				if (fndWord._nNearestPos < SIZEOF_CACHE/2)
					pos = 0;
				else
					pos = fndWord._nNearestPos - SIZEOF_CACHE/2;
			}

			if (_wordsList.length > wordsFile.getWordsCount ())
				_wordsList = Arrays.copyOf (_wordsList, (int)wordsFile.getWordsCount ());
			// The window is pulled back to end at the last word: 1000 words and pos 900 give pos
			// 744.
			if (pos + _wordsList.length >= wordsFile.getWordsCount ())
				pos = wordsFile.getWordsCount() - _wordsList.length;

			try
			{
				wordsFile.getWords (pos, _wordsList.length, _wordsList);
			}
			catch (IOException e)
			{
				return EWordState.E_WordMissing;
			}

			if (fndWord._nFoundPos != -1)
			{
				// Found positions are file indexes, so subtracting pos gives the slot.
				int ind = (int)(fndWord._nFoundPos - pos);
				DebugUtils.Assert (ind >= 0 && ind < _wordsList.length);
				return _wordsList[ind]._state;
			}
			else
				return EWordState.E_WordMissing;
		}
	}

	////////////////////////////////////////////////////////////////////////////////////

	public IsCachedResponse isCached (String word)
	{
		IsCachedResponse		response;

		if (_wordsList[0]._word == null)
		{
			response = new IsCachedResponse (
                                EWordState.E_WordMissing, true);
		}
		else
		{
			int code = _strCmp.Strcmp(word.getBytes(), _wordsList[0]._word.getBytes(), false, false);
			if (code < 0)
			{
				response = new IsCachedResponse (
                                        EWordState.E_WordMissing, true);
			}
			else if (code == 0)
			{
				response = new IsCachedResponse (
                                        _wordsList[0]._state, false);
			}
			else
			{
				code = _strCmp.Strcmp(word.getBytes(), _wordsList[_wordsList.length-1]._word.getBytes(), false, false);
				if (code > 0)
				{
					response = new IsCachedResponse (
                                                EWordState.E_WordMissing, true);
				}
				else if (code == 0)
				{
					response = new IsCachedResponse (
                                                _wordsList[_wordsList.length-1]._state, false);
				}
				else
				{
					response = new IsCachedResponse (
                                                EWordState.E_WordMissing, false);
					// A word between the window's ends that is not in the window is not in the
					// file either, because the window holds consecutive file words; no file search
					// is asked for.
					int l, r, m;

					// The first and last slots were already compared.
					l = 1; r = _wordsList.length-2;
					while (l <= r)
					{
						m = (l+r) / 2;
						code = _strCmp.Strcmp(word.getBytes(), _wordsList[m]._word.getBytes(), false, false);
						if (code < 0)
							r = m - 1;
						else if (code > 0)
							l = m + 1;
						else
						{
							response = new IsCachedResponse (
                                                                _wordsList[m]._state, false);
							break;
						}
				    }
				}
			}
		}

		return response;
	}
}
