/*
 * Parses a BER-encoded tag stream incrementally: Parse may be fed chunks of any size, and the tags
 * it finds become StartElement, EndElement, AddData and SetAttribute calls on the IBERDataHandler
 * set through SetDataHandler. m_nState alternates between collecting a header and passing content
 * bytes, and m_nDocPos counts the bytes consumed. A stack records where each open tag ends, so
 * tags close when that position is reached. When the outermost tag closes, Parse resets for the
 * next document.
 */
package com.fenlerel.asnView;

import com.fenlerel.debug.DebugUtils;

import java.util.Vector;

public class BERParser {
	/**
	 * Describes how an application tag is reported: an ETag gets start and end events, EAttr
	 * content is buffered and given to SetAttribute when the tag closes, and content of any other
	 * type, or of a tag with no info, goes to AddData.
	 */
	public static class TTagInfo {
		public TTagInfo() {}
		
		public TTagInfo(int id, int iType) {
			this.id = id;
			this.type = iType;
		}

		int id;
		public static final int ETag = 0;
		public static final int EAttr = 1;
		public static final int EData = 2;
		public static final int EUnknown = 3;
		
		int type;
	};
	
	static final int PROCESSING_HEADER = 0;
	static final int PROCESSING_DATA = 1;
	static final int PARSE_END = 2; // parsing finished
	
	static class TStackEntry {
		int nEndDocPos; // doc position of end of tag data
		TTagInfo pTag;
	};
	
	/**
	 * Holds the header being read, across chunks if needed; needing more than eight header bytes
	 * ends parsing.
	 */
	byte[] m_bufHeader = new byte[8];
	/**
	 * Collects EAttr content; m_nLenAttr is its fill, and ProcessData keeps one spare byte for the
	 * terminating zero.
	 */
	byte[] m_bufAttr = new byte[128];
	int m_nHeaderLen;
	int m_nLenAttr;
	int m_nDocPos; 
	int m_nState;
	
	Vector m_pStack = new Vector();
	IBERDataHandler m_pFactory;

	/**
	 * Pops each entry ending at the current position, innermost first, so nested tags ending on
	 * the same byte close together; an empty stack means the outermost tag is done.
	 */
	void CloseProcessedTags() {
	    while (m_pStack.size() > 0 && 
	    	  ((TStackEntry)m_pStack.lastElement()).nEndDocPos == m_nDocPos) {
	    	TStackEntry entry = (TStackEntry)m_pStack.lastElement();
	    	
	    	if(entry.pTag != null) {
	    		switch(entry.pTag.type) {
	    		case TTagInfo.ETag:
	    			{
	    				m_pFactory.EndElement(entry.pTag.id);
	    				break;
	    			}
	    		case TTagInfo.EAttr:
	    			{
	    				m_bufAttr[m_nLenAttr] = 0; // add ending zero
	    				m_pFactory.SetAttribute(entry.pTag.id, m_bufAttr, 0, m_nLenAttr);
	    			    m_nLenAttr = 0;
	    			    break;
	    			}
	    		}
	    	}
	    	
	    	m_pStack.removeElementAt(m_pStack.size()-1);
	    }
	    
		if (m_pStack.size() == 0)
			m_nState = PARSE_END; 
	}
	
	/**
	 * Zero-length tags are reported and closed at once; all others, constructed or primitive, are
	 * pushed with end position = current position + length.
	 */
	void OpenTag(int nMajorTag, int nMinorTag, int nDataLen) {
		TTagInfo pAction = TagInfo(nMajorTag, nMinorTag);
		
		// for empty tags, all actions happen instantly
	    if (nDataLen == 0) {
	    	if(m_pFactory != null && pAction != null) {
	    		if(pAction.type == TTagInfo.ETag) {
	    			m_pFactory.StartElement(pAction.id);
	    			m_pFactory.EndElement(pAction.id);
	    		} else if(pAction.type == TTagInfo.EAttr) {
	    			final byte[] emptyAttr = {};
	    			
	    			m_pFactory.SetAttribute(pAction.id, emptyAttr, 0, 0); 
	    		}
	    	}

	    	// but we still need to close previous tags
	    	CloseProcessedTags();
	    } else {
	    	// remember current tag in stack
	    	TStackEntry entry = new TStackEntry();
	    	entry.pTag = pAction;
	    	entry.nEndDocPos = m_nDocPos + nDataLen;
	    	
	    	m_pStack.addElement(entry);
	    	
	    	// for ordinary structural elements we generate events
	    	if(pAction != null && pAction.type == TTagInfo.ETag)
	    		m_pFactory.StartElement(pAction.id);
	    }
	}
	
