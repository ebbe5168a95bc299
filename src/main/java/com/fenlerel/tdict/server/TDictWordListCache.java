/*
 * Answers word lookups for a stored word list by asking an in-memory window first and reading the
 * storage only when the window cannot decide; the sort data defines the word order used by every
 * comparison.
 */
package com.fenlerel.tdict.server;

import com.fenlerel.msdict.dictionary.DictionaryException;
import com.fenlerel.msdict.dictionary.v2.StrComparatorV2;
import com.fenlerel.tdict.base.TDictException;
import com.fenlerel.tdict.base.TDictWordListStorageBase;

import java.io.IOException;

public class TDictWordListCache
{
	protected TDictWordListStorageBase	_wordsFile;
	protected WordListCache				_wordsCache;

	public TDictWordListCache (TDictWordListStorageBase wordsFile, byte[] strCmpData)
		throws IOException, TDictException, DictionaryException
	{
		StrComparatorV2 strCmp = new StrComparatorV2 (strCmpData);

		_wordsCache = new WordListCache (strCmp);
		_wordsFile = wordsFile;
	}

	public int hasWord (String word)
	{
		WordListCache.IsCachedResponse response = _wordsCache.isCached (word);
		if (response._bSearchInFile)
			return _wordsCache.fillCacheWith (_wordsFile, word);
		else
			return response._state;
	}
}
