/*
 * Looks up phrases in a dictionary's sorted phrase list, which is split across database records
 * described by an array of TListRecord entries. A list-wide phrase position is mapped to a record
 * and a position inside it. Each record is read into one reusable buffer that holds the last
 * record loaded, so offsets handed out refer to that buffer and stay valid only until another
 * record is read. AttachDB must come before AttachList, because AttachDB clears the record array.
 * FindPhrase picks a record by its last phrase and binary-searches it, and PhraseTexts splits each
 * key into a search key and a display text.
 */
package com.fenlerel.msdict.dictionary.v2;

import com.fenlerel.IntRef;
import com.fenlerel.debug.DebugUtils;
import com.fenlerel.msdict.dictionary.DictionaryCorruptedException;

import java.io.IOException;

class DictV2List 
{ 
	private IDictionaryDb m_pDB;

	/**
	 * List records in order; their phrase counts sum to the list size, and FindPhrase treats each
	 * szLastPhrase as the upper bound of its record.
	 */
	private DictV2Header.TListRecord [] m_pRecords;
	private StrComparatorV2 m_pStrComparator;

	/**
	 * Number of the record whose bytes are in m_pListRecordData, with m_nListRecordSize the count
	 * of valid bytes; GetPhraseInfo rereads only when a different record is asked for.
	 */
	private int m_nListRecordIndex;
	private int m_nListRecordSize;
	private byte [] m_pListRecordData;

	void AttachDB(IDictionaryDb pDB)
	{
		m_pDB = pDB;
		m_pRecords = null;
		// Resets the buffered record number so that a lookup after attaching a new database reads
		// from it instead of reusing bytes from the previous one.
		m_nListRecordIndex = 0xffff;
	}
	void AttachList(StrComparatorV2 pStrComparator, DictV2Header.TListRecord [] pRecords)
	{
		m_pStrComparator = pStrComparator;
		m_pRecords = pRecords;
	}

