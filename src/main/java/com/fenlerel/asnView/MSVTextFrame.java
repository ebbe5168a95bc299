/*
 * Lays out a run of document nodes (text, line breaks and objects with child frames) into wrapped
 * lines and answers geometry queries about those lines. Reflow walks the nodes from the frame's
 * own node up to EndDocNode, measures text word by word with the view's font metrics, and records
 * each line as a TLine in m_pLines. CalcWidths makes a similar walk to report the narrowest and
 * widest useful widths. Redraw, GetPointFromOffset, ContentOffsetFromPoint and child-frame
 * placement replay stored lines through TextFrameLayout, which calls back a TextLayout
 * implementation for each laid-out piece; each callback object is handed the layout's iterator
 * through SetIterator before LayoutLines runs. m_pLines is allocated only in Reflow, so the line
 * queries depend on Reflow having run first.
 */
package com.fenlerel.asnView;

import com.fenlerel.IntRef;
import com.fenlerel.asnView.tfutils.TextFrameLayout;
import com.fenlerel.asnView.tfutils.TextIterator;
import com.fenlerel.debug.DebugUtils;

import java.util.Vector;

public class MSVTextFrame extends MSVFrame
{
    public static MSVTextFrame Create(MSVDocumentNode pNode)
    {
        return new MSVTextFrame(pNode);
    }
    
