/*
 * Builds an MSVDocumentNode tree from BER parser callbacks. StartElement appends a child and moves
 * the cursor m_pCurrentNode onto it, and EndElement moves the cursor back up. AddData places text
 * in a text child, and SetAttribute sets attributes or a class style on the open element. Byte
 * data goes through the charset converter, and a character split across chunks is held, up to four
 * bytes, until the next call completes it. When a block element starts or ends after text, a
 * hidden break node is appended.
 */
package com.fenlerel.msdict.MSVDocumentFactory;

import com.fenlerel.asnView.BERParser;
import com.fenlerel.asnView.IBERDataHandler;
import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.asnView.MSVStyle;
import com.fenlerel.asnView.MSVStyleSheet;

public class MsvDocumentFactory implements IBERDataHandler {
	/**
	 * Indexed by application tag number; AppTagInfo returns the entry at that index.
	 */
	protected static final BERParser.TTagInfo[] appTagInfo = { new BERParser.TTagInfo(0, 1), new BERParser.TTagInfo(0, 0),
			new BERParser.TTagInfo(2, 0),
			new BERParser.TTagInfo(3, 0),
			new BERParser.TTagInfo(7, 0),
			new BERParser.TTagInfo(4, 0),
			new BERParser.TTagInfo(5, 0), new BERParser.TTagInfo(6, 0), new BERParser.TTagInfo(8, 0), new BERParser.TTagInfo(9, 0),
			new BERParser.TTagInfo(10, 0),
			new BERParser.TTagInfo(1, 1),
			new BERParser.TTagInfo(2, 1),
			new BERParser.TTagInfo(12, 0),
			new BERParser.TTagInfo(13, 0),
			new BERParser.TTagInfo(3, 1),
			new BERParser.TTagInfo(4, 1),
			new BERParser.TTagInfo(0, 2), };

	protected static final int ePN_TEXT = 1;

	/**
	 * Bytes of an incomplete encoded character waiting for the rest of it; the array length caps
	 * them at four.
	 */
	protected int m_nPendingDataLen;
	protected byte[] m_bufPendingData = new byte[4];

	/**
	 * Cursor on the open element, or on its text child right after AddData.
	 */
	protected MSVDocumentNode m_pCurrentNode;
	protected MSVDocumentNode m_pRootNode;
	protected MSVDocumentNode m_pPendingSpaceNode;
	protected MSVStyleSheet m_pStylesheet;
	protected IMSVCharsetConverter m_pConverter;

	/**
	 * Set by added text and cleared once a hidden break is appended or a line break element ends.
	 */
	protected boolean m_bAddBreakAtTheEndOfTheBlock;

	public MsvDocumentFactory(MSVStyleSheet Stylesheet, IMSVCharsetConverter converter)
	{
		m_pStylesheet = Stylesheet;
		m_pConverter = converter;
		m_bAddBreakAtTheEndOfTheBlock = false;
	}

	public void AddData(String text) 
	{
		if (m_pCurrentNode == null) 
		{
			throw new RuntimeException("misplaced data");
		}

		if (text.length() != 0) 
		{
			// Consecutive text calls append to the same text node; element callbacks step back out
			// of it first.
			if (m_pCurrentNode.Type() != ePN_TEXT)
				m_pCurrentNode = m_pCurrentNode.AppendChild(ePN_TEXT);

			m_bAddBreakAtTheEndOfTheBlock = true;
			m_pCurrentNode.AppendText(text);
		}
	}

