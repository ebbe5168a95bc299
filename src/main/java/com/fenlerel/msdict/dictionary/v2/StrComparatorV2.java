/*
 * Builds a multi-level collation scheme from sort data and compares byte strings with it. Init
 * picks the legacy layout, which InitV1 reads directly, or a BER stream that InitV2 feeds through
 * a StrComparatorV2Factory. Both fill the same linked lists through AddCollationLevel,
 * AddBrackets, AddReplacement and AddWeightSegment, which attach to the most recently added level,
 * so a level must exist before its contents arrive. To compare, Strcmp strips a numeric index from
 * each string, may narrow a letter-pair entry, then walks the levels in order. Each level reads
 * characters through a TCharStream that applies replacements, NextChar drops bracketed text, and
 * CharWeight turns characters into weights.
 */
package com.fenlerel.msdict.dictionary.v2;

import com.fenlerel.IntRef;
import com.fenlerel.asnView.BERParser;
import com.fenlerel.asnView.IBERDataHandler;
import com.fenlerel.debug.DebugUtils;
import com.fenlerel.msdict.dictionary.DictionaryCorruptedException;
import com.fenlerel.msdict.dictionary.DictionaryException;

public class StrComparatorV2
{
  /**
   * Yields the characters of one byte range one at a time, with the level's replacement strings
   * already substituted for matching input. GetNextChar returns 0 at the end, so a 0 byte in the
   * data reads the same as the end of the range.
   */
  static class TCharStream
  {
    public TCharStream(TReplacement pRepl, byte[] string, int nOffset, int nLen,
        boolean bEncoded)
    {
      m_buf = string;
      m_pos = nOffset;
      // m_len holds the end offset, not the length, so reads stop at nOffset + nLen.
      m_len = nOffset + nLen;
      m_bEncoded = bEncoded;
      m_pRepl = null;
      m_pReplacements = pRepl;
    }

    /**
     * Returns the length of pRepl.szIn if the bytes at m_pos start with it, else 0. For example,
     * with szIn "ae" and buffer "aex" at position 0, two bytes match and the third pass returns 2.
     * A match that would run past m_len returns 0.
     */
    int BeginReplacing(TReplacement pRepl)
    {
      int nLen = 0;
      
      DebugUtils.Assert(pRepl.szIn != null && pRepl.szIn.length > 0);
      DebugUtils.Assert(pRepl.szOut != null);
      for (int i = m_pos; i < m_len; i++)
      {
        // Checked before the comparison, so a full match is reported without reading one byte past
        // it.
        if (pRepl.szIn.length == nLen)
          return nLen;
        if (pRepl.szIn[nLen] != m_buf[i])
          return 0;
        nLen++;
      }
      // Reached when the range ends before the whole of szIn has been matched.
      if (nLen < pRepl.szIn.length)
        return 0;
      return nLen;
    }

    /**
     * While a replacement is active, characters come from its szOut; otherwise the stream tries
     * each replacement at the current position and, if none matches, decodes one character from
     * the buffer. The loop repeats only to switch between these two sources.
     */
    public char GetNextChar()
    {
      do
      {
        char[] nChar = new char[1];
        if (m_pRepl != null)
        {
          // An exhausted szOut is dropped and reading goes back to the buffer. An empty szOut
          // therefore removes the matched input without emitting anything.
          if (m_replpos == m_pRepl.szOut.length)
          {
            m_pRepl = null;
            continue;
          }
          nChar[0] = (char)(m_pRepl.szOut[m_replpos] & 0xFF);
          if (m_bEncoded)
          {
            int nLen = DecodeUtf8Char(m_pRepl.szOut, m_replpos, nChar);
            if (nLen < 0)
            {
              DebugUtils.Assert(false);
              nChar[0] = (char)(m_pRepl.szOut[m_replpos] & 0xFF);
              nLen = 1;
            }
            m_replpos += nLen;
          }
          else
            m_replpos++;
        }
        else
        {
          // The end of the range is reported as 0, which the callers use as the end marker.
          if (m_pos == m_len)
            return 0;

          // The list is kept in descending byte order by AddReplacement, so a longer input such as
          // "ab" is tried before its prefix "a" and the longest match wins.
          m_pRepl = m_pReplacements;
          while (m_pRepl != null)
          {
            int nLen = BeginReplacing(m_pRepl);
            if (0 != nLen)
            {
              m_replpos = 0;
              m_pos += nLen;
              break;
            }
            m_pRepl = m_pRepl.pNext;
          }

          // A replacement matched and m_pos already skips its input, so the next pass emits from
          // szOut.
          if (m_pRepl != null)
            continue;

          nChar[0] = (char)(m_buf[m_pos] & 0xFF);
          if (m_bEncoded)
          {
            int nLen = DecodeUtf8Char(m_buf, m_pos, nChar);
            if (nLen < 0)
            {
              DebugUtils.Assert(false);
              nChar[0] = (char)(m_buf[m_pos] & 0xFF);
              nLen = 1;
            }
            m_pos += nLen;
          }
          else
            m_pos++;
        }
        return nChar[0];
      } while (true);
    }
    
    /**
     * m_pRepl is the replacement currently being emitted and m_replpos its read offset in szOut.
     * m_pReplacements is the level's whole replacement list.
     */
    byte[] m_buf;
    int m_pos, m_len;
    boolean m_bEncoded;
    TReplacement m_pRepl;
    int m_replpos;
    TReplacement m_pReplacements;
  };

  /**
   * BER event handler that turns the parsed sort scheme into calls on m_pCmp. StartElement opens
   * levels and resets the pending values, SetAttribute fills them, and EndElement commits them to
   * the current collation level.
   */
  static class StrComparatorV2Factory implements IBERDataHandler
  {
    int m_nLevel;
    StrComparatorV2 m_pCmp;
    TReplacement m_replacement;
    TBrackets m_brackets;
    TWeightSegment m_segment;
    int m_nCurrentTag;