	// Record support
	protected static int ListSize(DictV2Header.TListRecord [] pRecords)
	{
		// Total phrases across all list records; an empty array gives 0.
		int size = 0;
		for (int i=0; i<pRecords.length; i++)
			size += pRecords[i].nPhraseCount;
		return size;
	}
	protected static int ListRecordByPos(DictV2Header.TListRecord [] pRecords, int pos, IntRef pListRecordPos) // out ulong
	{
		// Subtracts each record's phrase count until pos falls inside one. Example: counts 3 and 5
		// with pos 4: 4 >= 3 leaves pos 1, which is below 5, so the second record's number is
		// returned with position 1. A pos at or past the total returns -1.
		for (int i=0; i<pRecords.length; i++)
			if (pos >= pRecords[i].nPhraseCount)
				pos -= pRecords[i].nPhraseCount;
			else
			{
				if (pListRecordPos != null)
					pListRecordPos.value = pos;
				return (pRecords[i].nRecord);
			}
		DebugUtils.Assert(false);
		return (-1);
	}
	protected void CacheIfMissing(int nRecord) throws IOException, DictionaryChangedException, DictionaryCorruptedException, DictionaryInProgressException  
	{
		// If the record is not cached, caching is requested only when none is underway; if it is
		// still missing afterwards, DictionaryInProgressException tells the caller to retry later.
		if (!m_pDB.IsCached(nRecord))
		{
			if (!m_pDB.IsCaching())
				m_pDB.Cache(nRecord);
			if (!m_pDB.IsCached(nRecord))
				throw new DictionaryInProgressException();
		}
	}	
	protected void GetPhraseInfo(int nRecord, int nPhraseInRecord, 
			IntRef pLevel, IntRef pRefs, IntRef pKeyOff, IntRef pKeyLen) throws IOException, DictionaryChangedException, DictionaryCorruptedException, DictionaryInProgressException  
	{
		int i = 0;
		int nCount;
		int nVal;

		// The buffer is shared by every method here, so loading a new record invalidates offsets
		// obtained for the old one.
		if (nRecord != m_nListRecordIndex)
		{
			CacheIfMissing(nRecord);
			if (m_pListRecordData == null)
				m_pListRecordData = new byte[65535]; // hope it will never be smaller...
			m_nListRecordSize = m_pDB.Read(nRecord, 0, m_pListRecordData);
			m_nListRecordIndex = nRecord;
		}
		
		if (m_nListRecordSize < 2)
			throw new DictionaryCorruptedException();

		// Record layout: a big-endian 16-bit phrase count, then one 6-byte entry per phrase, then
		// the key bytes.
		nCount = (m_pListRecordData[i] & 0xff) << 8 | (m_pListRecordData[i+1] & 0xff);
		DebugUtils.Assert(nCount > nPhraseInRecord);

		// Each entry takes 6 bytes after the 2-byte phrase count:
		// 2 bytes	level
		// 2 bytes	references
		// 2 bytes	key offset, relative to the end of the entry table
		i = 2 + nPhraseInRecord*6;
		DebugUtils.Assert(i < m_nListRecordSize);

		//"Level"
		nVal = (m_pListRecordData[i++] & 0xff) << 8 | (m_pListRecordData[i++] & 0xff);
		if (pLevel != null)
			pLevel.value = nVal;
		
		//"References here"
		nVal = (m_pListRecordData[i++] & 0xff) << 8 | (m_pListRecordData[i++] & 0xff);
		if (pRefs != null) 
			pRefs.value = nVal;

		//"Key offset"
		{
			int nCurrOff, nPrevOff;

			// Adding the table size 2+nCount*6 turns the stored relative offset into an offset
			// within the buffer. Example: with nCount 3 the table ends at 20, so a stored 10
			// becomes 30.
			nPrevOff = (m_pListRecordData[i++] & 0xff) << 8 | (m_pListRecordData[i++] & 0xff); 
			nPrevOff += 2+nCount*6;
			DebugUtils.Assert(nPrevOff <= m_nListRecordSize);
			if (pKeyOff != null)
				pKeyOff.value = nPrevOff;

			// The last entry's key runs to the end of the record; any other key ends where the
			// next entry's key begins. Example: stored offsets 10 and 25 with nCount 3 give 30 and
			// 45, so the length is 15.
			if (nPhraseInRecord + 1 == nCount)
			{
				if (pKeyLen != null)
					pKeyLen.value = m_nListRecordSize - nPrevOff;
			}
			else
			{
				// i already points at the next entry, so 4 bytes skip its level and references.
				i+=4; // key offset of the next entry

				nCurrOff = (m_pListRecordData[i++] & 0xff) << 8 | (m_pListRecordData[i++] & 0xff); 
				nCurrOff += 2+nCount*6;
				if (pKeyLen != null)
					pKeyLen.value = nCurrOff - nPrevOff;
			}
		}
	}
	protected void GetPhraseInfo(int nPhrase, IntRef pLevel, IntRef pRefs, IntRef pKeyOff, IntRef pKeyLen) throws IOException, DictionaryChangedException, DictionaryCorruptedException, DictionaryInProgressException  
	{
		IntRef nListRecordPos;	// ulong
		int nRecord;

		nListRecordPos = new IntRef();
		// Maps the list-wide index to a record number and the index inside that record.
		nRecord = ListRecordByPos(m_pRecords, nPhrase, nListRecordPos); 
		DebugUtils.Assert(nRecord >= 0);

		GetPhraseInfo(nRecord, (int) nListRecordPos.value, pLevel, pRefs, pKeyOff, pKeyLen);
	}