	public void AddData(byte[] data, int nPos, int nCount) 
	{
		if (m_pCurrentNode == null)
			throw new RuntimeException("misplaced data");

		if (nCount == 0)
			return;

		MSVByteBuffer srcBuf = new MSVByteBuffer();
		do 
		{			
			// Feeds the held bytes one new byte at a time; for example, a three-byte UTF-8
			// character split 1+2 is stored on the first call, and on the next call it stays
			// undecoded at two bytes and yields one char at three, leaving nothing pending.
			if (m_nPendingDataLen > 0) 
			{
				// complete the pending partial sequence one byte at a time
				if (m_bufPendingData.length == m_nPendingDataLen)
					throw new RuntimeException("bad encoding");
				m_bufPendingData[m_nPendingDataLen++] = data[nPos++];
				--nCount;
				srcBuf.attach(m_bufPendingData, 0, m_nPendingDataLen);
				// One char per held byte is enough room for the output.
				MSVCharBuffer dstBuf = MSVCharBuffer.alloc(m_nPendingDataLen);
				m_pConverter.ConvertToUnicode(srcBuf, dstBuf);
				if (dstBuf.position() > dstBuf.offset()) 
				{
					AddData(dstBuf.toString());
					int nRead = srcBuf.position() - srcBuf.offset();
					// Shifts any bytes the decoder did not consume to the front of the pending
					// array.
					for (int i = nRead; i < m_nPendingDataLen; ++i)
						m_bufPendingData[i - nRead] = m_bufPendingData[i];
					m_nPendingDataLen -= nRead;
				}
			} 
			else
			{
				srcBuf.attach(data, nPos, nCount);
				MSVCharBuffer dstBuf = MSVCharBuffer.alloc(nCount);
				m_pConverter.ConvertToUnicode(srcBuf, dstBuf);
		

				// Nothing decoded means the whole remaining chunk is an incomplete sequence; it is
				// stored, and throws if longer than four bytes.
				if (dstBuf.position() <= dstBuf.offset())
				{	
					// nothing decoded: keep the bytes until the next chunk arrives
					if (m_bufPendingData.length < nCount)
						throw new RuntimeException("bad encoding");

					for (int i = 0; i < nCount; ++i)
						m_bufPendingData[i] = data[nPos + i];
					m_nPendingDataLen = nCount;
					return;
				}
				
				AddData(dstBuf.toString());

				// Bytes actually consumed; leftover trailing bytes decode to nothing on the next
				// pass and become pending.
				int nRead = srcBuf.position() - srcBuf.offset();

				nCount -= nRead;
				nPos += nRead;
			}
		} while (nCount > 0);
	}

	/**
	 * Walks down the last children until it reaches a text node or a node without children, then
	 * appends the hidden break there; this runs only when text was added since the last break and
	 * the element is a block type.
	 */
	void AddHiddenBreak(int nElementType) {
		if (m_bAddBreakAtTheEndOfTheBlock && IsBlockElement(nElementType)) {
			MSVDocumentNode pNode = m_pCurrentNode;
			while (pNode.LastChild() != null && pNode.Type() != ePN_TEXT)
				pNode = pNode.LastChild();
			pNode.AppendChild(MSVDocumentNode.EHiddenBreak);
			m_bAddBreakAtTheEndOfTheBlock = false;
		}
	}

	public BERParser.TTagInfo AppTagInfo(int nTag) {
		// Tags outside the table yield null.
		return nTag >= 0 && nTag < appTagInfo.length ? appTagInfo[nTag] : null;
	}

	public MSVDocumentNode Document() {
		return m_pRootNode;
	}

	public void EndElement(int nTag) 
	{
		if (m_pCurrentNode == null)
			throw new RuntimeException("Unexpected");
		// Any partial character is dropped and the decoder reset, so bytes never combine across an
		// element boundary.
		m_nPendingDataLen = 0;
		m_pConverter.Reset();

		// Steps out of the text node so the type check compares the element itself.
		if (m_pCurrentNode != null && m_pCurrentNode.Type() == ePN_TEXT)
			m_pCurrentNode = m_pCurrentNode.Parent();

		int nElementType = GetElementType(nTag);

		if (m_pCurrentNode == null || nElementType != m_pCurrentNode.Type())
			throw new RuntimeException("Misplaced tag");

		// An explicit line break needs no extra hidden break after it.
		if (m_pCurrentNode.Type() == MSVDocumentNode.ELineBreak)
			m_bAddBreakAtTheEndOfTheBlock = false;
		
		if (m_pCurrentNode.IsWordBreak()) 
		{
			m_pPendingSpaceNode = null;
		}

		// The break goes inside the closing element, before the cursor moves up.
		AddHiddenBreak(nElementType);
		m_pCurrentNode = m_pCurrentNode.Parent();
	}