    public StrComparatorV2Factory(StrComparatorV2 StrCmp)
    {
      m_pCmp = StrCmp;
      m_nLevel = 0;
      m_replacement = new TReplacement();
      m_brackets = new TBrackets();
      m_segment = new TWeightSegment();
    }
    
    @Override
    public void AddData(byte[] data, int nOffset, int nLength)
    {
      // The scheme carries all its values in attributes, so element content is not expected here.
      DebugUtils.Assert(false);
    }
    
    @Override
    public BERParser.TTagInfo AppTagInfo(int nTag)
    {
      // Application tag numbers index this table; entries for attributes carry 1 and entries for
      // elements carry 0.
      BERParser.TTagInfo infos[] = {
          new BERParser.TTagInfo(StrcmpBER.ETagStrcmp, 0), /* SORTSCHEME */
          new BERParser.TTagInfo(StrcmpBER.EAttrFlags, 1), /* FLAGS */
          new BERParser.TTagInfo(StrcmpBER.ETagPhase, 0), /* CLEVEL */
          new BERParser.TTagInfo(StrcmpBER.ETagBrackets, 0), /* BRACKET */
          new BERParser.TTagInfo(StrcmpBER.EAttrOpening, 1), /* LEFTB */
          new BERParser.TTagInfo(StrcmpBER.EAttrClosing, 1), /* RIGHTB */
          new BERParser.TTagInfo(StrcmpBER.ETagReplace, 0), /* REPLACE */
          new BERParser.TTagInfo(StrcmpBER.EAttrStr, 1), /* FROM */
          new BERParser.TTagInfo(StrcmpBER.EAttrWith, 1), /* TO */
          new BERParser.TTagInfo(StrcmpBER.ETagWeightSeg, 0), /* SUBSTITUTE */
          new BERParser.TTagInfo(StrcmpBER.EAttrChar, 1), /* FROM */
          new BERParser.TTagInfo(StrcmpBER.EAttrWeight, 1), /* WEIGHT */
          new BERParser.TTagInfo(StrcmpBER.EAttrCount, 1), /* COUNT */
          new BERParser.TTagInfo(StrcmpBER.EAttrSearchStrength, 1)  /* SEARCHSTRENGTH */
      };
      // Tags past the table get null.
      if (nTag >= infos.length)
        return null;
      return infos[nTag];
    }
    
    /**
     * Reads up to four bytes as a big-endian number; for example, bytes 01 02 give 258. A
     * four-byte value with the top bit set comes out negative.
     */
    int UInt(byte[] arr, int nOffset, int nLength)
    {
      DebugUtils.Assert(nLength <= 4);
      int nEnd = nOffset + nLength;
      int nResult = 0;
      for (int i = nOffset; i < nEnd; i++)
      {
        nResult <<= 8;
        nResult += arr[i] & 0xFF;
      }
      return nResult;
    }
    
    @Override
    public void EndElement(int nTag)
    {
      try
      {
        // Kept in step with the increment in StartElement so that the level assertions there hold
        // for sibling elements.
        m_nLevel--;
        
        switch (nTag)
        {
        case StrcmpBER.ETagStrcmp: // SORTSCHEME
          break;
        case StrcmpBER.ETagPhase: // CLEVEL
          break;
        case StrcmpBER.ETagBrackets: // BRACKET
          // m_brackets is reused between elements, so a value not set by this element keeps the
          // one from the previous BRACKET.
          m_pCmp.AddBrackets(m_brackets.nOpen, m_brackets.nClose);
          break;
        case StrcmpBER.ETagReplace: // REPLACE
          // The pending strings are cleared after being handed over, so the assertions in
          // SetAttribute can catch a second FROM or TO in the next REPLACE.
          m_pCmp.AddReplacement(m_replacement.szIn, m_replacement.szOut);
          m_replacement.szIn = null;
          m_replacement.szOut = null;
          break;
        case StrcmpBER.ETagWeightSeg: // SUBSTITUTE
          // Only nCount is reset at StartElement; the first character and weight keep their last
          // values if the element omits them.
          m_pCmp.AddWeightSegment(m_segment.nFirstChar, m_segment.nFirstWeight, m_segment.nCount);
          break;
        }
      }
      catch (DictionaryException e)
      {
        // The handler interface declares no checked exceptions, so the failure travels wrapped and
        // InitV2 unwraps it.
        throw new DictionaryExceptionWrapper(e);
      }
    }
    
    @Override
    public void SetAttribute(int nAttr, byte[] data, int nOffset, int nLength)
    {
      // Attributes are routed by the element started most recently. Any attribute not listed for
      // that element, including every attribute of CLEVEL, is treated as corrupt data.
      switch (m_nCurrentTag)
      {
      case StrcmpBER.ETagStrcmp: // SORTSCHEME
        if (StrcmpBER.EAttrFlags == nAttr) // FLAGS
        {
          m_pCmp.m_nFlags = UInt(data, nOffset, nLength);
        }
        else if (StrcmpBER.EAttrSearchStrength == nAttr) // SEARCHSTRENGTH
        {
          m_pCmp.m_nSearchStrength = UInt(data, nOffset, nLength);
        }
        else
          throw new DictionaryExceptionWrapper(new DictionaryCorruptedException());
        break;
      case StrcmpBER.ETagBrackets: // BRACKET
        if (StrcmpBER.EAttrOpening == nAttr) // LEFTB
        {
          m_brackets.nOpen = (char)UInt(data, nOffset, nLength);
        }
        else if (StrcmpBER.EAttrClosing == nAttr) // RIGHTB
        {
          m_brackets.nClose = (char)UInt(data, nOffset, nLength);
        }
        else
          throw new DictionaryExceptionWrapper(new DictionaryCorruptedException());
        break;
      case StrcmpBER.ETagReplace: // REPLACE
        if (StrcmpBER.EAttrStr == nAttr) // FROM
        {
          DebugUtils.Assert(m_replacement.szIn == null);
          m_replacement.szIn = copy(data, nOffset, nLength);
        }
        else if (StrcmpBER.EAttrWith == nAttr) // TO
        {
          DebugUtils.Assert(m_replacement.szOut == null);
          m_replacement.szOut = copy(data, nOffset, nLength);
        }
        else
          throw new DictionaryExceptionWrapper(new DictionaryCorruptedException());
        break;
      case StrcmpBER.ETagWeightSeg: // SUBSTITUTE
        if (StrcmpBER.EAttrChar == nAttr) // FROM
        {
          m_segment.nFirstChar = (char)UInt(data, nOffset, nLength);
        }
        else if (StrcmpBER.EAttrWeight == nAttr) // WEIGHT
        {
          m_segment.nFirstWeight = UInt(data, nOffset, nLength);
        }
        else if (StrcmpBER.EAttrCount == nAttr) // COUNT
        {
          m_segment.nCount = UInt(data, nOffset, nLength);
        }
        else
          throw new DictionaryExceptionWrapper(new DictionaryCorruptedException());
        break;
      default:
        throw new DictionaryExceptionWrapper(new DictionaryCorruptedException());
      }
    }
    
