/*
 * Lays out the lines of an MSVTextFrame by handing each node piece to an ITextLayout callback with
 * its style, rectangle and baseline offset. The constructor reads the paragraph's line spacing,
 * alignment and indent and sets a TextIterator at the frame's content start. LayoutLines moves
 * that one iterator past skipped lines, and LayoutLine consumes each requested line's characters
 * node by node. CalcVOffset adds superscript and subscript shifts to the line baseline.
 */
package com.fenlerel.asnView.tfutils;

import com.fenlerel.asnView.MSVDocViewInternal;
import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.asnView.MSVFrame;
import com.fenlerel.asnView.MSVRect;
import com.fenlerel.asnView.MSVStyle;
import com.fenlerel.asnView.MSVTextFrame;
import com.fenlerel.debug.DebugUtils;

public class TextFrameLayout
{
  /**
   * Called once per node piece; for a non-text node with content, pText is null, pos and nCount
   * are 0 and pRect has zero width.
   */
  public static interface ITextLayout
  {
		// baselineOffset is the y offset of the baseline for this text chunk
    void TextLayout(MSVStyle pStyle, MSVRect pRect, int baselineOffset, char[] pText, int pos, int nCount);
  }
  
  MSVTextFrame m_pFrame;
	MSVDocViewInternal m_pView;
	ITextLayout m_pCallback;
	TextIterator m_iterator;
  /**
   * Paragraph style holding only the line spacing, alignment and indent flags that LayoutLine
   * reads.
   */
  MSVStyle m_style;
	
	public TextFrameLayout(MSVTextFrame pFrame, MSVDocViewInternal pView,	ITextLayout pCallback)
	{
		m_pFrame = pFrame;
		m_pView = pView;
		m_pCallback = pCallback;
		m_iterator = new TextIterator();
		
		// Init returns false only when every node up to EndDocNode is empty, which is accepted
		// here only for a frame without content.
		DebugUtils.Assert(m_iterator.Init(m_pFrame.Content(), m_pFrame.EndDocNode()) || pFrame.ContentLength() == 0);
    m_style = new MSVStyle();
		MSVFrame.GetStyle(m_pFrame.Content(), m_style, MSVStyle.EFlgLineSpacing | MSVStyle.EFlgAlignment | MSVStyle.EFlgIndent, m_pView);
	}
	
	/**
	 * Sums the baseline shifts of pNode and each ancestor, with negative meaning up, so nested
	 * subscripts and superscripts add together. Each shift is half of font height minus descent
	 * plus one, in that node's font: height 20 and descent 5 give (20 - 5 + 1) / 2 = 8. The view's
	 * font is left switched to the last shifted node's font.
	 */
	public static int CalcVOffset(MSVDocumentNode pNode, MSVDocViewInternal pView)
	{
		MSVDocumentNode pCurNode = pNode;
		int nMoveDown = 0;
		
		while (pCurNode != null)
		{
			MSVStyle pStyle = pCurNode.GetStyle();
	    if (pStyle != null && (pStyle.mask & MSVStyle.EFlgVerticalAlign) != 0)
      {
        MSVStyle pNodeStyle = new MSVStyle();

        switch (pStyle.verticalAlign)
        {
          case MSVStyle.EPosSuperscript:
            // move base line 1/2 of fontheight up
  	        pNodeStyle.Empty();
  	        pCurNode.GetMergedStyle(pNodeStyle, MSVStyle.EFlgFont);
            pView.UseFont(pNodeStyle.fontTypeface, pNodeStyle.fontSize, pNodeStyle.fontStyle, pNodeStyle.fontVariant);
					  nMoveDown -= (pView.FontHeight() - pView.FontDescent() + 1) / 2;
            break;
            
          case MSVStyle.EPosSubscript:
            // move base line 1/2 of fontheight down
  	        pNodeStyle.Empty();
  	        pCurNode.GetMergedStyle(pNodeStyle, MSVStyle.EFlgFont);
            pView.UseFont(pNodeStyle.fontTypeface, pNodeStyle.fontSize, pNodeStyle.fontStyle, pNodeStyle.fontVariant);
					  nMoveDown += (pView.FontHeight() - pView.FontDescent() + 1) / 2;
          	break;

          case MSVStyle.EPosBaseline:
          	break;
          	
          default:
            DebugUtils.Assert(false);
            break;
        }
      }
			
			pCurNode = pCurNode.Parent();
		}
		
		return nMoveDown;
	}
	
	public TextIterator Iterator()
	{
		return m_iterator;
	}
	