    /**
     * Counts stored lines; m_pLines stays null until the first Reflow, so calling this earlier
     * throws a NullPointerException.
     */
    @Override
    public int LineCount()
    { 
        return m_pLines.size(); 
    }
    @Override
    public int LineLength(int i)
    { 
        // Only the upper bound is asserted; a negative index reaches elementAt unchecked.
        DebugUtils.Assert( i < LineCount() );
        return ((TLine)m_pLines.elementAt(i)).nCharCount; 
    }
    @Override
    public int LineHeight(int i)
    { 
        DebugUtils.Assert( i < LineCount() );
        return ((TLine)m_pLines.elementAt(i)).nHeight; 
    }
    /**
     * Adds to the references the width of the longest unbreakable word (the minimum) and the width
     * of all words on one line (the maximum); the base class contributes first.
     */
    @Override
    public void CalcWidths( MSVDocViewInternal pView, IntRef pMinWidth, IntRef pMaxWidth)
    { 
        CalcEmCoeff(pView);
        
        super.CalcWidths(pView, pMinWidth, pMaxWidth); 
        
        MSVDocumentNode pNode = m_pDocumentNode;
        MSVDocumentNode pEndNode = EndDocNode();
        MSVStyle pStyle = new MSVStyle();
        GetStyle(pNode, pStyle, MSVStyle.EFlgIndent, pView);
        
        // nAcc holds the width of a word whose end has not been seen yet; a word can span several
        // text nodes, so nAcc is carried across nodes until a boundary or a word-break node closes
        // it.
        int nTotal = 0, nLongest = 0, nAcc = 0;
        
        // A positive indent counts toward both widths, since the first word cannot start left of
        // it.
        if ((pStyle.mask & MSVStyle.EFlgIndent) != 0 && pStyle.indent > 0)
        {
            nTotal = nLongest = EmToPix(pStyle.indent);
        }

        while (pNode != null)
        {
            if (pNode.Type() == MSVDocumentNode.EText) // text
            {
                pStyle.Empty();
                GetStyle(pNode, pStyle, MSVStyle.EFlgFont, pView);
                // Widths below are measured in this node's own font.
                pView.UseFont(pStyle.fontTypeface, pStyle.fontSize, pStyle.fontStyle, pStyle.fontVariant);
                
                char[]pText = pNode.Text();
                int nLen = pNode.ContentLength();
                
                int nOffset = 0;
                
                while (nLen != 0)
                {
                    // Example with 10 px characters and "ab cd": NextWord gives 3, so l =
                    // width("ab ") = 30 and both nLongest and nTotal become 30; the next call
                    // returns -1, so "cd" (20) waits in nAcc and is added at the end, giving a
                    // minimum of 30 and a maximum of 50.
                    int nWordPos = NextWord(pText, nOffset);
                    if (nWordPos == -1)
                    {   // no whitespaces found, add everything to an incomplete word
                        nAcc += pView.TextWidth(pText, nOffset, nLen);
                        break;
                    }
                    else
                    {
                        int l = nAcc + pView.TextWidth(pText, nOffset, nWordPos - nOffset);
                        if (nLongest < l)
                            nLongest = l;
                        nTotal += l;
                        nAcc = 0;
                    }
                    // Advances past the word just measured; NextWord scans the whole array from
                    // nOffset, while nLen tracks how much content is left.
                    nLen -= nWordPos - nOffset;
                    nOffset = nWordPos;
                }
            }
            else if (pNode.IsWordBreak())
            {
                // A word-break node ends the pending word even with no whitespace.
                if (nLongest < nAcc)
                    nLongest = nAcc;
                nTotal += nAcc;
                nAcc = 0;
            }
            
            pNode = NextDocNode(pNode, pEndNode);
        }
        
        // Closes the last word, which no boundary ended.
        if (nLongest < nAcc)
            nLongest = nAcc;

        nTotal += nAcc;

        // Adds to whatever the references already hold, so callers can pass running totals.
        pMinWidth.value += nLongest;
        pMaxWidth.value += nTotal;
    }
    /**
     * Rebuilds m_pLines from scratch and sets the client size from it. It returns false as soon as
     * a child frame fails to reflow, leaving the lines partly built.
     */
    @Override
    public boolean Reflow( MSVDocViewInternal pView)
    {
        CalcEmCoeff(pView);
        
        if (m_pLines != null)
            m_pLines.removeAllElements();
        else
            m_pLines = new Vector();
        
        // Summed node by node below, so the content length covers every node in the frame, line
        // breaks and objects included.
        m_nContentLength = 0;
        
        MSVDocumentNode pNode = m_pDocumentNode;
        MSVDocumentNode pEndNode = EndDocNode();
        // current is the line being filled; bkp mirrors current at the last allowed break point
        // (after a complete word or an object), so a wrap can commit bkp and carry the rest over
        // in current.
        TLine current = new TLine();
        TLine bkp = new TLine();
        
        int nIndent = 0;
        
        MSVStyle pStyle = new MSVStyle();
        GetStyle( pNode, pStyle, MSVStyle.EFlgLineSpacing | MSVStyle.EFlgIndent, pView );
        // nIndent narrows the usable width while wrapping and is cleared after the first wrap;
        // nIndent0 keeps the first-line indent for the final width computation.
        int nIndent0 = 0;
        if( ( pStyle.mask & MSVStyle.EFlgIndent ) != 0 )
            nIndent = nIndent0 = EmToPix( pStyle.indent );
        
        int nLineSpacing = 0;
        
        if( ( pStyle.mask & MSVStyle.EFlgLineSpacing ) != 0 )
            nLineSpacing = pStyle.lineSpacing;
        
        int nParentFrameWidth  = clientRectWidth();
        while( pNode != null )
        {
            m_nContentLength += pNode.ContentLength();
            // add character height
            if( pNode.ContentLength() != 0 )
            {
                // Ascent and descent are measured relative to the baseline shifted by nTop.
                // Example: with FontHeight 12, FontDescent 3 and nTop 0, the ascent is 9 and the
                // descent is 3.
                int nTop = TextFrameLayout.CalcVOffset( pNode, pView );
                
                pStyle.Empty();
                GetStyle( pNode, pStyle, MSVStyle.EFlgFont, pView );
                pView.UseFont( pStyle.fontTypeface, pStyle.fontSize, pStyle.fontStyle, pStyle.fontVariant );
                int nBottom = pView.FontDescent();
                // ascent
                int nAscent = pView.FontHeight() - pView.FontDescent() - nTop;
                // descent
                int nDescent = nTop + nBottom;
                
                // Example: a line of height 12 with baseline 9 meets an ascent of 14, so the
                // height becomes 17 and the baseline 14; a descent of 5 then exceeds 17 - 14 = 3,
                // so the height becomes 14 + 5 = 19.
                if( nAscent > 0 && nAscent > current.nBaselineOffset )
                {
                    // a non-first line must be moved down in order for the new character
                    // to fit in
                    current.nHeight += ( nAscent - current.nBaselineOffset );
                    current.nBaselineOffset = nAscent;
                }
                
                if( nDescent > 0 && nDescent > current.nHeight - current.nBaselineOffset )
                {
                    DebugUtils.Assert( current.nHeight >= current.nBaselineOffset );
                    current.nHeight = nDescent + current.nBaselineOffset;
                }
            }
            // Fetched before the node is handled, so the walk continues from the original
            // successor.
            MSVDocumentNode pNextNode = NextDocNode( pNode, pEndNode);
            // add character width
            if( pNode.Type() == MSVDocumentNode.ELineBreak ) // line break
            {
                // The break's own characters belong to the line it ends.
                current.nCharCount += pNode.ContentLength();
                m_pLines.addElement(current);
                current = new TLine();
                current.nCharCount = 0;
                current.nWidth = 0;
                
                // A new line starts with the height and baseline of the font last selected in the
                // view, so an empty line after a break still has height.
                current.nHeight = pView.FontHeight();
                current.nBaselineOffset = pView.FontHeight() - pView.FontDescent();
                // The new line has no break point yet.
                bkp.nCharCount = 0;
                bkp.nWidth = 0;
            }
            else if( FrameByNode( pNode) != null )
            {
                // Only image nodes are expected to own child frames.
                DebugUtils.Assert( pNode.Type() == MSVDocumentNode.EImage  );
                
                MSVFrame pFrame = FrameByNode(pNode);
                if( !pFrame.Reflow( pView ) )
                    return false;
                
                // An object that would overflow moves to a new line unless the line is empty; an
                // empty line takes it even when it is wider than the frame.
                if( current.nCharCount != 0 && current.nWidth + pFrame.getWidth() > nParentFrameWidth - nIndent )
                {
                    // the object does not fit, start a new line
                    bkp.Set(current);
                    // bkp was filled from current by value, so the stored line is not altered when
                    // current is reset and reused.
                    m_pLines.addElement(bkp);
                    bkp = new TLine();
                    current.nCharCount = 0;
                    current.nWidth = 0;
                    current.nHeight = pView.FontHeight();
                    current.nBaselineOffset = pView.FontHeight() - pView.FontDescent();
                }
                // Objects sit on the baseline, so a frame taller than the current ascent pushes
                // the baseline down and grows the line by the difference.
                if( pFrame.getHeight()  > current.nBaselineOffset )
                {
                    current.nHeight += pFrame.getHeight() - current.nBaselineOffset;
                    current.nBaselineOffset = pFrame.getHeight();
                }
                current.nCharCount += pNode.ContentLength();
                current.nWidth += pFrame.getWidth() ;
                // The position after an object is an allowed break point.
                bkp.Set(current);
            }
            else
            {
                if( pNode.Type() == MSVDocumentNode.EText && pNode.Text() != null ) // text is not null
                {
                    char[] pText = pNode.Text();
                    int nContentLength = pText.length;
                    
                    int nOffset = 0;
                    
                    while( true )
                    {
                        
                        int nWordOffs = NextWord( pText, nOffset );
                        // The word runs up to the next word start, or to the end of the node when
                        // there is none.
                        int nWordLen = nContentLength - nOffset;
                        
                        if( nWordOffs != -1 )
                            nWordLen = nWordOffs - nOffset;
                        
                        //FIXME: nIndent here is not correct, because we not always are at the
                        //beginning of the line and then, we have allways to reduce max width by
                        //initial indent
                        int nAdded = AppendToLine(pView, pText, nOffset, nWordLen, current, nParentFrameWidth - nIndent);
                        if( nAdded == nWordLen )
                        {    // whole word fits into the line
                            // Only a word followed by a boundary marks a break point; the node's
                            // last word may continue into the next node, so it leaves bkp alone
                            // and ends the loop.
                            if( nWordOffs != -1 )
                                bkp.Set(current);
                            else
                                nWordOffs = nContentLength;
                        }
                        else
                        {    // word has been truncated - we will have to create a new line
                            // backup can be valid after the first word
                            if( bkp.nCharCount == 0 )
                            {
                                // if we are after line break, backup will be empty
                                // if so, then we have just to set it to current
                                if( current.nCharCount == 0 )
                                {
                                    // if we are at the beginning of line, we have to act as if
                                    // word ended here. there can be word, which is longer, than
                                    // my line, so we have to enable those word to print somehow...
                                    // so we insert just one character from the word to the beginning
                                    // - let us hope, we can print one character
                                    nAdded = AppendToLine(pView, pText, nOffset, 1, current, pView.TextWidth( pText, nOffset, 1 ));
                                }
                                // With no break point on this line, whatever fit so far becomes
                                // the whole line and the word is split there; at a line start the
                                // one forced character guarantees progress.
                                bkp.Set(current);
                            }
                            // Example with a width of 100 and 10 px characters: "hello " (60) is
                            // backed up, then "world" fits only as "worl". bkp (6 chars, 60) is
                            // stored, current keeps 4 chars and 40 px, and the next pass appends
                            // "d" to it.
                            m_pLines.addElement(bkp);
                            current.nCharCount -= bkp.nCharCount;
                            current.nWidth -= bkp.nWidth;
                            bkp = new TLine();
                            // Continues with the first character that did not fit; the characters
                            // already added past bkp stay in current and open the next line.
                            nWordOffs = nOffset + nAdded;
                            // Only the first line is narrowed by the indent.
                            nIndent = 0;
                        }
                        if( nWordOffs >= nContentLength )
                            break;
                        
                        nOffset = nWordOffs;
                    }
                }
                else
                {
                    // Other nodes add characters but no width.
                    current.nCharCount += pNode.ContentLength();
                }
            }
            pNode = pNextNode;
        }
        // add what's stuck
        if( current.nCharCount != 0 || current.nHeight != 0 )
            m_pLines.addElement(current);
        // compute final size
        // count line spacing:
        int nLW = clientRectWidth(), nHH = 0;
        // Applies line spacing to each stored height, sums the heights, and widens the frame to
        // the widest line.
        for( int i = 0; i < m_pLines.size(); i++ )
        {
            TLine pL = (TLine)m_pLines.elementAt( i );
            
            switch( nLineSpacing )
            {
                case MSVStyle.ELineAndAHalf:
                    // Line-and-a-half adds half the height, rounded down, so 15 becomes 22.
                    pL.nHeight += pL.nHeight >> 1;
                    break;
                case MSVStyle.EDoubleSpacing:
                    pL.nHeight <<= 1;
                    break;
            }
            
            nHH += pL.nHeight;
            nLW = nLW > pL.nWidth + nIndent0 ?  nLW : pL.nWidth + nIndent0;
            nIndent0 = 0;
        }
        
        SetClientWidth(nLW);
        SetClientHeight(nHH);
        
        if( FirstChild() != null )
        {
            // place childs on frame
            ObjectLayout pLayout = new ObjectLayout(this);
            // Replaying every line through ObjectLayout moves each child frame onto the baseline
            // of its line.
            TextFrameLayout pTFL = new TextFrameLayout(this, pView, pLayout);
            pLayout.SetIterator(pTFL.Iterator());
            pTFL.LayoutLines(0, m_pLines.size());
        }
        
        return true;
    }
    @Override
    public void FreeMSVFrame()
    {
    }
    @Override
    void Redraw( MSVRect pRect, MSVDocViewInternal pView)
    {
        super.Redraw(pRect, pView);
        if( LineCount() == 0 )
            return;
        // Build selection rect
        IntRef nSelBegin = new IntRef();
        IntRef nSelEnd = new IntRef();
        // Converts the view's document-wide selection into offsets relative to this frame. With no
        // selection both ends equal ContentLength, so the length is zero and TextDrawer paints no
        // highlight.
        Selection(pView, nSelBegin, nSelEnd);
        TextDrawer pTD = new TextDrawer((int)nSelBegin.value, (int)(nSelEnd.value -  nSelBegin.value), pView);
        TextFrameLayout pTFL = new TextFrameLayout(this, pView, pTD);
        pTD.SetIterator(pTFL.Iterator());
        // draw text
        int nTop = clientRectTop();
        int nSkip;
        for( nSkip = 0; nSkip < LineCount(); nSkip++ )
        {
            TLine pLine = (TLine)m_pLines.elementAt(nSkip);
            if( nTop + pLine.nHeight > pRect.tly )
                break;
            nTop += pLine.nHeight;
        }
        int nCount;
        for( nCount = 0; nCount + nSkip < LineCount(); nCount++ )
        {
            TLine pLine = (TLine)m_pLines .elementAt(nSkip + nCount);
            nTop += pLine.nHeight;
            if( nTop >= pRect.bry )
            {
                nCount++;
                break;
            }
        }
        if( nSkip < LineCount() )
            pTFL.LayoutLines(nSkip, nCount);
    }
    @Override
    public MSVPoint GetPointFromOffset( MSVDocViewInternal pView,int nOffset)
    {
        MSVPoint res = new MSVPoint( clientRectLeft() + clientRectWidth(), clientRectTop() + clientRectHeight());
        
        // Offsets at or past the end map to the bottom-right corner of the client area.
        if( nOffset >= ContentLength() )
            return res;
        // PointPeeker keeps the offset as passed in; the loop below decrements its own copy only
        // to pick the line that holds it.
        PointPeeker pPP = new PointPeeker( nOffset, pView);
        TextFrameLayout pTFL = new TextFrameLayout(this, pView, pPP);
        pPP.SetIterator(pTFL.Iterator() );
        for(int i = 0 ; i < LineCount(); i++)
        {
            TLine pLine = (TLine)m_pLines.elementAt(i);
            if( pLine.nCharCount > nOffset )
            {
                pTFL.LayoutLines(i, 1);
                pPP.GetResult(res);
                return res;
            }
            nOffset -= pLine.nCharCount;
        }
        
        return res;
    }
    @Override
    public MSVFrame GetFrameByOffset(int nNodeOffset, IntRef nFrameOffset)
    {
        DebugUtils.Assert( nNodeOffset <= ContentLength() );
        // A text frame resolves offsets itself instead of delegating to children, so the offset
        // passes through unchanged.
        nFrameOffset.value = nNodeOffset;
        return this;
    }
    @Override
    public MSVFrame ContentOffsetFromPoint( MSVDocViewInternal pView, int x, int y, ContentOffsetFromPointResult arg, boolean bStrict)
    {
        // Strict mode rejects points outside the client rect; non-strict mode always returns a
        // position in this frame.
        if( bStrict )
        {
            if( x < clientRectLeft() || x > clientRectLeft() + clientRectWidth() )
                return null;
        
            if( y < clientRectTop() || y > clientRectTop() + clientRectHeight() )
                return null;
        }
        
        // Child frames (objects) get the first chance at the point.
        for( MSVFrame pChild = FirstChild(); pChild != null; pChild = pChild.NextSibling() )
        {
            if( pChild.IsInRect(x, y ) )
            {
                return pChild.ContentOffsetFromPoint(pView, x, y, arg, bStrict);
            }
        }
        if( LineCount() == 0 )
        {
            DebugUtils.Assert( ContentLength() == 0);
            arg.content = Content();
            arg.offset = 0;
            return this;
        }
        
        int nLine;
        if( clientRectTop() + clientRectHeight() >= y )
        {
            int nTop = clientRectTop();
            for(nLine = 0; nLine < LineCount(); nLine++)
            {
                nTop += ((TLine )m_pLines.elementAt(nLine)).nHeight;
                
                if( nTop >= y )
                    break;
            }
        }
        else
            nLine = LineCount() - 1;
        OffsetPeeker pOP = new OffsetPeeker( pView, x, y, bStrict );
        TextFrameLayout pTFL = new TextFrameLayout(this, pView, pOP);
        pOP.SetIterator(pTFL.Iterator());
        // Only the chosen line is replayed, so OffsetPeeker sees only the pieces of that line.
        pTFL.LayoutLines(nLine, 1);
        
        if( pOP.GetResult() )
        {
            arg.content = pOP.Content();
            arg.offset = pOP.ContentOffset();
            return this;
        }
        else if( bStrict )
        {
            return null;
        }
        
        TextIterator pIterator = new TextIterator();
        pIterator.Init( Content(), null);
        
        for( int l = 0; l <= nLine; l++)
        {
            pIterator.MoveForward(LineLength(l) );
        }
        
        arg.content = pIterator.Content();
        arg.offset = pIterator.ContentOffset();
        return this;
    }
    // appends as many characters as fit into the line; returns the number of characters added
    int AppendToLine(MSVDocViewInternal pView, char[] pText, int nOffset, int nMaxChars, TLine pLine,int nMaxWidth)
    {
        // fast path: the whole text fits into the line
        int nWidth = pView.TextWidth(pText, nOffset, nMaxChars);
        // Fast path: the whole run fits, and a run that reaches nMaxWidth exactly still counts as
        // fitting.
        if( pLine.nWidth + nWidth <= nMaxWidth )
        {
            pLine.nWidth += nWidth;
            pLine.nCharCount += nMaxChars;
            return nMaxChars;
        }
        // Slow path adds single characters by their own widths until the next one would overflow;
        // it can return 0 when nothing fits, and pLine grows only by what was added. Example: a
        // line at 60 with a maximum of 100 and five 10 px characters takes four.
        int nIdx = nOffset;
        int nEnd = nOffset  + nMaxChars;
        while( nIdx != nEnd )
        {
            int nCharWidth = pView.CharWidth(pText[nIdx]);
            // As in the fast path, a character that exactly reaches nMaxWidth still fits.
            if( pLine.nWidth + nCharWidth > nMaxWidth )
                break;
            pLine.nWidth += nCharWidth;
            pLine.nCharCount++;
            nIdx++;
        }
        return nIdx - nOffset;
    }
    int NextWord(char[] pText, int nOffset )
    {
        // Returns the index just after the first space at or after nOffset, or, after a ':' or an
        // ideographic comma, the index of the first character that is neither. It returns -1 when
        // neither comes before the end, including text that ends in such a mark. Examples: "ab cd"
        // from 0 gives 3, "a:b" gives 2.
        int bHyphen = 0;
        int nLen = pText.length;
        while( nOffset < nLen )
        {
            switch( pText[nOffset] )
            {
                case ' ':
                    return nOffset + 1;
                case ':':
                case 0x3001: // ideographic comma
                    bHyphen = 1;
                    break;
                default:
                    if( bHyphen != 0 ) // first character after comma
                    {
                        return nOffset;
                    }
            }
            ++nOffset;
        }
        return -1;
    }
    /**
     * Linear scan of the direct children that compares content nodes by identity; returns null
     * when pNode has no frame.
     */
    public MSVFrame FrameByNode( MSVDocumentNode pNode )
    {
        for( MSVFrame pChild = FirstChild(); pChild != null; pChild = pChild.NextSibling() )
        {
            if( pChild.Content() == pNode )
                return pChild;
        }
        
        return null;
    }
    /**
     * Fills pBegin and pEnd with the view's selection converted to offsets within this frame, by
     * summing the content that comes before the frame in document order.
     */
    void Selection( MSVDocViewInternal pView, IntRef pBegin,IntRef pEnd)
    {
        if( pView.hasSelection() )
        {
            pBegin.value = pView.selectionStart();
            pEnd.value = pView.selectionEnd();
            int nOffset = 0;
            MSVFrame pFrame = this;
            // walk up the frame tree, summing the content before this frame
            while( true )
            {
                // The content of every earlier sibling at this level lies before this frame.
                while( pFrame.PrevSibling() != null )
                {
                    pFrame = pFrame.PrevSibling();
                    nOffset += pFrame.ContentLength();
                    // If the preceding content already passes the selection end, the selection
                    // ends before this frame, so an empty selection at the frame's end is
                    // returned.
                    if( nOffset > pEnd.value)
                    {
                        pBegin.value = ContentLength();
                        pEnd.value = ContentLength();
                        return;
                    }
                }
                if( pFrame.Parent() != null )
                {
                    // The parent's nodes that precede this frame's own node in flow order also
                    // come before it.
                    MSVDocumentNode pNode = pFrame.Parent().Content();
                    while( pNode != pFrame.Content() )
                    {
                        nOffset += pNode.ContentLength();
                        pNode = pNode.NextInFlow();
                        if( nOffset > pEnd.value)
                        {
                            pBegin.value = ContentLength();
                            pEnd.value = ContentLength();
                            return;
                        }
                    }
                }
                // At the root, nOffset is the frame's document start. The offsets become
                // frame-relative, with a start before the frame clamped to 0: a frame starting at
                // 40 with selection 30..50 gets 0..10.
                if( ( pFrame = pFrame.Parent()) == null )
                {
                    if( nOffset < pBegin.value)
                        pBegin.value -= nOffset;
                    else
                        pBegin.value = 0;
                    pEnd.value -= nOffset;
                    return;
                }
            }
        }
        pBegin.value = ContentLength();
        pEnd.value = ContentLength();
    }
    void SetLastNode( MSVDocumentNode pNode)
    {
    }
    