    @Override
    public void StartElement(int nTag)
    {
      // m_nCurrentTag is not restored in EndElement, so attributes always refer to the last
      // element opened.
      m_nLevel++;
      m_nCurrentTag = nTag;
      
      switch (nTag)
      {
      case StrcmpBER.ETagStrcmp: // SORTSCHEME
        DebugUtils.Assert(m_nLevel == 1);
        break;
      case StrcmpBER.ETagPhase: // CLEVEL
        DebugUtils.Assert(m_nLevel == 2);
        // Opens a new level, and every BRACKET, REPLACE or SUBSTITUTE that follows attaches to it
        // until the next CLEVEL.
        m_pCmp.AddCollationLevel();
        break;
      case StrcmpBER.ETagBrackets: // BRACKET
        DebugUtils.Assert(m_nLevel == 3);
        break;
      case StrcmpBER.ETagReplace: // REPLACE
        m_replacement.szIn = null;
        m_replacement.szOut = null;
        DebugUtils.Assert(m_nLevel == 3);
        break;
      case StrcmpBER.ETagWeightSeg: // SUBSTITUTE
        // A SUBSTITUTE without COUNT covers a single character.
        m_segment.nCount = 1;
        DebugUtils.Assert(m_nLevel == 3);
        break;
      default:
        DebugUtils.Assert(false);
        break;
      }
    }

  };

  /**
   * One opening and closing character pair; text between them is skipped by NextChar.
   */
  static class TBrackets
  {
    public char nOpen;
    public char nClose;
    public TBrackets pNext = null;
  };

  /**
   * Maps an input byte sequence to an output sequence; szOut may be empty but not null.
   */
  static class TReplacement
  {
    public byte szIn[] = null;
    public byte szOut[] = null;
    public TReplacement pNext = null;
  };

  /**
   * Maps nCount consecutive characters starting at nFirstChar to consecutive weights starting at
   * nFirstWeight.
   */
  static class TWeightSegment
  {
    public char nFirstChar;
    public long nFirstWeight;
    public int nCount;
    public TWeightSegment pNext = null;
  };

  /**
   * Rules for one comparison pass; levels are compared in list order.
   */
  static class TCollationLevel
  {
    public TReplacement pReplacements = null;
    public TWeightSegment pSegments = null;
    public TBrackets pBrackets = null;
    public TCollationLevel pNext = null;
  };

  int m_nFlags;
  int m_nSearchStrength;
  /**
   * m_pLastLevel is the tail of the level list, and the Add methods write into it during loading.
   */
  TCollationLevel m_pCollationLevels = null;
  TCollationLevel m_pLastLevel = null;

  /**
   * Bit values tested in m_nFlags.
   */
  final static int utf8Encoded = 32;
  final static int switchLetterPlaces = 4;
  final static int removeBrackets = 1;
  final static int letterCheck = 2;
  final static int evaluateSuffix = 8;
  final static int indexInfront = 16;
  final static int segmented = 64;

  void AddBrackets(char nOpen, char nClose) throws DictionaryCorruptedException
  {
    // Every Add method except AddCollationLevel needs a level to exist first, and throws
    // DictionaryCorruptedException otherwise.
    DebugUtils.Assert(m_pLastLevel != null);
    if (m_pLastLevel == null)
      throw new DictionaryCorruptedException();
    TBrackets pBrackets = m_pLastLevel.pBrackets;
    while (pBrackets != null)
    {
      // An opening character may appear only once per level, since NextChar stops at the first
      // pair it matches.
      if (pBrackets.nOpen == nOpen)
        throw new DictionaryCorruptedException();
      pBrackets = pBrackets.pNext;
    }
    TBrackets pNew = new TBrackets();
    pNew.nOpen = nOpen;
    pNew.nClose = nClose;
    // New pairs are prepended, so they are searched in reverse order of arrival.
    pNew.pNext = m_pLastLevel.pBrackets;
    m_pLastLevel.pBrackets = pNew;
  }

  void AddCollationLevel()
  {
    // The first level becomes both the head and the tail; later levels are appended after the
    // tail.
    if (m_pLastLevel == null)
    {
      DebugUtils.Assert(m_pCollationLevels == null);
      m_pLastLevel = m_pCollationLevels = new TCollationLevel();
    }
    else
    {
      TCollationLevel pLevel = new TCollationLevel();
      m_pLastLevel.pNext = pLevel;
      m_pLastLevel = pLevel;
    }
  }