	public boolean Parse(byte[] pData) {
	    return Parse(pData, pData.length);
	}
	
	/**
	 * Returns true while more input is expected and false once the document has ended, whether
	 * exactly at the chunk end, with trailing bytes, or through an overlong header; each false
	 * return resets the parser.
	 */
	public boolean Parse(byte[] pData, int nLength) {
		int nHandled = 0;

	    while(nHandled < nLength) {
	    	switch(m_nState) {
	    	case PROCESSING_HEADER:
	    		nHandled += ProcessHeader(pData, nLength, nHandled);
	    		break;
	    	case PROCESSING_DATA:
	    		nHandled += ProcessData(pData, nLength, nHandled);
	    		break;
	    	case PARSE_END:
	    		{
	    			Reset(); // data left after the end of the document
	    			return false;
	    		}
	    	default:
	    		DebugUtils.Assert(false);
	    	}; 
	    }

	    
	    if (PARSE_END == m_nState) {
	        Reset(); //ok
	        return false; 
	    }

		return true;
	}
	
	int ProcessData(byte[] pData, int nDataLen, int nCurrentPos) {
		DebugUtils.Assert(m_pStack.size() > 0);
	    int nHandledLen = nDataLen - nCurrentPos;
	    TStackEntry pEntry = (TStackEntry)m_pStack.lastElement();

	    // detect end of structure
	    if (m_nDocPos + nHandledLen >= pEntry.nEndDocPos) {
	        nHandledLen = pEntry.nEndDocPos - m_nDocPos;
	        m_nState = PROCESSING_HEADER;
	    }
	   
	    m_nDocPos += nHandledLen;

	    if(m_pFactory != null) {
	    	if(pEntry.pTag != null && pEntry.pTag.type == TTagInfo.EAttr) {
	    		// Grow to need + 1 so the zero fits: 100 buffered bytes plus 28 new ones turn a
	    		// 128-byte buffer into 129.
	    		if(m_bufAttr.length <= m_nLenAttr + nHandledLen) {
	    			// we need reallocation
	    			byte[] arrBuff = new byte[m_nLenAttr + nHandledLen + 1];
	    			System.arraycopy(m_bufAttr, 0, arrBuff, 0, m_nLenAttr);
	    			m_bufAttr = arrBuff;
	    		}

	    		// save attribute
	    		System.arraycopy(pData, nCurrentPos, m_bufAttr, m_nLenAttr, nHandledLen);

	    		m_nLenAttr += nHandledLen;
	    	} else {
	    		m_pFactory.AddData(pData, nCurrentPos, nHandledLen);
	    	}
	    }
	    
	    if (m_nState != PROCESSING_DATA)
	        CloseProcessedTags(); /* default action - close all active tags
	                                      that ends immediately */
	    
	    return nHandledLen;
	}