	int GetElementType(int nTag) 
	{
		// Every tag at or above EUnknown maps to EUnknown.
		return nTag < MSVDocumentNode.EUnknown ? nTag : MSVDocumentNode.EUnknown;
	}

	boolean IsBlockElement(int nElementType) {
		switch (nElementType) 
		{
		case MSVDocumentNode.EBody:
		case MSVDocumentNode.EParagraph:
		case MSVDocumentNode.ETable:
		case MSVDocumentNode.ETableRow:
		case MSVDocumentNode.ETableCell:
		case MSVDocumentNode.EList:
		case MSVDocumentNode.EListItem:
		case MSVDocumentNode.EDiv:
			return true;
		default:
			return false;
		}
	}

	public void SetAttribute(int nAttr, byte[] data, int nPos, int nCount) {
		if (m_pCurrentNode == null || m_pCurrentNode.Type() == ePN_TEXT)
			throw new RuntimeException("Unexpected");

		// Looks up "element.class" first, then ".class"; for example, element name "p" with class
		// "x" tries "p.x" and then ".x".
		if (nAttr == MSVDocumentNode.EAttrClass) 
		{
			MSVCharBuffer dstBuf = MSVCharBuffer.alloc(nCount+10);
			String elementName = m_pCurrentNode.GetElementName();
			if (elementName != null) 
			{
				elementName.getChars(0, elementName.length(), dstBuf.array(), dstBuf.position());
				dstBuf.position(elementName.length());
			}
			// Index of the dot, where the fallback name starts; it is 0 when the element has no
			// name.
			int nPrevPos = dstBuf.position();
			
			dstBuf.array()[dstBuf.position()] = '.';
			dstBuf.position(dstBuf.position()+1);

			MSVByteBuffer srcBuf = new MSVByteBuffer();
			srcBuf.attach(data, nPos, nCount);
			
			// The decoded class name is written right after the dot.
			m_pConverter.ConvertToUnicode(srcBuf, dstBuf);
			
			MSVStyle pStyle = m_pStylesheet.Style(dstBuf.toString());

			// fall back to the style name without the element prefix
			if (pStyle == null)
				pStyle = m_pStylesheet.Style(new String(dstBuf.array(), nPrevPos, dstBuf.position() - nPrevPos));

			if (pStyle != null)
				m_pCurrentNode.SetStyle(pStyle);
		} 
		else if (nCount > 0) 
		{
			MSVByteBuffer srcBuf = new MSVByteBuffer();
			srcBuf.attach(data, nPos, nCount);
			MSVCharBuffer dstBuf = MSVCharBuffer.alloc(nCount);
			m_pConverter.ConvertToUnicode(srcBuf, dstBuf);

			m_pCurrentNode.SetAttribute(nAttr, dstBuf.toString());
		} else {
			// An empty value is stored as an empty string without calling the converter.
			m_pCurrentNode.SetAttribute(nAttr, "");
		}
	}

	public void SetStylesheet(MSVStyleSheet Stylesheet) 
	{
		m_pStylesheet = Stylesheet;
	}

	public void StartElement(int nTag) 
	{
		int nElementType = GetElementType(nTag);

		if (m_pRootNode == null) 
		{
			// The first element becomes the root, with no hidden break and no word-break check.
			m_pRootNode = MSVDocumentNode.Create(nElementType);
			m_pCurrentNode = m_pRootNode;
		} else 
		{
			if (m_pCurrentNode.Type() == ePN_TEXT)
				m_pCurrentNode = m_pCurrentNode.Parent();

			// A hidden break for a new block goes at the end of the content before it.
			AddHiddenBreak(nElementType);
			m_pCurrentNode = m_pCurrentNode.AppendChild(nElementType);
			if (m_pCurrentNode.IsWordBreak())
				m_pPendingSpaceNode = null;
		}

		// The element's name serves as its default style; a later class attribute replaces it.
		String pClassName = MSVDocumentNode.GetElementName(nElementType);
		if (pClassName != null) 
		{
			m_pCurrentNode.SetStyle(m_pStylesheet.Style(pClassName));
		}
	}
}