  void AddReplacement(byte szIn[], byte szOut[]) throws DictionaryCorruptedException
  {
    DebugUtils.Assert(m_pLastLevel != null);
    // An empty szIn would match everywhere, so it is refused along with a missing level or missing
    // output.
    if (m_pLastLevel == null || szIn == null || szIn.length == 0 || szOut == null)
      throw new DictionaryCorruptedException();
    TReplacement pRepl = m_pLastLevel.pReplacements;
    TReplacement pPrev = null;
    while (pRepl != null)
    {
      int nCmp = strcmp(szIn, pRepl.szIn);
      // The list stays in descending strcmp order: the walk stops at the first entry smaller than
      // szIn and inserts before it, and an equal input is rejected as a duplicate.
      if (nCmp > 0)
        break;
      if (nCmp == 0)
        throw new DictionaryCorruptedException();
      pPrev = pRepl;
      pRepl = pRepl.pNext;
    }
    TReplacement pNew = new TReplacement();

    pNew.pNext = pRepl;
    pNew.szIn = szIn;
    pNew.szOut = szOut;
    if (null != pPrev)
      pPrev.pNext = pNew;
    else
      m_pLastLevel.pReplacements = pNew;
  }

  void AddWeightSegment(char nFirstChar, long nFirstWeight, int nCount) throws DictionaryCorruptedException
  {
    DebugUtils.Assert(m_pLastLevel != null);
    if (m_pLastLevel == null)
      throw new DictionaryCorruptedException();
    // Segments stay sorted by first character. The walk stops at the first segment that starts at
    // or after the end of the new range, nFirstChar + nCount.
    TWeightSegment pSeg = m_pLastLevel.pSegments;
    TWeightSegment pPrev = null;
    while (pSeg != null)
    {
      if (nFirstChar + nCount <= pSeg.nFirstChar)
        break;
      pPrev = pSeg;
      pSeg = pSeg.pNext;
    }
    // The new range continues pPrev in both characters and weights, so pPrev is extended. For
    // example, pPrev 0x61 with weight 10 and count 1, plus 0x62 with weight 11, becomes one
    // segment of count 2.
    if (pPrev != null && pPrev.nFirstChar + pPrev.nCount == nFirstChar
        && pPrev.nFirstWeight + pPrev.nCount == nFirstWeight)
    {
      pPrev.nCount += nCount;
      // collapse with the next segment, if it can be collapsed
      if (pSeg != null && pPrev.nFirstChar + pPrev.nCount == pSeg.nFirstChar
          && pPrev.nFirstWeight + pPrev.nCount == pSeg.nFirstWeight)
      {
        pPrev.nCount += pSeg.nCount;
        pPrev.pNext = pSeg.pNext;
      }
    }
    else if (pSeg != null && nFirstChar + nCount == pSeg.nFirstChar
        && nCount + nFirstWeight == pSeg.nFirstWeight)
    {
      // The new range ends exactly where pSeg starts, in both characters and weights, so pSeg
      // grows backwards instead of a new node being added.
      pSeg.nCount += nCount;
      pSeg.nFirstChar = nFirstChar;
      pSeg.nFirstWeight = nFirstWeight;
    }
    else
    {
      TWeightSegment pNew = new TWeightSegment();
      pNew.pNext = pSeg;
      pNew.nFirstChar = nFirstChar;
      pNew.nFirstWeight = nFirstWeight;
      pNew.nCount = nCount;
      if (pPrev == null)
        m_pLastLevel.pSegments = pNew;
      else
        pPrev.pNext = pNew;
    }
  }

  public StrComparatorV2(byte[] comparatorArray) throws DictionaryException
  {
    Init(comparatorArray);
  }

  /**
   * Walks the ascending segment list and stops as soon as a segment starts after nChar. A
   * character with no segment weighs its own code value; for example, with a segment at 0x61,
   * weight 100 and count 26, 0x63 weighs 102.
   */
  long CharWeight(TCollationLevel pLevel, char nChar)
  {
    TWeightSegment pSegment = pLevel.pSegments;
    
    while (pSegment != null && nChar >= pSegment.nFirstChar)
    {
      if (nChar < pSegment.nFirstChar + pSegment.nCount)
        return pSegment.nFirstWeight + (char)(nChar - pSegment.nFirstChar);
      pSegment = pSegment.pNext;
    }
    return nChar;
  }

  public void Init(byte[] comparatorArray) throws DictionaryException
  {
    // sort data starting with the ASCII signature "SORTRSCS" uses the legacy v1 format, otherwise it's a v2 (BER) one
    byte[] d_string = {'S', 'O', 'R', 'T', 'R', 'S', 'C', 'S'};
    boolean isSORv1 = true;
    
    // Data shorter than the signature cannot match it and goes to the BER path.
    if (comparatorArray.length >= d_string.length)
    {
      for (int i = 0; i < d_string.length; i++)
      {
        if (d_string[i] != comparatorArray[i])
        {
          isSORv1 = false;
          break;
        }
      }
    }
    else
    {
      isSORv1 = false;
    }

    if (isSORv1)
    {
      try
      {
        // The legacy reader indexes the array without bounds checks, so short or inconsistent data
        // surfaces as an index exception, reported here as corruption.
        InitV1(copy(comparatorArray, 8, comparatorArray.length - 8));
      }
      catch (IndexOutOfBoundsException e)
      {
        throw new DictionaryCorruptedException();
      }
    } 
    else 
    {
        InitV2(comparatorArray);
    }
  }