	/**
	 * Find the specified phrase and return it's position relative to the whole list
	 */
	protected boolean FindPhrase(byte [] md, boolean fNoDelimits, IntRef ptotalPos) throws IOException, DictionaryChangedException, DictionaryCorruptedException, DictionaryInProgressException  // ptotalPos is out
	{
		int nRecord =-1, i;
		int nPhraseCount=0;
		ptotalPos.value = 0;

		// Look for the list record with the proper range
		for (i=0; i<m_pRecords.length; i++)
		{
			if (m_pStrComparator.Strcmp(md, m_pRecords[i].szLastPhrase, fNoDelimits) <= 0)
			{
				nRecord = m_pRecords[i].nRecord;
				nPhraseCount = m_pRecords[i].nPhraseCount;
				CacheIfMissing(nRecord);
				break;
			}
			ptotalPos.value += m_pRecords[i].nPhraseCount;
		}
		if (nRecord == -1)
			return false;

		// nRecord contains the list record number that has the matching phrase

		// Binary search the list record for the phrase
		IntRef keyOff, keyLen;
		int nStart = 0; 
		int nEnd;
		int nCur;
		int nResult = 0;
		boolean fMatchingRange;

		keyOff = new IntRef(); 
		keyLen = new IntRef();
		fMatchingRange = false;

		DebugUtils.Assert(nPhraseCount > 0);
		nCur = nEnd = nPhraseCount - 1;
		for (; ; )
		{
			// nEnd moves to nCur rather than nCur-1 because the probe may itself be the insertion
			// point; when nStart meets nEnd without a match, nCur is where md would be inserted.
			// Example: 4 phrases, md between entries 1 and 2: probe 1 gives >0 so nStart is 2;
			// probe 2 gives <0 so nEnd is 2; the range closes at 2.
			nCur = (nStart + nEnd)/2;
			GetPhraseInfo(nRecord, nCur, null, null, keyOff, keyLen);
			IntRef textOffset = new IntRef(), textLength = new IntRef();
			// Only the search-key part of each entry is compared with md.
			PhraseTexts(m_pListRecordData, (int) keyOff.value, (int) keyLen.value, textOffset, textLength, null, null);
			nResult = m_pStrComparator.Strcmp(md, 0, md.length, m_pListRecordData, (int) textOffset.value, (int) textLength.value, fNoDelimits);
			if (nResult == 0)
			{
				fMatchingRange = true;
				break; 
			}
			if (nStart == nEnd) 
			{
				DebugUtils.Assert(nCur == nStart);
				nCur = nEnd;
				break;
			}
			else if (nResult > 0)
			{ //// Maybe an insertion should go here => search second half
				nStart = nCur+1;
				DebugUtils.Assert(nEnd >= nStart);
			}
			else
			{ //// Maybe an insertion should go here => search first half
				nEnd = nCur;
			}
		}

		// ptotalPos becomes the list-wide position of the match or of the insertion slot.
		ptotalPos.value += nCur;
		if (fMatchingRange)
		{
			// Move to the beginning of the range (each entry is an exact keyword match)
			while (nCur != 0)
			{
				// Each step back that still compares equal lowers ptotalPos by one; the walk ends
				// at the record's first entry.
				nCur--;
				GetPhraseInfo(nRecord, nCur, null, null, keyOff, keyLen);
				IntRef textOffset = new IntRef(), textLength = new IntRef();
				PhraseTexts(m_pListRecordData, (int) keyOff.value, (int) keyLen.value, textOffset, textLength, null, null);
				nResult = m_pStrComparator.Strcmp(md, 0, md.length, m_pListRecordData, (int) textOffset.value, (int) textLength.value, fNoDelimits);
				
				if (nResult != 0)
					break;
				ptotalPos.value--;
			}
		}
		else if (fNoDelimits)
		{
			// No exact match: search again taking delimiters into account
			FindPhrase(md, false, ptotalPos);
			// The retry only refreshes ptotalPos, which it resets and recomputes with delimiters
			// counted; the result stays false.
			fMatchingRange = false;
		}
	
		return fMatchingRange;
	}
	/**
	 * Find the number of all the phrases that match the specified pattern
	 */
	protected void FindPhrase(byte md [], boolean fNoDelimits, IntRef pnRange1, IntRef pnRange2) throws     
										IOException, DictionaryChangedException, DictionaryCorruptedException, DictionaryInProgressException 
	{
		// pnRange1 gets the first matching position, or the insertion slot when nothing matches;
		// pnRange2 counts consecutive matches from there.
		if (FindPhrase(md, fNoDelimits, pnRange1))
		{
			int nRecord; 			
			int nListSize = ListSize(m_pRecords);
			int nCur;
			IntRef textOffset = new IntRef(), textLength = new IntRef();
			// The scan may cross into later records. Example: matches at 7, 8 and 9 with 10
			// different give a count of 3. textOffset is reused for the in-record position, then
			// the key offset, then the text offset.
			for (nCur=(int) pnRange1.value; nCur<nListSize; nCur++)
			{
				nRecord = ListRecordByPos(m_pRecords, nCur, textOffset);
				DebugUtils.Assert(nRecord >= 0);
				GetPhraseInfo(nRecord, (int) textOffset.value, null, null, textOffset, textLength);
				PhraseTexts(m_pListRecordData, (int) textOffset.value, (int) textLength.value, textOffset, textLength, null, null);
				if (m_pStrComparator.Strcmp(md, 0, md.length, m_pListRecordData, (int) textOffset.value, (int) textLength.value, fNoDelimits) != 0)
					break;
			}
			pnRange2.value = nCur - pnRange1.value;
		}
		else
			pnRange2.value = 0;
	}
	protected void PhraseTexts(int nPhraseCount1, IntRef pnPhrase1Off, IntRef pnPhrase1Len, IntRef pnPhrase2Off, IntRef pnPhrase2Len) throws IOException, DictionaryChangedException, DictionaryCorruptedException, DictionaryInProgressException  
	{
		IntRef pnKeyOffset = new IntRef();
		IntRef pnKeyLength = new IntRef();

		// nPhraseCount1 is a list-wide phrase index.
		GetPhraseInfo(nPhraseCount1, null, null, pnKeyOffset, pnKeyLength);
	
		PhraseTexts(m_pListRecordData, (int) pnKeyOffset.value, (int) pnKeyLength.value, pnPhrase1Off, pnPhrase1Len, pnPhrase2Off, pnPhrase2Len);
	}
	