    /**
     * Per-line record: nHeight covers the parts above and below the baseline, and nBaselineOffset
     * is measured from the line top.
     */
    public static class TLine
    {
        public int nHeight;        // height of a line
        public int nBaselineOffset; // offset to baseline
        public int nWidth;         // width of a line
        public int nCharCount;     // length of a stored string in characters
        
        /**
         * Copies by value, so a stored bkp is not changed by later edits to current.
         */
        public void Set( TLine pElem)
        {
            nHeight = pElem.nHeight;
            nWidth = pElem.nWidth;
            nCharCount = pElem.nCharCount;
            nBaselineOffset = pElem.nBaselineOffset;
        }
    }
    
    MSVTextFrame(MSVDocumentNode pNode)
    {
        super(pNode);
    }
    // layout lines of the frame
    public Vector m_pLines;
    
    /**
     * Paints each laid-out piece: the text, its decorations, then the selection highlight for the
     * part of the piece that overlaps the selection range.
     */
    static class TextDrawer implements TextFrameLayout.ITextLayout
    {
        /// Index of first character in selection
        int  m_nSelStart;
        /// Length of selection in characters
        int  m_nSelLength;
        MSVDocViewInternal m_pView;
        /// document text iterator
        TextIterator m_pIterator;
        
        
        public TextDrawer(int selStart, int selLen, MSVDocViewInternal pView)
        {
            m_nSelStart = selStart;
            m_nSelLength = selLen;
            m_pView = pView;
        }
        
        
        /**
         * Returns a y offset from the baseline, where negative means above it. Example with
         * FontHeight 12 and FontDescent 3: line-through -3 (a third of the ascent), overline -9
         * (top of the ascent), underline 2.
         */
        int DecorationOffset(int dec)
        {
            int nOffset = 0;
            switch(dec)
            {
                case MSVStyle.ELineThrough: // line-through
                    nOffset = (m_pView.FontDescent() - m_pView.FontHeight()) / 3;
                    break;
                case MSVStyle.EOverline: // overline
                    nOffset = m_pView.FontDescent() - m_pView.FontHeight();
                    break;
                case MSVStyle.EUnderline: // underline
                    nOffset = m_pView.FontDescent()/2 + 1;
                    break;
            }
            return nOffset;
        }
        