  protected void InitV1(byte[] string) throws DictionaryCorruptedException
  {
    int nOffset = 0;

    // Header layout: two bytes search strength, two bytes level count, two bytes flags, then a
    // two-byte offset of the level table, all big-endian.
    m_nSearchStrength = string[nOffset++];
    m_nSearchStrength = (m_nSearchStrength << 8) | string[nOffset++];

    int nLevels = (string[nOffset++] << 8) | (string[nOffset++] & 0xff);

    m_nFlags = string[nOffset++];
    m_nFlags = (m_nFlags << 8) | string[nOffset++];

    int nEvaluateSuffix = m_nFlags & evaluateSuffix;

    // Data with this flag bit set is refused.
    if (nEvaluateSuffix != 0)
      throw new DictionaryCorruptedException();

    int nLevelTableOffset = ((string[nOffset++] & 0xFF) << 8) | (string[nOffset++] & 0xFF);

    for (int nLevel = 0; nLevel < nLevels; nLevel++)
    {
      AddCollationLevel();
      // With this flag, parentheses are handled as a bracket pair on every level instead of
      // through replacements.
      if ((m_nFlags & removeBrackets) != 0)
        AddBrackets('(', ')');

      // Each level has four bytes in the level table: the offset of its replacement list, then the
      // offset of its weight table.
      int nOffsetFrom = ((string[nLevel*4+nLevelTableOffset] & 0xFF) << 8) | (string[nLevel*4+nLevelTableOffset+1] & 0xFF);

      // The replacement list starts with a two-byte count, followed by entries made of one input
      // character and a two-byte offset of a zero-terminated output string.
      int nReplaces = ((string[nOffsetFrom++] & 0xFF) << 8) | (string[nOffsetFrom++] & 0xFF);

      for (int i = 0; i < nReplaces; i++)
      {
        byte nCharFrom[];

        char nFirstByte = (char)(string[nOffsetFrom++] & 0xFF);
        
        if ((m_nFlags & utf8Encoded) != 0)
        {
          // In UTF-8 mode the input character is stored as two bytes and re-encoded to UTF-8 so it
          // matches encoded text. For example, 0xE9 becomes C3 A9.
          nFirstByte = (char)(nFirstByte << 8 | string[nOffsetFrom++] & 0xFF);
          if (nFirstByte < 0x80) // 1 byte
            nCharFrom = new byte[] {(byte)nFirstByte};
          else if (nFirstByte < 0x800) // 2 bytes
            nCharFrom = new byte[] {(byte)((nFirstByte >> 6) | 0xC0), (byte)(0x80 | (nFirstByte & 0x3F))};
          else // 3 bytes
            nCharFrom = new byte[] {(byte)((nFirstByte >> 12) | 0xE0), (byte)((nFirstByte >> 6) & 0x3F | 0x80), (byte)(0x80 | (nFirstByte & 0x3F))};
        }
        else
          nCharFrom = new byte[] {(byte)nFirstByte};
        
        int nOffsetTo = ((string[nOffsetFrom++] & 0xFF) << 8) | (string[nOffsetFrom++] & 0xFF);
        
        // Skipped only after the output offset has been read, so the next entry is still read from
        // the right position.
        if ((m_nFlags & removeBrackets) != 0 && (nFirstByte == '(' || nFirstByte == ')'))
          continue;
        AddReplacement(nCharFrom, copy(string, nOffsetTo, strlen(string, nOffsetTo)));
      }

      // read substitutions
      int nWeightOffset = ((string[nLevel*4+nLevelTableOffset+2] & 0xFF) << 8 | (string[nLevel*4+nLevelTableOffset+3] & 0xFF));
      if ((m_nFlags & segmented) != 0)
      {
        // The segment table offset sits just after the last level entry and is shared by all
        // levels. Each of its entries gives a first character and a run length, with a two-byte
        // count ahead of them.
        int nSegOffset = (string[nLevels*4+nLevelTableOffset] & 0xFF) << 8 | (string[nLevels*4+nLevelTableOffset+1] & 0xFF);
        int nCount = (string[nSegOffset++] & 0xFF) << 8 | (string[nSegOffset++] & 0xFF);
        int wstrOffset = 0;
        for (int i = 0; i < nCount; i++)
        {
          char nFirstChar = (char)((char)(string[nSegOffset++] & 0xFF) << 8);
          nFirstChar |= (char)(string[nSegOffset++] & 0xFF);
          int nSegmentCount = (string[nSegOffset++] & 0xFF) << 8;
          nSegmentCount |= (string[nSegOffset++] & 0xFF);
          // Weights for all runs are read one after another from this level's weight table, with
          // wstrOffset carrying on between runs. Each character is added alone, and
          // AddWeightSegment merges runs that continue one another.
          for (int j = 0; j < nSegmentCount; j++)
          {
            long nWeight = (long)(string[(wstrOffset+j)*2+nWeightOffset] & 0xFF) << 8;
            nWeight |= (string[(wstrOffset+j)*2+nWeightOffset+1] & 0xFF);
            AddWeightSegment((char)(nFirstChar + j), nWeight, 1);
          }
          wstrOffset += nSegmentCount;
        }
      }
      else
      {
        // Without segments, the weight table holds two-byte weights for characters 0 to 254 in
        // order.
        for (int i = 0; i <= 254; i++)
        {
          long nWeight = (long)(string[i*2+nWeightOffset] & 0xFF) << 8;
          nWeight |= (string[i*2+nWeightOffset+1] & 0xFF);
          AddWeightSegment((char)i, nWeight, 1);
        }
      }
    }
  }

  void InitV2(byte[] string) throws DictionaryException
  {
    BERParser parser = new BERParser();
    parser.SetDataHandler(new StrComparatorV2Factory(this));
    try
    {
      // A true result from Parse is treated as corrupt data.
      if (parser.Parse(string))
        throw new DictionaryCorruptedException();
    }
    catch (DictionaryExceptionWrapper ex)
    {
      // Handler failures arrive wrapped in the unchecked DictionaryExceptionWrapper and are
      // rethrown as the original checked exception.
      throw ex.exception;
    }
  }

  /**
   * Throws an index exception if the source holds fewer than len bytes after offset; Init relies
   * on this for short legacy data.
   */
  static byte[] copy(byte[] a, int offset, int len)
  {
    byte[] buf = new byte[len];
    for (int i = 0; i < len; i++)
      buf[i] = a[offset + i];
    return buf;
  }
  
