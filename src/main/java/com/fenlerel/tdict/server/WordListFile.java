/*
 * Reads a sorted word list file opened read-only. The file starts with an 8-byte header: a
 * little-endian version word that must equal 1, a flags word that is skipped, and a word count. A
 * table of 4-byte offsets follows, and each offset points at an entry made of a 2-byte audio-state
 * word and then the word bytes. The constructors run init to load the count, findWord
 * binary-searches through getWord, and getWords decodes a run of consecutive entries.
 */
package com.fenlerel.tdict.server;

import com.fenlerel.debug.DebugUtils;
import com.fenlerel.msdict.dictionary.v2.StrComparatorV2;
import com.fenlerel.tdict.base.MSTalkingDictionaryManager;
import com.fenlerel.tdict.base.TDictException;
import com.fenlerel.tdict.local.TDictErrorIds;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

class WordListFile
{	
	public WordListFile(File file) throws IOException, TDictException
	{
	  try
		{
	  	_theFile = new RandomAccessFile(file, "r");
			init();
		}
		catch (IOException ex)
		{
			// The opened file is closed before the exception is rethrown; _theFile stays null if
			// the open itself failed.
			DebugUtils.Assert(false);
			if (_theFile != null)
				_theFile.close();
			throw ex;
		}
	}

	public WordListFile(String szDir) throws IOException, TDictException
  {		
		_theFile = new RandomAccessFile(getFullName(szDir), "r");
		init();
	}
	
	static String getFullName(String szDir)
	{
		// Adds a slash only when szDir lacks one, so "data" and "data/" give the same path; an
		// empty szDir makes charAt throw.
		return szDir + (szDir.charAt(szDir.length()-1) == 0x2f ? "" : "/") + FILE_NAME;		
	}
	/**
	 * A version other than 1 closes the file and throws ERR_INVALIDVERSION.
	 */
	private void init() throws IOException, TDictException
	{		
		_theFile.seek(0);		
		
		int ver = readWord();
		if (ver != FILE_VER)
		{
			DebugUtils.Assert(false);
			_theFile.close();
			throw new TDictException(TDictErrorIds.ERR_INVALIDVERSION);
		}
		
		readWord();
		_nWordsCount = readDWord();
	}

	/**
	 * Zero flags and count look the same in big-endian writes as in the little-endian layout.
	 */
	static void writeEmptyFile(String szFullName) throws IOException
	{
		RandomAccessFile file = new RandomAccessFile(szFullName, "rw");
		file.seek(0);
		// version, stored as a little-endian word
		file.writeByte(FILE_VER);
		file.writeByte(0);
		file.writeShort(0); // flags
		file.writeInt(0); // count
		file.close();
	}
	/**
	 * Both fields are indexes into the offset table, not byte positions; -1 means none.
	 */
	class FindWordResult
	{
		FindWordResult(long nAFoundPos, long nANearestPos)
		{
			_nFoundPos = nAFoundPos;		
			_nNearestPos = nANearestPos;
		}
		long _nFoundPos;
		long _nNearestPos;
	}
	
	public FindWordResult findWord(String szWord, StrComparatorV2 theStrCmp)
	{
		System.out.println("findWord: " + szWord);
		try 
		{
			long nMinIndex = 0;
			long nMaxIndex = _nWordsCount - 1;
			long nCurIndex = -1;
			// Example: with 4 words the first probe is index 1, and if szWord sorts after it the
			// next probe is 2.
			while (nMinIndex <= nMaxIndex)
			{
				nCurIndex = (nMinIndex + nMaxIndex) / 2;
				int nRes = theStrCmp.Strcmp(szWord.getBytes(), getWord(nCurIndex), false, false);
				if (nRes < 0)
				{
					nMaxIndex = nCurIndex - 1;
				}
				else if (nRes > 0)
				{
					nMinIndex = nCurIndex + 1;
				}
				else
					return new FindWordResult(nCurIndex, nCurIndex);
			}
			// Nearest is the last probed index, or -1 for an empty list because the loop never
			// runs.
			return new FindWordResult(-1, nCurIndex);
		} 
		catch (IOException ex)
		{
			// Read errors are reported as not found, with no nearest index.
			return new FindWordResult(-1, -1);
		}
	}
	