        public void SetIterator(TextIterator pIterator)
        {
            m_pIterator = pIterator;
        }
        
        
        // searches parent for a style that has same decoration set
        // then sets color of pen
        boolean SetPenColor(int style)
        {
            // Only a node whose own style sets the decoration bit counts, and the pen takes that
            // node's merged text color. It returns false, and nothing is drawn, when no ancestor
            // sets the bit.
            MSVDocumentNode pNode = m_pIterator.Content();
            while(pNode != null)
            {
                MSVStyle pStyle = pNode.GetStyle();
                if(pStyle != null && (pStyle.mask & MSVStyle.EFlgTextDecoration) != 0)
                {
                    if((pStyle.textDecoration & style) != 0)
                    {
                        MSVStyle pMergedStyle = new MSVStyle();
                        pNode.GetMergedStyle(pMergedStyle, MSVStyle.EFlgTextColor);
                        m_pView.SetPenColor(pMergedStyle.textColor);
                        return true;
                    }
                }
                pNode = pNode.Parent();
            }
            return false;
        }
        
        //takes info about character that were just formated
        @Override
        public void TextLayout( MSVStyle pStyle, MSVRect pRect, int nBaseLine, char[] pContent, int nContentOffset, int nContentLength )
        {
            // Text is drawn on the baseline; y1 is reused below for each decoration line, which
            // spans the piece's full width.
            int x1 = pRect.tlx;
            int y1 = pRect.tly + nBaseLine;
            
            m_pView.SetTextColor(pStyle.textColor);
            m_pView.SetBrushColor(pStyle.backColor);
            
            if( pContent != null )
            {
                m_pView.DrawText(pContent, nContentOffset, nContentLength, x1, y1);
                
                if(SetPenColor(MSVStyle.EUnderline))
                {
                    y1 = pRect.tly + (nBaseLine + DecorationOffset(MSVStyle.EUnderline));
                    m_pView.DrawLine(pRect.tlx, y1, pRect.brx, y1);
                }
                
                if(SetPenColor(MSVStyle.EOverline))
                {
                    y1 = pRect.tly + (nBaseLine + DecorationOffset(MSVStyle.EOverline));
                    m_pView.DrawLine(pRect.tlx, y1, pRect.brx, y1);
                }
                
                if(SetPenColor(MSVStyle.ELineThrough))
                {
                    y1 = pRect.tly + (nBaseLine + DecorationOffset(MSVStyle.ELineThrough));
                    m_pView.DrawLine(pRect.tlx, y1, pRect.brx, y1);
                }
            }
            // draw background
            if( m_nSelLength == 0 )
                return;  // no selection, no background
            // following code computes areas within a log block, that are to be painted with
            // the selection background color
            int nBegin = m_nSelStart;
            // Clips the selection to this piece's document range, DocumentOffset to DocumentOffset
            // + nContentLength.
            int nEnd = m_nSelStart + m_nSelLength;
            if( nEnd > m_pIterator.DocumentOffset() + nContentLength )
                nEnd = m_pIterator.DocumentOffset() + nContentLength;
            if( nBegin < m_pIterator.DocumentOffset() )
                nBegin = m_pIterator.DocumentOffset();
            if( nBegin >= nEnd )
                return;  // nothing to be marked
            if( nBegin < m_pIterator.DocumentOffset() ||
                    nBegin >= m_pIterator.DocumentOffset() + nContentLength )
                return;  // block lies outside the selection
            int nMarkLen = nEnd - nBegin;
            int nRelOffset = nBegin - m_pIterator.DocumentOffset();
            int nX1 = pRect.tlx;
            int nY1 = pRect.tly;
            int nX2 = 0;
            if( pContent != null )
            {
                // The x of the first selected character is the width up to and including it minus
                // its own width; with 10 px characters and nRelOffset 2, that is 30 - 10 = 20.
                nX1 += m_pView.TextWidth(pContent, nContentOffset, nRelOffset + 1) -
                        m_pView.CharWidth(pContent[nContentOffset + nRelOffset]);
                // nX2 is the width of the selected run; it stays 0 for object pieces.
                nX2 = m_pView.TextWidth(pContent, nContentOffset + nRelOffset, nMarkLen);
            }
            // get selection color
            long nOFG = m_pView.GetSelectionTextColor(pStyle.textColor, pStyle.backColor);
            long nOBG = m_pView.GetSelectionBackColor(pStyle.textColor, pStyle.backColor);
            // make the selection
            int nMode = m_pView.GetSelectionDrawMode();
            // Background mode fills the selected span; with frame mode as well the border takes
            // the selection color, otherwise it takes the normal background color.
            if( ( nMode & IMSVGraphicContext.ESelDrawBackground ) != 0 )
            {
                m_pView.SetBrushColor(nOBG);
                if( ( nMode & IMSVGraphicContext.ESelDrawFrame ) != 0 )
                    m_pView.SetPenColor(nOBG);
                else
                    m_pView.SetPenColor(pStyle.backColor);
                m_pView.DrawRect(nX1, nY1, nX1 + nX2 , nY1 + pRect.getHeight());
            }
            else if( ( nMode & IMSVGraphicContext.ESelDrawFrame ) != 0 )
            {
                m_pView.SetPenColor(nOBG);
                {
                    // The outline extends one pixel on each side; left and right edges are drawn
                    // only where the selection starts or ends inside this piece, so a selection
                    // spanning several pieces forms one box.
                    int xTlx = nX1 - 1;
                    int xBrx = nX1 + nX2 + 1;
                    int xTly = nY1;
                    int xBry = nY1 + pRect.getHeight();
                    
                    m_pView.DrawLine(xTlx, xTly, xBrx, xTly);
                    m_pView.DrawLine(xTlx, xBry, xBrx, xBry);
                    
                    if( m_pIterator.DocumentOffset() <= m_nSelStart )
                       m_pView.DrawLine(xTlx, xTly, xTlx, xBry + 1);
                    
                    if( m_pIterator.DocumentOffset() + nContentLength >= m_nSelStart + m_nSelLength )
                       m_pView.DrawLine(xBrx - 1, xTly, xBrx - 1, xBry + 1);
                }
            }
            
            // The selected characters are redrawn over the highlight in the selection text color.
            if( ( nMode & IMSVGraphicContext.ESelDrawText ) != 0 && pContent != null)
            {
                m_pView.SetTextColor(nOFG);
                m_pView.DrawText(pContent, nContentOffset + nRelOffset, nMarkLen, nX1, nY1 + nBaseLine);
            }
        }
        
    }
    /**
     * Finds the character under a point's x within a replayed line; the first piece that contains
     * the point wins, and y is ignored.
     */
    static class OffsetPeeker implements TextFrameLayout.ITextLayout
    {
        /// flag indicating that we found in which character we are
        boolean m_bResult;
        /// pointer to document text iterator
        TextIterator m_pIterator;
        /// resulting content node
        MSVDocumentNode m_pContent;
        /// content offset in the resulting node
        int m_nContentOffset;
        /// view used to compute widths of glyphs
        MSVDocViewInternal m_pView;
        /// coordinates of point in a display list
        int m_pointX;
        boolean m_bStrict;
        public OffsetPeeker(MSVDocViewInternal pView, int x, int y, boolean bStrict ) // Y is not used here
        {
            m_bResult = false;
            
            m_pointX = x;
            m_bStrict = bStrict;
            m_pView = pView;
        }
        