  /**
   * Compares as unsigned bytes, and a proper prefix sorts first by the length difference.
   */
  static int strcmp(byte [] s1, byte [] s2)
  {
    for (int i = 0; i < s1.length && i < s2.length; i++)
    {
      int nCmp = (s1[i] & 0xff) - (s2[i] & 0xff);
      if (nCmp != 0)
        return nCmp;
    }
    return s1.length - s2.length;
  }

  /**
   * Counts bytes up to the first 0 byte, or up to the end of the array if there is none.
   */
  static int strlen(byte[] s, int offset)
  {
    int i;
    for (i = offset; i < s.length; i++)
      if (s[i] == 0)
        break;
    return i - offset;
  }  

  /**
   * Compares two characters as letters, ignoring case.
   */
  protected boolean IsSameLetter(char nFirst, char nSecond)
  {
    if (nFirst == 0x152 || nFirst == 0x153)
      return nSecond == 0x152 || nSecond == 0x153;
    // In this range the two characters must differ by exactly 0x20, so identical characters do not
    // count as the same letter here.
    if (nFirst >= 0x391 && nFirst <= 0x3c9)
    {
      int nDiff = nFirst - nSecond;
      if (nDiff < 0)
        nDiff = -nDiff;
      return nDiff == 0x20;
    }
    if ((Character.isLowerCase(nFirst) || Character.isUpperCase(nFirst))
        && (Character.isLowerCase(nSecond) || Character.isUpperCase(nSecond)))
      return Character.toLowerCase(nFirst) == Character.toLowerCase(nSecond);
    return false;
  }

  /**
   * Recognises a range that is exactly one letter, a comma, a space (or 0xA0 when UTF-8), and the
   * same letter again. If it matches, the range is narrowed to one of the letters and true is
   * returned. For example, "A, a" at position 0 with length 4 becomes position 0 with length 1.
   */
  boolean LetterCheck(byte[] string, IntRef pPos, IntRef pLen)
  {
    DebugUtils.Assert((m_nFlags & letterCheck) != 0);
    
    int offset = (int)pPos.value;
    char nFirstChar[] = new char[1];
    char nSecondChar[] = new char[1];
    int nFirstLen = 1;
    int nSecondLen = 1;
    boolean bUtf8 = (m_nFlags & utf8Encoded) != 0;

    if (bUtf8)
    {
      // Each length check keeps the decoded characters inside the range before the next one is
      // read.
      nFirstLen = DecodeUtf8Char(string, offset, nFirstChar);
      if (nFirstLen >= pLen.value)
        return false;
      int nSecondStartOffset = offset + nFirstLen;
      int nDecLen = DecodeUtf8Char(string, nSecondStartOffset, nSecondChar);
      if (nFirstLen + nDecLen >= pLen.value || nSecondChar[0] != ',')
        return false;
      nSecondStartOffset += nDecLen;
      nDecLen = DecodeUtf8Char(string, nSecondStartOffset, nSecondChar);
      if (nSecondStartOffset + nDecLen - offset >= pLen.value)
        return false;
      if (nSecondChar[0] != ' ' && nSecondChar[0] != 0xA0)
        return false;
      nSecondStartOffset += nDecLen;
      offset = nSecondStartOffset;
      nSecondLen = DecodeUtf8Char(string, nSecondStartOffset, nSecondChar);
    }
    else
    {
      // "X, Y" needs at least four bytes
      if (pLen.value < 4)
        return false;
      // Together with the check below, the single-byte form accepts exactly four bytes.
      nFirstChar[0] = (char)(string[offset] & 0xFF);
      offset++;
      if (string[offset] != ',')
        return false;
      offset++;
      if (string[offset] != ' ')
        return false;
      offset++;
      nSecondChar[0] = (char)(string[offset] & 0xFF);
    }
    // The second letter must end the range exactly; any trailing text means no match.
    if (offset + nSecondLen != pPos.value + pLen.value)
      return false;
    if (!IsSameLetter(nFirstChar[0], nSecondChar[0]))
      return false;
    // This flag keeps the second letter; otherwise the first letter is kept, with its encoded
    // length in UTF-8 mode.
    if ((m_nFlags & switchLetterPlaces) != 0)
    {
      pPos.value = offset;
      pLen.value = nSecondLen;
    }
    else
    {
      pLen.value = 1;
      if (bUtf8)
      {
        pLen.value = DecodeUtf8Char(string, (int)pPos.value, nFirstChar);
      }
    }
    return true;
  }

  /**
   * Returns the next character that is not inside a bracket pair of this level. The opening
   * character, everything up to the matching close, and the close itself are dropped. Pairs do not
   * nest: another opener inside only replaces the expected close. An end inside brackets still
   * returns 0.
   */
  char NextChar(TCharStream pCharStream, TBrackets pBr)
  {
    boolean bInBrackets = false;
    char nCloseBracket = 0;
    do
    {
      char nChar = pCharStream.GetNextChar();
      if (nChar >= 0xD800 && nChar <= 0xDFFF)
      {
        DebugUtils.Assert(false);
        char nSecondChar = pCharStream.GetNextChar();
        if (nChar <= 0xDBFF && nSecondChar >= 0xDC00 && nSecondChar <= 0xDFFF)
        {
          nChar = (char)(nChar & 0x3FF);
          nChar = (char)(nChar << 10);
          nChar |= (char)(nSecondChar & 0x3FF);
        }
        else
        {
          DebugUtils.Assert(false);
        }
      }
      // The close is matched first, so the character after it is again eligible to open a new
      // pair.
      if (bInBrackets)
      {
        if (nChar == 0)
          return nChar;
        if (nChar == nCloseBracket)
        {
          bInBrackets = false;
          continue;
        }
      }
      // A character that is neither an opener nor outside brackets is dropped by the break, and
      // the outer loop reads on.
      TBrackets pBrackets = pBr;
      do
      {
        if (pBrackets == null)
        {
          if (!bInBrackets)
            return nChar;
          break;
        }
        if (pBrackets.nOpen == nChar)
        {
          nCloseBracket = pBrackets.nClose;
          bInBrackets = true;
          break;
        }
        pBrackets = pBrackets.pNext;
      } while (true);
    } while (true);
  }

