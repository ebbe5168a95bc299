/*
 * Walks the content of document nodes from a first node up to an end node as one flat character
 * sequence. It keeps the current node, the offset inside it and the total characters moved since
 * Init, and skips nodes with zero content length.
 */
package com.fenlerel.asnView.tfutils;

import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.asnView.MSVTextFrame;

public class TextIterator
{
	MSVDocumentNode m_pContent, m_pContentEnd;
	int m_nContentOffset;
	int m_nDocumentOffset;	// document position of iterator
	
	public MSVDocumentNode Content()
	{
		return m_pContent;
	}
	public int ContentOffset()
	{
		return m_nContentOffset;
	}
	public int DocumentOffset()
	{
		return m_nDocumentOffset;
	}
  public boolean Init(MSVDocumentNode pFirst, MSVDocumentNode pEnd)
	{
    m_pContentEnd = pEnd;
    m_pContent = pFirst;
    m_nContentOffset = 0;
    m_nDocumentOffset = 0;

    // skip nodes without content
    while (m_pContent != null && m_pContent.ContentLength() == 0)
    {
      m_pContent = MSVTextFrame.NextDocNode(m_pContent, m_pContentEnd);
    }

    return (m_pContent != null);
	}
  /**
   * Returns the characters actually moved, fewer than nChars only when the end is reached. With
   * length 5 at offset 3, moving 4 spends 2 chars to finish the node, then stops at offset 2 in
   * the next one.
   */
  public int MoveForward(int nChars)
	{
		int nMoved = 0;
		while (nMoved < nChars && m_pContent != null)
		{
			if (m_pContent.ContentLength() - m_nContentOffset > nChars - nMoved)
			{
				m_nContentOffset += nChars - nMoved;
				nMoved = nChars;
			}
			else
			{
				nMoved += (m_pContent.ContentLength() - m_nContentOffset);
				m_nContentOffset = 0;

				do
				{
					m_pContent = MSVTextFrame.NextDocNode(m_pContent, m_pContentEnd);
				}
				while (m_pContent != null && m_pContent.ContentLength() == 0);
			}

		}
		
		m_nDocumentOffset += nMoved;
        
		return nMoved;
	}
}