	protected byte[] getWord(long nIndex) throws IOException
	{
		DebugUtils.Assert(nIndex >= 0 && nIndex < _nWordsCount);
		
		// A word runs from its offset plus 2 flag bytes up to the next offset, so the table needs
		// one offset past the last word.
		_theFile.seek(SIZEOF_HEADER + SIZEOF_OFFSETS * nIndex);
		long w1 = readDWord();
		long w2 = readDWord();
		int word_size = (int)(w2 - w1 - SIZEOF_FLAGS);
		byte abStr[] = new byte[word_size];
		_theFile.seek(w1 + SIZEOF_FLAGS);
		_theFile.read(abStr, 0, word_size);
		return abStr;
	}

	void getWords(long nIndex, int count, WordListCache.DataType[] aeFlag) throws IOException
	{
		DebugUtils.Assert(nIndex >= 0 && (count + nIndex) < _nWordsCount);
		
		_theFile.seek(SIZEOF_HEADER + SIZEOF_OFFSETS * nIndex);
		long anOffset[] = new long[count + 1];
		for (int i = 0; i < count + 1; ++i)
			anOffset[i] = readDWord();
		
		// Entries are contiguous, so after count+1 offsets are read they are decoded in one
		// forward pass; every aeFlag element must already exist.
		_theFile.seek(anOffset[0]); // start pos
		for (int i = 0; i < count; ++i)
		{
			aeFlag[i]._state = readAudioState();

			int word_size = (int)(anOffset[i+1] - anOffset[i] - SIZEOF_FLAGS);
			byte abStr[] = new byte[word_size];
			_theFile.read(abStr, 0, word_size);
			aeFlag[i]._word = new String(abStr, 0, word_size);
		}
	}

	boolean isEmpty()
	{
		return _nWordsCount == 0;
	}
	
	protected MSTalkingDictionaryManager.EWordState readAudioState() throws IOException
	{
		int ws = readWord();
		if (ws == 0)
			return MSTalkingDictionaryManager.EWordState.E_WordMissing;
		if (ws == 1)
			return MSTalkingDictionaryManager.EWordState.E_WordSingle;
		return MSTalkingDictionaryManager.EWordState.E_WordMultiple;
	}

	protected long readDWord() throws IOException
	{
		long nData = 0;
		try 
		{
			// Bytes come least significant first.
			nData |= (short)(_theFile.readByte() & 0xFF);
			nData |= ((short)(_theFile.readByte() & 0xFF) << 8);
			nData |= ((short)(_theFile.readByte() & 0xFF) << 16);
			nData |= ((short)(_theFile.readByte() & 0xFF) << 24);
		} 
		catch (IOException ex)
		{
			DebugUtils.Assert(false);
			throw ex;
		}
		return nData;
	}

	protected int readWord() throws IOException
	{
		int nData = 0;
		try {
			nData |= (short)(_theFile.readByte() & 0xFF);
			nData |= ((short)(_theFile.readByte() & 0xFF) << 8);
		} 
		catch (IOException ex)
		{
			DebugUtils.Assert(false);
			throw ex;
		}
		return nData;
	}

	void close() throws IOException
	{
		_theFile.close();
	}

	protected RandomAccessFile _theFile;
	protected long _nWordsCount;
 
	private static final int FILE_VER = 1;
	
	private static final String FILE_NAME = "MSDictAudioWordList.dat";

	// sizes
	private static final int SIZEOF_HEADER = 8;
	private static final int SIZEOF_OFFSETS = 4;
	private static final int SIZEOF_FLAGS = 2;	
}