  /**
   * Returns the number of bytes consumed: 0 at the end of the array, 1 for a single-byte
   * character, and 1 with the raw byte for any malformed or over-long sequence. Only two- and
   * three-byte sequences are decoded.
   */
  public static int DecodeUtf8Char(byte[] str, int offset, char[] pChar)
  {
    int nLen;
    if (offset == str.length)
      return 0;
    if ((str[offset] & 0x80) != 0x80)
    { // 1 byte
      pChar[0] = (char)(str[offset] & 0xFF);
      return 1;
    }
    // Counts the set bits after the top one in the lead byte, which gives the number of
    // continuation bytes; 0xC3 gives 1 and 0xE2 gives 2.
    for (nLen = 0; (str[offset] & (0x40 >> nLen)) != 0; nLen++)
      ;
    if (offset+1+nLen > str.length) // there is not enough data
    {
      pChar[0] = (char)(str[offset] & 0xFF);
      return 1;
    }
    if (nLen == 0 || nLen > 2) // invalid string length
    {
      pChar[0] = (char)(str[offset] & 0xFF);
      return 1;
    }
    // Keeps the payload bits of the lead byte. For C3 A9, 0x3F & 0xC3 gives 0x03, then (0x03 << 6)
    // | 0x29 gives 0xE9.
    pChar[0] = (char)(0x7F >> nLen);
    pChar[0] &= str[offset];
    for (int i = 1; i <= nLen; i++)
    {
      if ((str[offset + i] & 0xC0) != 0x80) // we expect in the next byte - the bits 10 in front
      {
        pChar[0] = (char)(str[offset] & 0xFF);
        return 1;
      }
      pChar[0] <<= 6;
      pChar[0] |= str[offset + i] & 0x3F;
    }
    return nLen+1;
  }

  /**
   * Handles a leading index of digits followed by a dot. "12.foo" sets the index to 12 and moves
   * the start past the dot, with the length reduced by 3. Without a dot after the digits, the
   * index is 1 and the range is unchanged.
   */
  static void GetLengthAndIndexInFront(byte[] string, IntRef pStart, IntRef pLen,
      IntRef pIndex)
  {
    // An empty range returns before the index is set.
    if (pLen.value < 1)
      return;
    int nOffset = (int)pStart.value;
    int nEnd = nOffset + (int)pLen.value;
    pIndex.value = 1;
    if (string[nOffset] < '0' || string[nOffset] > '9')
      return;
    int nIndex = string[nOffset] - '0';
    nOffset++;
    for (; nOffset < nEnd; nOffset++)
    {
      if (string[nOffset] == '.')
      {
        pStart.value = nOffset + 1;
        pLen.value = nEnd - nOffset - 1;
        pIndex.value = nIndex;
        return;
      }
      if (string[nOffset] < '0' || string[nOffset] > '9')
        return;
      nIndex = nIndex * 10 + (string[nOffset] - '0');
    }
  }

  /**
   * Handles a trailing index in parentheses, optionally negative. "word(2)" with length 7 finds
   * the last '(' at 4, so the index is 2 and the length is 4. Otherwise the length stays whole and
   * the index is 1.
   */
  static void GetLengthAndIndex(byte[] string, int nStart, IntRef pLen, IntRef pIndex)
  {
    int nOffset, nEnd;
    nEnd = nStart + ((int)pLen.value);
    int nOpenPar = nEnd;
    pLen.value = 0;
    pIndex.value = 1;
    nOffset = nStart;
    while (nOffset < nEnd)
    {
      if (string[nOffset] == '(')
        nOpenPar = nOffset;
      nOffset++;
    }
    pLen.value = nOffset - nStart;
    // Needs more than three bytes and a '(' somewhere, plus a closing ')' as the last byte.
    if (pLen.value > 3 && nOpenPar < nEnd)
    {
      if (string[nOffset - 1] != ')')
        return;
      int nIndex = nOpenPar + 1;
      boolean bPos = true;
      if (string[nIndex] == '-')
      {
        bPos = false;
        nIndex++;
      }
      // Empty parentheses, or only a minus sign, leave the string whole.
      if (nIndex == nOffset - 1)
        return;
      int i = 0;
      do
      {
        if (string[nIndex] < '0' || string[nIndex] > '9')
          return;
        i = i * 10 + (string[nIndex] - '0');
        nIndex++;
      } while (nIndex < nOffset - 1);
      if (!bPos)
        i = -i;
      pIndex.value = i;
      pLen.value = nOpenPar - nStart;
    }
  }