	/**
	 * Expects the iterator at pLine's first character and moves it over pLine.nCharCount
	 * characters, so the next call starts at the following line.
	 */
	void LayoutLine(int nX, int nY, MSVTextFrame.TLine pLine, boolean bFirstLine)
	{
		int lineHeight = pLine.nHeight;
		MSVStyle pParaStyle = m_style;
		int nLineWidth = pLine.nWidth;

        // apply first line indent
		if (bFirstLine && (pParaStyle.mask & MSVStyle.EFlgIndent) != 0)
		{
      nX += m_pFrame.EmToPix(pParaStyle.indent);
      nLineWidth -= m_pFrame.EmToPix(pParaStyle.indent);
		}

		// apply alignment
		if ((pParaStyle.mask & MSVStyle.EFlgAlignment) != 0)
		{
			switch (pParaStyle.alignment)
			{
			default:
   		// left if default, do nothing
				break;
			case MSVStyle.ERightAlignment:
        // Here the line goes flush with the right edge, and below it is centred. With client width
        // 200 and line width 150, the shift is 50 or 25.
        nX += (m_pFrame.clientRectWidth() - nLineWidth);
				break;
			case MSVStyle.ECentered:
        nX += (m_pFrame.clientRectWidth() - nLineWidth) / 2;
				break;
			}
		}

        // calc line height
        if ((pParaStyle.mask & MSVStyle.EFlgLineSpacing) != 0)
        {
	        switch (pParaStyle.lineSpacing)
	        {
	        case MSVStyle.ELineAndAHalf:
	            lineHeight *= 2;
	            lineHeight /= 3;
	        break;
	        case MSVStyle.EDoubleSpacing:
	            lineHeight = lineHeight / 2;
	        break;
	        default:
	            break;
	        }
        }
        else
        {
          // With no line spacing setting, this falls back to the same two-thirds as ELineAndAHalf.
          DebugUtils.Assert(false);
          lineHeight *= 2;
          lineHeight /= 3;
        }

		MSVStyle pStyle = new MSVStyle();
		MSVRect rc = new MSVRect();

		// Each pass takes the rest of the current node, capped at the characters left in the line:
		// a 10-char node entered at offset 4 with 3 line chars left yields a 3-char piece.
		int nLineChars = pLine.nCharCount;
		while (nLineChars > 0)
		{
			MSVDocumentNode pContent = m_iterator.Content();
			int nContentOffset = m_iterator.ContentOffset();
			int nPartLength = pContent.ContentLength() - nContentOffset;
			if (nPartLength > nLineChars)
				nPartLength = nLineChars;
			
			// layout text chunk
			if (pContent.Type() == MSVDocumentNode.EText)
			{
				// vertical offset of the baseline for this node
				int nMoveDown = pLine.nBaselineOffset + CalcVOffset(pContent, m_pView);

				// calc text pStyle
				MSVStyle pMergedStyle = pStyle;
				// pStyle is one object reused for every piece, so the callback gets the same
				// instance refilled each time and must copy it to keep its values.
				pMergedStyle.Empty();
				pContent.GetMergedStyle(pMergedStyle, MSVStyle.EFlgAll);
				pMergedStyle.MergeWith(m_pView.DefaultStyle(), MSVStyle.EFlgAll);

				// Set after CalcVOffset, which switches fonts, so TextWidth measures in this
				// piece's own font.
				m_pView.UseFont(pMergedStyle.fontTypeface, pMergedStyle.fontSize, pMergedStyle.fontStyle, pMergedStyle.fontVariant);
				char pChars[] = pContent.Text();
				
				// position in line
				int nWidth = m_pView.TextWidth(pChars, nContentOffset, nPartLength);
				
				// layout text
				rc.tlx = nX;
				rc.tly = nY;
        rc.brx = rc.tlx + nWidth;
        rc.bry = rc.tly + lineHeight;
				m_pCallback.TextLayout(pMergedStyle, rc, nMoveDown, pChars, nContentOffset, nPartLength);
				
				nX += nWidth;
				pStyle = pMergedStyle;
			}
			// layout non-text node with content, using the width of its frame
			else if (pContent.ContentLength() != 0)
			{
				// calc text pStyle
				MSVStyle pMergedStyle = pStyle;
				pMergedStyle.Empty();
				pContent.GetMergedStyle(pMergedStyle, MSVStyle.EFlgAll);
				pMergedStyle.MergeWith(m_pView.DefaultStyle(), MSVStyle.EFlgAll);

				pStyle = pMergedStyle;
				m_pView.UseFont(pStyle.fontTypeface, pStyle.fontSize, pStyle.fontStyle, pStyle.fontVariant);

        MSVFrame pFrame = m_pFrame.FrameByNode(pContent);
				int nRunWidth = pFrame != null ? pFrame.getWidth() : 0;
				
				rc.tlx = nX;
				rc.tly = nY;
				rc.brx = rc.tlx;
        rc.bry = rc.tly + lineHeight;
				// Only the line baseline is passed; no CalcVOffset shift applies to non-text
				// nodes.
				m_pCallback.TextLayout(pStyle, rc, pLine.nBaselineOffset, null, 0, 0);

				nX += nRunWidth;
			}
			nLineChars -= nPartLength;

			// next node piece
			m_iterator.MoveForward(nPartLength);
		}
	}
		
	/**
	 * Requires startLine + lineCount <= LineCount and an iterator still at the frame start, since
	 * only the constructor sets it there. Earlier lines are skipped by moving the iterator over
	 * their characters while their heights still advance nY.
	 */
	public void LayoutLines(int startLine, int lineCount)
	{
		int nLine = 0;

		DebugUtils.Assert(startLine < m_pFrame.LineCount());
		DebugUtils.Assert(startLine + lineCount <= m_pFrame.LineCount());

    int nX = m_pFrame.clientRectLeft();
    int nY = m_pFrame.clientRectTop();

		while (nLine < startLine + lineCount)
		{
			MSVTextFrame.TLine pLine = (MSVTextFrame.TLine)m_pFrame.m_pLines.elementAt(nLine);			
			if (nLine < startLine)
				m_iterator.MoveForward(pLine.nCharCount);
			else
				LayoutLine(nX, nY, pLine, nLine == 0);
			
			// nY advances by the stored line height, not the spacing-adjusted height given to the
			// callback.
			nY += pLine.nHeight;
			
			nLine++;
		}
	}

}