        public MSVDocumentNode Content()
        {
            return m_pContent;
        }
        
        public int ContentOffset()
        {
            return m_nContentOffset;
        }
        
        boolean GetResult()
        {
            return m_bResult;
        }
        
        public void SetIterator(TextIterator pIterator)
        {
            m_pIterator = pIterator;
        }
        
        
        //takes info about character that were just formated
        @Override
        public void TextLayout( MSVStyle pStyle, MSVRect pRect, int nBaseLine, char[] pContent, int nContentOffset, int nContentLength )
        {
            // A result is taken only once; in strict mode a point left of the piece never matches,
            // and object pieces without text are skipped.
            if( m_bResult == true  ||
                    ( m_bStrict && m_pointX < pRect .tlx) || pContent == null )
                return;
            // Shrinks the prefix until the point falls past its right edge. Example with "abc", 10
            // px characters, left 0 and x 15: the prefixes of 30 and 20 contain x, the prefix of
            // 10 does not, so the result is offset 1 ('b'). At x exactly 10 the result is 'a'.
            while(nContentLength > 0) {
                int textWidth;
                textWidth = m_pView.TextWidth(pContent, nContentOffset, nContentLength) + pRect.tlx;
                if( m_pointX > textWidth )
                    return;
                
                --nContentLength;
                m_bResult = true;
                m_nContentOffset = m_pIterator.ContentOffset();
                m_nContentOffset += nContentLength;
                m_pContent = m_pIterator.Content();
            }
            
        }
        
    }
    /**
     * Finds the on-screen position of a content offset within a replayed line.
     */
    static class PointPeeker implements TextFrameLayout.ITextLayout
    {
        /// pointer to document text iterator
        TextIterator m_pIterator;
        /// resulting point coordinates
        int m_pointResultX, m_pointResultY;
        /// document offset whose position is looked up
        int m_nContentOffset;
        /// view used to compute widths of glyphs
        MSVDocViewInternal m_pView;
        boolean m_bResult;
        public PointPeeker( int nNodeOffset, MSVDocViewInternal pView )
        {
            m_pView = pView;
            m_nContentOffset = nNodeOffset;
            m_bResult = false;
        }
        