	protected static void PhraseTexts(byte [] pKeyword, int nKeywordOff, int nKeywordLen, 
			IntRef pnPhrase1Off, IntRef pnPhrase1Len, // output
			IntRef pnPhrase2Off, IntRef pnPhrase2Len) // output
	{
		int off1;
		int len1;

		// A key starting with 0 carries a separate search key: byte 1 is its length, followed by
		// the search key and then the phrase text. Example: 0,3,a,b,c,x,y of length 7 gives the
		// search key at +2 with length 3 and the text at +5 with length 2. Any other key is used
		// whole for both parts.
		if (nKeywordLen > 1 && pKeyword[nKeywordOff]==(byte)0)
		{
			// 0, length byte, search key, then the phrase text
			off1 = nKeywordOff + 2;
			len1 = pKeyword[nKeywordOff + 1] & 0xff;
			nKeywordOff += 2 + len1;
			DebugUtils.Assert(nKeywordLen >= len1+2);
			nKeywordLen -= len1+2;
		}
		else
		{
			len1 = nKeywordLen;
			off1 = nKeywordOff;
		}

		if (pnPhrase1Off != null) pnPhrase1Off.value = off1;
		if (pnPhrase1Len != null) pnPhrase1Len.value = len1;
		if (pnPhrase2Off != null) pnPhrase2Off.value = nKeywordOff;
		if (pnPhrase2Len != null) pnPhrase2Len.value = nKeywordLen;
	}

	/**
	 * Decodes the second part of the key, the display text, with the given charset name.
	 */
	public String GetPhraseText(int nPhrase, String charset) throws IOException, DictionaryChangedException, DictionaryCorruptedException, DictionaryInProgressException  
	{
		IntRef tmpOff = new IntRef(), tmpLen = new IntRef();
		GetPhraseInfo(nPhrase, null, null, tmpOff, tmpLen);
		PhraseTexts(m_pListRecordData, (int) tmpOff.value, (int) tmpLen.value, null, null, tmpOff, tmpLen);
		return new String(m_pListRecordData, (int) tmpOff.value, (int) tmpLen.value, charset);
	}
	/**
	 * Decodes the first part of the key, the search key that FindPhrase compares against.
	 */
	public String GetPhraseSearchKey(int nPhrase, String charset) throws IOException, DictionaryChangedException, DictionaryCorruptedException, DictionaryInProgressException  
	{
		IntRef tmpOff = new IntRef();
		IntRef tmpLen = new IntRef();

		GetPhraseInfo(nPhrase, null, null, tmpOff, tmpLen);	
		PhraseTexts(m_pListRecordData, (int) tmpOff.value, (int) tmpLen.value, tmpOff, tmpLen, null, null);
		return new String(m_pListRecordData, (int) tmpOff.value, (int) tmpLen.value, charset);
	}
}
