package com.fenlerel.tdict.base;

import com.fenlerel.msdict.dictionary.v2.StrComparatorV2;
import com.fenlerel.tdict.server.FindWordResult;

import java.io.IOException;

/**
 * Word list read by index. findWord assumes the words are sorted in the comparator's order.
 */
public abstract class TDictWordListStorageBase
{
	protected long _nWordsCount = 0;	
	
	// storage layout: file version, header, offset and flag sizes
	protected static final int FILE_VER = 1;
	protected static final int SIZEOF_HEADER = 8;
	protected static final int SIZEOF_OFFSETS = 4;
	protected static final int SIZEOF_FLAGS = 2;

	// name of the word list storage file.
	protected static final String FILE_NAME = "AWL.dat";
	public static String GetName()
	{
		return FILE_NAME;
	}

	// returns the word at nIndex.
	protected abstract byte[] getWord(long nIndex) throws IOException;
	
	public boolean isEmpty()
	{
		return (_nWordsCount == 0);
	}
	
	// count of words.
	public long getWordsCount()
	{
		return _nWordsCount;
	}
	
	public abstract void clear() throws IOException;
	
	// closes the storage file; a storage no list keeps is closed.
	public abstract void close() throws IOException;
	
	public abstract void getWords(long nIndex, int maxWordsCount, TDictCachedWord[] words) throws IOException;
	
	// -------------------------------------
	// binary search over the stored words
	// -------------------------------------
	public FindWordResult findWord(String szWord, StrComparatorV2 sc2)
	{
		// Logs every lookup to standard output.
		System.out.println("findWord: " + szWord);

		FindWordResult pResult;
		try
		{
			// On an empty list h is -1, so the loop never runs and the result is (-1, -1).
			long l = 0;
			long h = _nWordsCount - 1;
			long l_pos = -1;
			while(l <= h)
			{
				l_pos = (l + h) / 2;

				// The word is compared as bytes in the platform default charset.
				int i = sc2.Strcmp(szWord.getBytes(), getWord(l_pos), false, false);

				if(i < 0)
				{
					h = l_pos - 1;
				} else
				if(i > 0)
				{
					l = l_pos + 1;
				} else
				{
			        // Found: both fields hold the index of the match.
			        return new FindWordResult(l_pos, l_pos);
				}
			}

	        // Not found: the second field is the last probed index, next to where the word would
	        // sort.
	        pResult = new FindWordResult(-1, l_pos);
		}
		catch(IOException e)
		{
	        // A read failure gives the same result as an empty list.
	        pResult = new FindWordResult(-1, -1);			
		}

		return pResult;
	}

};