        public boolean GetResult(MSVPoint point)
        {
            point.x = m_pointResultX;
            point.y = m_pointResultY;
            return m_bResult;
        }
        
        public void SetIterator(TextIterator pIterator)
        {
            m_pIterator = pIterator;
        }
        
        
        //takes info about character that were just formated
        @Override
        public void TextLayout( MSVStyle pStyle, MSVRect pRect, int nBaseLine, char[] pContent, int nContentOffset, int nContentLength )
        {
            if( m_bResult == true  )
                return;
            
            // Skips pieces that end before the target; the first piece whose end reaches it wins.
            if( m_pIterator.DocumentOffset() + nContentLength < m_nContentOffset )
                return;
            m_bResult = true;
            m_pointResultX = pRect.tlx;
            m_pointResultY = pRect.tly;
            // y = top + baseline - (FontHeight - FontDescent), the top of the glyph box above the
            // baseline.
            m_pointResultY += nBaseLine;
            m_pointResultY += m_pView.FontDescent();
            m_pointResultY -= m_pView.FontHeight();
            // Example: a piece at document offset 5 with target 7 gets x = left + width of its
            // first 2 characters.
            if( m_pIterator.DocumentOffset() < m_nContentOffset )
            {
                int nOffset = m_nContentOffset - m_pIterator.DocumentOffset();
                if( pContent != null )
                    m_pointResultX += m_pView.TextWidth(pContent, nContentOffset, nOffset);
            }
        }
        
    }
    /**
     * Moves child frames during Reflow; each piece whose node owns a child frame places that frame
     * on its baseline.
     */
    private static class ObjectLayout implements TextFrameLayout.ITextLayout
    {
        private TextIterator m_pIterator;
        private MSVTextFrame m_pFrame;
        public ObjectLayout( MSVTextFrame pFrame )
        {
            m_pFrame = pFrame;
            m_pIterator = null;
        }
        public void LayoutObject( MSVPoint start, int nBaseLine )
        {
            DebugUtils.Assert( m_pIterator != null);
            
            MSVFrame pChild = m_pFrame.FrameByNode( m_pIterator.Content() );
            if( pChild != null)
            {
                // The frame's bottom sits on the baseline: top 100, baseline 20 and height 16 give
                // y = 104.
                int y = start.y + nBaseLine - pChild.getHeight();
                pChild.SetPosition(start.x, y);
            }
        }
        
        public void SetIterator(TextIterator pIterator)
        {
            m_pIterator = pIterator;
        }
        
        @Override
        public void TextLayout( MSVStyle pStyle, MSVRect pRect, int nBaseLine, char[] pContent, int nContentOffset, int nContentLength )
        {
            LayoutObject( pRect.TopLeft(), nBaseLine );
        }
    
    
    }
    
    
}