  /**
   * Compares one level. Both streams advance together and the first differing weight decides; the
   * loop ends once both reach the end marker together.
   */
  protected int Strcmp(TCollationLevel pLevel, byte[] pString1, int offset1,
      int len1, byte[] pString2, int offset2, int len2)
  {
    TCharStream pCharStream1 = new TCharStream(pLevel.pReplacements, pString1,
        offset1, len1, (m_nFlags & utf8Encoded) != 0);
    TCharStream pCharStream2 = new TCharStream(pLevel.pReplacements, pString2,
        offset2, len2, (m_nFlags & utf8Encoded) != 0);
    // Weights are doubled so odd values stay free. After a nonzero weight, 0x3005 takes that
    // weight minus one and 0x30FC that weight plus one. For example, a character at 200 followed
    // by 0x30FC gives 201, which sorts before the next doubled weight, 202.
    long nWeight1 = 0, nWeight2 = 0;
    do
    {
      char nChar1 = NextChar(pCharStream1, pLevel.pBrackets);
      char nChar2 = NextChar(pCharStream2, pLevel.pBrackets);
      //multiply weight by 2 because of the 'substitutions' for カタカナ
      if (nWeight1 != 0 && nChar1 == 0x3005)
        nWeight1--;
      else
      {
        if (nWeight1 != 0 && nChar1 == 0x30FC)
          nWeight1++;
        else
          nWeight1 = CharWeight(pLevel, nChar1) << 1;
      }
      if (nWeight2 != 0 && nChar2 == 0x3005)
        nWeight2--;
      else
      {
        if (nWeight2 != 0 && nChar2 == 0x30FC)
          nWeight2++;
        else
          nWeight2 = CharWeight(pLevel, nChar2) << 1;
      }
      // The difference is cast to int, so its sign gives the order.
      if (nWeight1 != nWeight2)
        return (int)(nWeight1 - nWeight2);
    } while (0 < nWeight1);
    return 0;
  }

  int Strcmp(byte[] pString1, int nPos1, int nLen1, byte[] pString2, int nPos2, int nLen2, boolean bSimpleSearch)
  {
    return Strcmp(pString1, nPos1, nLen1, pString2, nPos2, nLen2, bSimpleSearch, true);
  }

  int Strcmp(byte[] pString1, int nPos1, int nLen1, byte[] pString2, int nPos2, int nLen2, boolean bSimpleSearch,
      boolean bComapareUsingIndicesAndTheSuffixThereofRemovedFromTheStrings)   // if true compare the strings using its indices and the suffix thereof
                                                                                // removed from the strings
  {
    // Index values start from the IntRef default and are then set by the index parsers.
    TCollationLevel pLevel = m_pCollationLevels;
    IntRef nIndex1 = new IntRef();
    IntRef nIndex2 = new IntRef();
    IntRef pCurrentLen1 = new IntRef();
    IntRef pCurrentPos = new IntRef();

    // The flag chooses between a leading "n." index and a trailing "(n)" index; either way the
    // index is removed from the compared range.
    if ((m_nFlags & indexInfront) != 0)
    {
      pCurrentLen1.value = nLen1;
      pCurrentPos.value = nPos1;
      GetLengthAndIndexInFront(pString1, pCurrentPos, pCurrentLen1, nIndex1);
      nLen1 = (int)pCurrentLen1.value;
      nPos1 = (int)pCurrentPos.value;
      pCurrentLen1.value = nLen2;
      pCurrentPos.value = nPos2;
      GetLengthAndIndexInFront(pString2, pCurrentPos, pCurrentLen1, nIndex2);
      nLen2 = (int)pCurrentLen1.value;
      nPos2 = (int)pCurrentPos.value;
    }
    else
    {
      pCurrentLen1.value = nLen1;
      GetLengthAndIndex(pString1, nPos1, pCurrentLen1, nIndex1);
      nLen1 = (int)pCurrentLen1.value;
      pCurrentLen1.value = nLen2;
      GetLengthAndIndex(pString2, nPos2, pCurrentLen1, nIndex2);
      nLen2 = (int)pCurrentLen1.value;
    }
    if ((m_nFlags & letterCheck) != 0)
    {
      pCurrentLen1.value = nLen1;
      pCurrentPos.value = nPos1;
      if (LetterCheck(pString1, pCurrentPos, pCurrentLen1))
      {
        nPos1 = (int)pCurrentPos.value;
        nLen1 = (int)pCurrentLen1.value;
        // A letter-pair entry gets index -1, so it sorts before a plain entry of the same letter,
        // which keeps index 1.
        nIndex1.value = -1;
      }
      pCurrentLen1.value = nLen2;
      pCurrentPos.value = nPos2;
      if (LetterCheck(pString2, pCurrentPos, pCurrentLen1))
      {
        nPos2 = (int)pCurrentPos.value;
        nLen2 = (int)pCurrentLen1.value;
        nIndex2.value = -1;
      }
    }
    int i = 0;
    while (pLevel != null)
    {
      // Outside simple search, only the first m_nSearchStrength levels are compared, and a tie on
      // them returns 0 without looking at the indices. With a strength of 1 and two levels, a tie
      // on the first level returns 0.
      if (!bSimpleSearch)
      {
        i++;
        if (i > m_nSearchStrength)
          return 0;
      }
      int nCmp = Strcmp(pLevel, pString1, nPos1, nLen1, pString2, nPos2, nLen2);
      if (nCmp != 0)
        return nCmp;
      pLevel = pLevel.pNext;
    }
    // Equal text on all levels falls back to the index difference; "word(2)" against "word(1)"
    // gives 1.
    if (bComapareUsingIndicesAndTheSuffixThereofRemovedFromTheStrings)
    {
      return (int)(nIndex1.value - nIndex2.value);
    }
    else
      return 0;
  }

  /**
   * Compares whole arrays, with the index tiebreak enabled.
   */
  int Strcmp(byte[] pString1, byte[] pString2, boolean bSimpleSearch)
  {
    return Strcmp(pString1, 0, pString1.length, pString2, 0, pString2.length, bSimpleSearch);
  }  

  public int Strcmp(byte[] pString1, byte[] pString2, boolean bSimpleSearch,
      boolean bComapareUsingIndicesAndTheSuffixThereofRemovedFromTheStrings)
  {
    return Strcmp(pString1, 0, pString1.length, pString2, 0, pString2.length, bSimpleSearch,
        bComapareUsingIndicesAndTheSuffixThereofRemovedFromTheStrings);
  }

  /**
   * Clears the head of the level list, so comparisons afterwards see no levels.
   */
  void Reset()
  {
    m_pCollationLevels = null;
  }
};