	/**
	 * Adds one byte at a time and re-decodes the buffered header after each; it returns after the
	 * first complete header so Parse can switch state, and an unfinished header continues on the
	 * next call.
	 */
	int ProcessHeader(byte[] pData, int nDataLen, int nCurrentPos) {
		int nPos = nCurrentPos;
		
		while(nPos < nDataLen) {
			if (m_nHeaderLen >= m_bufHeader.length) {
				// header longer than supported, stop parsing
				m_nState = PARSE_END;
				return nPos - nCurrentPos;
			}

			// collect bytes
			m_bufHeader[m_nHeaderLen++] = pData[nPos++];
			
			if(m_nHeaderLen >= 2) {
				int nMinorTag = 0;
				int nTagDataLen = 0;
				int nOffsLen  = 1;

				// The low five bits give the tag number unless all are set; then base-128 bytes
				// follow, a set high bit meaning more.
				if ((m_bufHeader[0] & 0x1f) != 0x1f)
				{
				    nMinorTag = (m_bufHeader[0] & 0x1f);
				} else
				{
				    // large minor tag
				    nMinorTag = 0;
				    int i;

				    for (i=nOffsLen; i < m_nHeaderLen; i++) {
				    	nMinorTag <<= 7;
				    	nMinorTag = nMinorTag | ( m_bufHeader[i] & 0x7f);

				        // a cleared high bit marks the last byte
				        if ((m_bufHeader[i] & 0x80) == 0)
				            break;
				    }

				    nOffsLen = i + 1;
				} // nMinorTag calculated

				// Data length
				int i;
				// The length is read the same base-128 way: 0x81 0x00 gives 128, a lone 0x05 gives
				// 5.
				for (i=nOffsLen; i < m_nHeaderLen; i++) {
					nTagDataLen <<= 7;
					nTagDataLen = nTagDataLen | (m_bufHeader[i] & 0x7f);

					if ((m_bufHeader[i] & 0x80) == 0)
						break;
				}

				if (i >= m_nHeaderLen) {
					// Header not finished. continue processing with next buffer
					continue;
				}

				nOffsLen = i + 1;  // Actually, header is finished now

				// Counting the header first makes OpenTag's end position cover only the content
				// that follows.
				m_nDocPos += nOffsLen;

				OpenTag(m_bufHeader[0] & 0xe0, nMinorTag, nTagDataLen);
				m_nHeaderLen = 0;

				// only primitive tags carry data
				if (0 != nTagDataLen && 0 == (m_bufHeader[0] & 0x20))
				    m_nState = PROCESSING_DATA;

				return nPos - nCurrentPos;
			}
		}
		
		return nPos - nCurrentPos;
	}

	public void Reset() {
	    if (null != m_pStack)
	        m_pStack.removeAllElements();

	    m_nState = PROCESSING_HEADER;
	    m_nLenAttr = 0;
	    m_nHeaderLen = 0;
	    m_nDocPos = 0;
	}

	public void SetDataHandler(IBERDataHandler pFactory) {
	    Reset();
	    m_pFactory = pFactory;
	}

	/**
	 * Masking with 0xc0 drops the constructed bit, so only the class decides whether the handler
	 * is asked.
	 */
	TTagInfo TagInfo(int nMajor, int nMinor) {
		// only application tags are handled
	    if (0x40 != (nMajor & 0xc0)) {
	        return null; // other tags ignored
	    }

	    return m_pFactory.AppTagInfo(nMinor);
	}
	
	public static final int MSV_TAG_ID_STYLE = 0;
	public static final int MSV_TAG_ID_BODY = 1;
	public static final int MSV_TAG_ID_PARAGRAPH = 2;
	public static final int MSV_TAG_ID_SPAN = 3;
	public static final int MSV_TAG_ID_ANCHOR = 4;
	public static final int MSV_TAG_ID_TABLE = 5;
	public static final int MSV_TAG_ID_TABLE_ROW = 6;
	public static final int MSV_TAG_ID_TABLE_CELL = 7;
	public static final int MSV_TAG_ID_LIST = 8;
	public static final int MSV_TAG_ID_LIST_ITEM = 9;
	public static final int MSV_TAG_ID_LINE_BREAK = 10;
	public static final int MSV_TAG_ID_HREF = 11;
	public static final int MSV_TAG_ID_NAME = 12;
	public static final int MSV_TAG_ID_DIV = 13;
	public static final int MSV_TAG_ID_IMAGE = 14;
	public static final int MSV_TAG_ID_LANGUAGE = 15;
};
