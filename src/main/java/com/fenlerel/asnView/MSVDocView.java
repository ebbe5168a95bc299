/*
 * Displays a laid-out document in a scrollable rectangle and keeps a cursor and selection over it,
 * addressed by content offsets that count each node's content length in document flow. SetDocument
 * builds a frame tree from the document node and reflows it to the page width; offset, frame, node
 * and point conversions then go through that frame tree. Cursor, selection and scroll methods
 * update _cursorPos, _anchorPos, the cached m_CursorInfo and the scroll offset
 * m_TopLeftPointOffset, then repaint either the whole view or only the changed selection range,
 * and draw the cursor last. Most public methods bracket their work with
 * m_DocViewInternal.BackupState and RestoreState, restoring only when the backup returned true.
 * Without a frame tree, most queries fall back to 0, -1, false or null.
 */
package com.fenlerel.asnView;

import com.fenlerel.BoolRef;
import com.fenlerel.IntRef;
import com.fenlerel.debug.DebugUtils;

public class MSVDocView
{	
	/**
	 * Cursor geometry for one content offset: the frame holding it, the offset inside that frame,
	 * the top-left point in document coordinates (before scrolling and view placement) and the
	 * height of the font at that spot.
	 */
	public static class TCursorInfo
	{	
		public TCursorInfo(){
			pFrame = null;
			nFrameOffset = 0;
			pointTlX = 0;
			pointTlY = 0;
			height = 0;
		}
		/**
		 * Field-by-field copy; pFrame refers to the same frame as the source, while later changes
		 * to this copy's point and offsets leave the source untouched.
		 */
		public TCursorInfo(TCursorInfo info){
			height = info.height;
			pointTlX = info.pointTlX;
			pointTlY = info.pointTlY; 
			pFrame = info.pFrame; 
			nFrameOffset= info.nFrameOffset;
		}
		int height;
		int pointTlX; 
		int pointTlY; 
		MSVFrame pFrame; 
		int nFrameOffset;
	};
	
	/**
	 * Result of a link or word lookup: a range of content offsets, with href and name taken from
	 * the link node; word lookups leave both null.
	 */
	public static class TLink 
	{
	    public String szName;		       
	    public String szHref;			      
	    public int nContentOffset;				       
	    public int nContentLength;	
	}

	/**
	 * m_nPageWidth keeps its default 0 here, so a document set before a page width is given gets a
	 * fixed 1000 by 1000 frame and no reflow.
	 */
	public
	MSVDocView(IMSVGraphicContext pGC,
            final MSVRect rect,
            IMSVImageLoader pLoader)
	{
		m_pGraphicContext = pGC;
		m_Rect = new MSVRect(rect);		
		m_TopLeftPointOffset = new MSVPoint();
		
		m_DocViewInternal = new MSVDocViewInternal(pGC, this, pLoader);		
		_cursorPos = 0;
		_anchorPos = 0;
		m_CursorInfo = new TCursorInfo();
		m_defaultStyle = MSVStyle.BasicStyle();
	}
	public void setImageLoader(IMSVImageLoader value)
	{
		m_DocViewInternal.setImageLoader(value);
	}
		
	public
	boolean SetDocument(MSVDocumentNode pDocument)
	{
		return SetDocument(pDocument, true);
	}

	/**
	 * ClearContent runs first, so the previous frame tree and, when owned, the previous document
	 * are freed before the new one is taken. A null frame from the factory or a failed reflow also
	 * ends in ClearContent, which then frees pDocument as well when bOwnsDocument is true, and the
	 * call returns false.
	 */
	public
	boolean SetDocument(MSVDocumentNode pDocument,
						boolean bOwnsDocument )
	{		
		ClearContent();
		m_pDocument = pDocument;
		m_bOwnsDocument = bOwnsDocument;
			
		MSVFrameFactory factory = new MSVFrameFactory();
		m_pFrame = factory.BuildFrame(pDocument);
		if(m_pFrame == null){
			ClearContent();
			return false;
		}

		// BackupState's result decides whether RestoreState is due on each exit path below.
		boolean bBackedUp = m_DocViewInternal.BackupState();
        
		// With a known page width the frame is laid out at that width with height 0; without one
		// it only gets a placeholder size of 1000 by 1000.
		if ( m_nPageWidth != 0 ) {
            m_pFrame.SetSize(m_nPageWidth, 0);
	            
            if (!m_pFrame.Reflow(m_DocViewInternal)) {
                if ( bBackedUp ) {
                    m_DocViewInternal.RestoreState();
                }
	                
                ClearContent();
	                
                return false;
            }
		} else {
			m_pFrame.SetSize(1000, 1000);	        
		}
		    
        // A new document starts with the cursor and anchor at offset 0, and the cached cursor
        // geometry is rebuilt for that offset so DrawCursor places it correctly.
        _anchorPos = 0;
        _cursorPos = 0;
        CalcCursorInfo(0, m_CursorInfo);
		    
        if ( bBackedUp ) {
		    m_DocViewInternal.RestoreState();
        }
	        
        return true;
	}

	/**
	 * A changed width is stored even when it is 0 or negative, but only a positive width triggers
	 * Invalidate and so a reflow; an equal width does nothing.
	 */
	public
	void SetPageWidth(int nPageWidth)
	{
		if ( nPageWidth != m_nPageWidth ) {
			m_nPageWidth = nPageWidth;
			
			if ( nPageWidth > 0 ) {
				Invalidate();
			}
		}
	}

	public
	int DocWidthInPixels()
	{
		return (m_pFrame != null) ? m_pFrame.getWidth() : 0;
	}
	
	public
	int DocHeightInPixels()
	{
		return (m_pFrame != null) ? m_pFrame.getHeight() : 0;
	}

	/**
	 * Redraw clears the area before painting, so the cursor is drawn after it to stay visible.
	 */
	public
	void Draw(final MSVRect r )
	{
		Redraw(r);
		DrawCursor();		
	}
	
	public
	void Draw()
	{		
		Draw(m_Rect);
	}

	/**
	 * Scroll offset on the x axis: the document x shown at the view's left edge.
	 */
	public
	int VisibleRectOffsetX()
	{
		return m_TopLeftPointOffset.x;
	}


	public
	int VisibleRectOffsetY()
	{
		return m_TopLeftPointOffset.y;
	}

	/**
	 * Scrolls by y pixels, where a positive y moves toward the top of the document and a negative
	 * y toward the bottom, and returns the delta actually applied after clamping. Example:
	 * document height 1000, view height 300, offset 600 and y -200: 600 + 200 exceeds 700, so y
	 * becomes 300 + 600 - 1000 = -100, the offset ends at 700 and -100 is returned. A document
	 * shorter than the view returns 0 and leaves the offset alone.
	 */
	public
	int ScrollVert( int y )
	{
        if(DocHeightInPixels() < m_Rect.getHeight()){
            y = 0;
        } else {
            if ( y < 0) {
            	if(m_TopLeftPointOffset.y - y > DocHeightInPixels() - m_Rect.getHeight()){
            		y = m_Rect.getHeight() + m_TopLeftPointOffset.y - DocHeightInPixels();
            	}
             } else {
                // Scrolling up is limited to the current offset so the top never goes below 0.
                if ( m_TopLeftPointOffset.y - y < 0) {
                	y =  m_TopLeftPointOffset.y;
                }
            }
	            
            m_TopLeftPointOffset.y -= y;
	        
            // This second cap keeps the top within the scrollable range even when the offset was
            // already past it before this call.
            if (m_TopLeftPointOffset.y > DocHeightInPixels() - m_Rect.getHeight()) {
				m_TopLeftPointOffset.y = DocHeightInPixels() - m_Rect.getHeight();
				
				if (m_TopLeftPointOffset.y < 0) {
					m_TopLeftPointOffset.y = 0;
				}
			}
			
			// Repaint only when the offset moved, so a clamped zero delta costs no drawing.
			if ( y != 0 ) {
	            boolean isBackedUpState = m_DocViewInternal.BackupState();
        
				Redraw(m_Rect);
                DrawCursor();
	            
                if ( isBackedUpState )
		            m_DocViewInternal.RestoreState();
            }
	    }
	    
	    return y;
	}

	/**
	 * Turns an absolute target into a delta: offset 100 and target 400 give ScrollVert(-300),
	 * which moves down by up to 300 pixels.
	 */
	public
	void ScrollVertTo( int y )
	{
		ScrollVert(VisibleRectOffsetY() - y);
	}

	/**
	 * Same clamping as ScrollVert on the x axis: positive x moves toward the left edge, negative
	 * toward the right, and the applied delta is returned; a document narrower than the view
	 * returns 0.
	 */
	public
	int ScrollHor( int x )
	{
	    if ( DocWidthInPixels() < m_Rect.getWidth())
	        x = 0;
	    else
	    {
	        if ( x < 0 )
	        {
	            if ( m_TopLeftPointOffset.x - x > DocWidthInPixels() - m_Rect.getWidth())
	                x = m_Rect.getWidth() + m_TopLeftPointOffset.x - DocWidthInPixels();
	        }
	        else
	        {
	            if ( m_TopLeftPointOffset.x - x < 0 )
	                x = m_TopLeftPointOffset.x;
	        }
	            
	        m_TopLeftPointOffset.x -= x;
	            
	        if ( x != 0 )
	        {
	            boolean isBackedUpState = m_DocViewInternal.BackupState();

	            Redraw(m_Rect);
	            DrawCursor();
	                
	            if ( isBackedUpState )
	                m_DocViewInternal.RestoreState();
	        }
	    }
	        
	    return x;
	}

	public
	void ScrollHorTo( int x )
	{
		ScrollHor(VisibleRectOffsetX() - x);
	}

	/**
	 * Returns the leftmost offset on the line above nOriginalOffset whose character starts at or
	 * right of the cursor's x, or 0 when there is no line above. It first walks back through the
	 * current line until a character's bottom is at or above the cursor top, switches cursorInfo
	 * to that line while keeping the original x, then keeps walking left while characters are not
	 * left of that x. Example: cursor at x 40, line above holds offsets 10 to 19 at x 0, 8, ...,
	 * 72; the walk stops at 15, since character 14 at x 32 lies left of 40.
	 */
	int MoveCursorUp( int nOriginalOffset )
	{
		int offset = nOriginalOffset;
		
		if ( offset != 0 )
		{	
			
			TCursorInfo cursorInfo = new TCursorInfo();
			CalcCursorInfo(offset, cursorInfo );
			
			IntRef refDocNodeOffset = new IntRef();
			MSVFrame pFrame = GetFrameByOffset( offset, refDocNodeOffset );
			
			// At the document end no frame holds the offset itself, so the frame of the previous
			// character is used and the frame offset is moved one past it.
			if ( pFrame == null )
			{
				pFrame = GetFrameByOffset( offset - 1, refDocNodeOffset );
				refDocNodeOffset.value++;
			}
			
			int nFrameOffset = (int)refDocNodeOffset.value;
			boolean bFound = false;
	
			while ( true )
			{
				// Each pass examines the character before nFrameOffset; offset and nFrameOffset
				// are stepped together so document and frame offsets stay in step.
				if ( nFrameOffset != 0 )
				{
					MSVPoint currentCursorPos = pFrame.GetPointFromOffset(m_DocViewInternal, nFrameOffset - 1 );
		
					if ( !bFound || ( currentCursorPos.x >= cursorInfo.pointTlX ) )
					{
						MSVDocumentNode pDocNode = pFrame.GetDocNodeByOffset( nFrameOffset - 1, refDocNodeOffset );
		
						MSVStyle style = new MSVStyle();
						
						// font family and size
						MSVFrame.GetStyle( pDocNode, style, MSVStyle.EFlgFontTypeface | MSVStyle.EFlgFontSize, m_DocViewInternal );
		
						m_DocViewInternal.UseFont( style.fontTypeface, style.fontSize, 
							style.fontStyle, style.fontVariant );
		
						// The character still overlaps the cursor's line vertically, so the walk
						// steps further back.
						if ( currentCursorPos.y + m_DocViewInternal.FontHeight() > cursorInfo.pointTlY )
						{
							offset--;
							nFrameOffset--;
							continue;
						}
						
						// First character of the line above: cursorInfo now describes that line,
						// but its x is restored so later steps compare against the original
						// column.
						if ( !bFound )
						{
							int nX = cursorInfo.pointTlX;
							CalcCursorInfo( offset - 1, cursorInfo );
							cursorInfo.pointTlX = nX;
	
							bFound = true;
							offset--;
							nFrameOffset--;
							continue;
						}
					}
				}
	
				// Frame start reached without finding the line above: move to the upper neighbour
				// frame and start from its last character. A frame with no content leaves bFound
				// false, so the loop moves on to the next upper neighbour.
				if ( !bFound )
				{
					pFrame = pFrame.UpperNeighbour();
					
					if ( pFrame != null )
					{
						offset = pFrame.CalcDocumentOffset();
						nFrameOffset = pFrame.ContentLength();
						
						if ( nFrameOffset != 0 ) {
							bFound = true;
							offset = pFrame.CalcDocumentOffset() + nFrameOffset - 1;
							nFrameOffset--;
				
							int nX = cursorInfo.pointTlX;
							CalcCursorInfo( offset, cursorInfo );
							cursorInfo.pointTlX = nX;
						}
						continue;
					}
				}
				
				// Reached when the column is found, the line above ends, or no upper frame exists;
				// the last case returns 0.
				return !bFound ? 0 : offset;
			}
		}
		else
			return 0;
	}

	
	/**
	 * Moves the cursor nCharCount lines up, one MoveCursorUp(int) step per count. Returns false
	 * without repainting when the cursor is already at 0. Without bExtendSelection the anchor
	 * follows, collapsing the selection.
	 */
	public
	boolean MoveCursorUp(int nCharCount, boolean bExtendSelection)
	{
		int nOldCursor = _cursorPos;
        int nOldAnchor = _anchorPos;
	        
        if ( _cursorPos != 0 )
        {
            boolean bBackedUp = m_DocViewInternal.BackupState();
	                    
            for ( ; nCharCount != 0; nCharCount-- )
            {
                _cursorPos = MoveCursorUp(_cursorPos);
            }
	                
            if ( !bExtendSelection )
                _anchorPos = _cursorPos;
                
            CalcCursorInfo(_cursorPos, m_CursorInfo );

            // A scroll changes every pixel, so the whole view is repainted; otherwise only the old
            // and new selection ranges are.
            if ( ScrollToMakeCursorVisible(m_CursorInfo ))
                Redraw(m_Rect);
            else
                RedrawSelection( nOldCursor, nOldAnchor, _cursorPos, _anchorPos );
	            
            DrawCursor();

            if ( bBackedUp )
                m_DocViewInternal.RestoreState();
	            
            return true;
        }
        else
            return false;
	}
	/**
	 * Adjusts the scroll offset so info's line and x are inside the view and returns true when the
	 * offset changed; it does not repaint, so callers redraw the full view on true. info.pFrame
	 * must be non-null. An axis is first reset to 0 when the document fits in the view on that
	 * axis.
	 */
	public
	boolean ScrollToMakeCursorVisible( final TCursorInfo info )
	{
		boolean bRet = false;
        
        if ( m_TopLeftPointOffset.y != 0 &&
		    DocHeightInPixels() <= m_Rect.getHeight())
	    {
		    m_TopLeftPointOffset.y = 0;	 
            bRet = true;
	    }   
        
        if ( m_TopLeftPointOffset.x != 0 &&
		    DocWidthInPixels() <= m_Rect.getWidth())
	    {
		    m_TopLeftPointOffset.x = 0;	        
            bRet = true;
	    }

		MSVRect clientRect = new MSVRect(VisibleRectOffsetX(), VisibleRectOffsetY(),
			m_Rect.getWidth(), m_Rect.getHeight());
	    
        // Finds the line that holds info.nFrameOffset by summing line lengths; nCurrentTop ends as
        // that line's top and clientRectHeight as its height. When the offset is at or past the
        // last line's end, nCurrentTop ends below the last line; with no lines, the frame top and
        // the cursor height are used.
        int clientRectHeight = info.height;
		int nCurrentTop = info.pFrame.clientRectTop();
		int nDocOffset = 0;
	    
        for ( int i = 0; i < info.pFrame.LineCount(); i++ )
	    {
		    clientRectHeight = info.pFrame.LineHeight(i);
		    nDocOffset += info.pFrame.LineLength(i);
		    
            if ( nDocOffset > info.nFrameOffset )
			    break;
		    else
			    nCurrentTop += clientRectHeight;
	    }
        
        // Horizontal: the offset shifts just enough to bring x to the right or left edge. Example:
        // a visible right edge of 500 and x 530 move the offset right by 30.
        if ( info.pointTlX > clientRect.brx )
	    {
		    m_TopLeftPointOffset.x += ( info.pointTlX - clientRect.brx );	        
            bRet = true;	        
        }
		else if ( info.pointTlX < clientRect.tlx )
		{
			m_TopLeftPointOffset.x += (info.pointTlX - clientRect.tlx );			
            bRet = true;
	    }
        
        // Vertical: a line ending below the view scrolls down by the overflow, capped to the
        // scrollable range; a line starting above the view scrolls up to its top. Example: a
        // bottom edge of 400 and a line from 390 with height 20 scroll down by 10.
        if ( nCurrentTop + clientRectHeight > clientRect.bry )
	    {
		    m_TopLeftPointOffset.y += 
                ( nCurrentTop + clientRectHeight ) - clientRect.bry;
	        
            if (m_TopLeftPointOffset.y > DocHeightInPixels() - m_Rect.getHeight()) {
				m_TopLeftPointOffset.y = DocHeightInPixels() - m_Rect.getHeight();
				
				if (m_TopLeftPointOffset.y < 0) {
					m_TopLeftPointOffset.y = 0;
				}
            }
	        
            bRet = true;
	    }
	    else if ( nCurrentTop < clientRect.tly )
		{
			m_TopLeftPointOffset.y += (nCurrentTop - clientRect.tly );
						
            if (m_TopLeftPointOffset.y > DocHeightInPixels() - m_Rect.getHeight()) {
				m_TopLeftPointOffset.y = DocHeightInPixels() - m_Rect.getHeight();
				
				if (m_TopLeftPointOffset.y < 0) {
					m_TopLeftPointOffset.y = 0;
				}
			}
	        
            bRet = true;
	    }
	    
        return bRet;
	}
	
	/**
	 * Fills cursorInfo for nOffset: frame, frame offset, document point and the height of the font
	 * at that spot. nOffset may equal DocumentLength; then the last character is located and the
	 * cursor is moved past it. Example: length 10 and offset 10 use character 9's point plus its
	 * width. The width is added only when that character is in a text node.
	 */
	void CalcCursorInfo( int nOffset, TCursorInfo cursorInfo)
	{				    	    
        DebugUtils.Assert( nOffset <= DocumentLength() );
        	    
		int nContentOffset = nOffset;
	    
        if ( nOffset == DocumentLength() && DocumentLength() != 0 )
		    nContentOffset--;
	    
        // The same IntRef first returns the offset inside the frame, then is reused for the offset
        // inside the document node, which later indexes the node's text.
        IntRef nFrameOffset_ref = new IntRef();		
		nFrameOffset_ref.value = cursorInfo.nFrameOffset;
		cursorInfo.pFrame = GetFrameByOffset(nContentOffset, nFrameOffset_ref );
		cursorInfo.nFrameOffset = (int)nFrameOffset_ref.value;
	    
        if ( cursorInfo.pFrame != null )
	    {
		    MSVPoint point = cursorInfo.pFrame.GetPointFromOffset(m_DocViewInternal, cursorInfo.nFrameOffset );
		    cursorInfo.pointTlX = point.x;
		    cursorInfo.pointTlY = point.y;

		    MSVDocumentNode pDocNode = cursorInfo.pFrame.GetDocNodeByOffset(
		        cursorInfo.nFrameOffset, nFrameOffset_ref );
	        
            MSVStyle style = new MSVStyle();
        
            // font family and size
            MSVFrame.GetStyle(pDocNode, style, MSVStyle.EFlgFontTypeface | MSVStyle.EFlgFontSize, m_DocViewInternal );

            // Selecting the node's font first makes FontHeight below, and CharWidth at the
            // document end, measure that font.
            m_DocViewInternal.UseFont( style.fontTypeface, style.fontSize, 
                style.fontStyle, style.fontVariant);
	        
            cursorInfo.height = m_DocViewInternal.FontHeight();
	        
			// Incremented back: it equals nOffset again only when it was decremented above, that
			// is at the document end.
			nContentOffset++;

            // at the end of a text node the cursor goes behind the last character
            if ( nContentOffset == nOffset && pDocNode != null &&
                pDocNode.Type() == MSVDocumentNode.EText )
		    {
			    char[] pText = pDocNode.Text();	            
                int nCharOffset = (int)nFrameOffset_ref.value;
	            
                cursorInfo.pointTlX += m_DocViewInternal.CharWidth( pText[ nCharOffset ] );
		    }
	    }
	    else
	    {
		    // No frame holds the offset, as in an empty document: the cursor sits at the root
		    // frame's origin with the default style's height.
		    cursorInfo.pFrame = m_pFrame;
		    cursorInfo.pointTlX = 0;
		    cursorInfo.pointTlY = 0;

            m_DocViewInternal.UseFont( m_defaultStyle.fontTypeface, m_defaultStyle.fontSize, 
                				m_defaultStyle.fontStyle, m_defaultStyle.fontVariant);

            cursorInfo.height = m_DocViewInternal.FontHeight();
	    }
	}

	/**
	 * Converts a content offset to view coordinates: the frame point is moved by the view's
	 * top-left and back by the scroll offset. Example: point (50, 700), view at (10, 20) and
	 * scroll (0, 600) give (60, 120). Requires a laid-out document.
	 */
	public
	MSVPoint DocOffsetToPoint( int nOffset )
	{
		DebugUtils.Assert( m_pFrame != null );
		
		MSVPoint point = m_pFrame.GetPointFromOffset( m_DocViewInternal, nOffset );
		
		point.x += m_Rect.tlx - VisibleRectOffsetX();
		point.y += m_Rect.tly - VisibleRectOffsetY();
		
		return point;
	}

	public
	int DocumentLength()
	{
		return (m_pFrame != null) ? m_pFrame.ContentLength() : 0;
	}
	
	void DrawCursor()
	{		
		// Uses the same document-to-view transform as DocOffsetToPoint, applied to the cached
		// geometry of _cursorPos.
		m_pGraphicContext.DrawCursor(m_CursorInfo.pointTlX + m_Rect.tlx - VisibleRectOffsetX(), 
			m_CursorInfo.pointTlY + m_Rect.tly - VisibleRectOffsetY(), m_CursorInfo.height );
	}

	public
	TLink GetLinkByPoint( int nX, int nY )
	{
		// Only an exact hit counts; a -1 from PointToDocOffset yields null.
		int nOffset = PointToDocOffset( nX, nY, true );
        
        return (nOffset == -1) ? null : GetLinkByDocOffset( nOffset );
	}
	
	/**
	 * Returns the content range of the nearest link node (EAnchor) that is the node at the offset
	 * or one of its ancestors. The start is found by walking back in flow from the hit node to the
	 * link node. The end is found by walking back from the link's deepest last descendant to the
	 * hit node. Example: the link's text nodes have lengths 4, 5 and 3, and offset 11 falls 2 into
	 * the 5-node (which starts at 9). The result has offset 9 - 4 = 5 and length 5 + 4 + 3 = 12.
	 */
	public
	TLink GetLinkByDocOffset( int nContentOffset )
	{
		IntRef nNodeOffset_ref = new IntRef(); 
		MSVDocumentNode pDocNode = GetDocNodeByOffset( nContentOffset, nNodeOffset_ref );
		
		if ( pDocNode != null ) 
		{
            MSVDocumentNode pCurrent = pDocNode;

            // Climbs from the hit node through its parents; the first EAnchor found is used, so
            // for nested anchors the innermost wins. Reaching the root without an anchor gives
            // null.
            do
            {				
				// link node
				if ( pCurrent.Type() == MSVDocumentNode.EAnchor )
				{
					TLink pLink = new TLink();
					pLink.nContentOffset = nContentOffset;
					// Start of the hit node itself; the loop below subtracts the nodes that lie
					// between the anchor and the hit node.
					pLink.nContentOffset -= nNodeOffset_ref.value;
					pLink.nContentLength = pDocNode.ContentLength();

					MSVDocumentNode pCurrent2 = pDocNode.PrevInFlow();
					
					while ( pCurrent2 != pCurrent )
					{
						pLink.nContentOffset -= pCurrent2.ContentLength();
						pLink.nContentLength += pCurrent2.ContentLength();
						pCurrent2 = pCurrent2.PrevInFlow();
					}
					
					pCurrent2 = pCurrent;

					// Descends to the anchor's deepest last descendant, the end of the link in
					// flow, so lengths can be summed back to the hit node.
					while ( pCurrent2.LastChild() != null )
					{
						pCurrent2 = pCurrent2.LastChild();
					}
					
					while ( pCurrent2 != pDocNode )
					{
						pLink.nContentLength += pCurrent2.ContentLength();
						pCurrent2 = pCurrent2.PrevInFlow();						
					}

					pLink.szHref = pCurrent.Attribute( MSVDocumentNode.EAttrHref );					
					pLink.szName = pCurrent.Attribute( MSVDocumentNode.EAttrName );

					return pLink;
				}

				pCurrent = pCurrent.Parent();
			}
			while ( pCurrent != null );
		}

		return null;
	}


	/**
	 * Finds the word around nPos: the run of non-delimiter characters containing it. A delimiter
	 * at nPos gives length 0 with offset nPos. Example: "ab cd" and nPos 4 scan left to the space
	 * at 2, giving offset 3, and right to the end, giving length 2. nPos must be within the array.
	 */
	public static
	void GetWordByPos( int nPos, char[] pCharacterData, IntRef pnWordOffset, IntRef pnWordLength )
	{
		DebugUtils.Assert( nPos < pCharacterData.length );	

        pnWordLength.value = 0;
        pnWordOffset.value = nPos;

		if ( IsWordDelimter( pCharacterData[ nPos ] ) )
			return;

		int nCurOffset = nPos;

		// The bounds test comes first, so a word at the array start stops at -1 without reading
		// that index.
		while ( nCurOffset >= 0 && !IsWordDelimter( pCharacterData[ nCurOffset ] ) )
			nCurOffset--;

		nCurOffset++;
		int nWordOffset = nCurOffset;

		while ( nCurOffset < pCharacterData.length && !IsWordDelimter( pCharacterData[ nCurOffset ] ) )
			nCurOffset++;

        pnWordOffset.value = nWordOffset;
        pnWordLength.value = nCurOffset - nWordOffset;
	}
	
	/**
	 * Returns the word at a content offset, extended across neighbouring text nodes in flow, or
	 * null when the offset is not in a text node or sits on a delimiter. nWordLength holds the
	 * word's end offset, not its length, until the subtraction at the end.
	 */
	public
	TLink GetWordByDocOffset( int nContentOffset )
	{
		IntRef  nNodeOffset_ref = new IntRef(); 
		MSVDocumentNode pDocNode = GetDocNodeByOffset( nContentOffset, nNodeOffset_ref );
		
		if ( pDocNode == null ) {
			return null;
		}
		
		// only text nodes contain words
		if ( pDocNode.Type() != MSVDocumentNode.EText ) {
			return null;
		}
		
        IntRef nWordOffset_ref = new IntRef(); 
        IntRef nWordLength_ref = new IntRef(); 
        GetWordByPos( (int)nNodeOffset_ref.value, pDocNode.Text(), nWordOffset_ref, nWordLength_ref);

		if ( nWordLength_ref.value == 0 ) {
			return null;
		}
		
        // Document start of the word: the offset minus the distance from the word start to the hit
        // position inside the node.
        int nWordOffset = (int)(nContentOffset - ( nNodeOffset_ref.value - nWordOffset_ref.value ));
        int nWordLength = (int)(nWordOffset + nWordLength_ref.value);
            
        // A word starting at the node start may continue from earlier nodes: each earlier text
        // node adds the trailing word of its text, and the scan stops at a node whose trailing
        // word does not fill it or at a non-text word break. Empty text nodes and other non-text
        // nodes are passed over. Example: nodes "foo" and "bar" with the hit in "bar" at offset 4
        // give a word from 0 to 6.
        if ( nWordOffset_ref.value == 0 )
		{
			MSVDocumentNode pDocNode2 = pDocNode.PrevInFlow();

			while ( pDocNode2 != null )
			{
				if ( pDocNode2.Type() == MSVDocumentNode.EText )
				{
					if ( pDocNode2.ContentLength() == 0 ) {
						pDocNode2 = pDocNode2.PrevInFlow();
						continue;
					}

					IntRef nWordOffset2_ref = new IntRef(); 
					IntRef nWordLength2_ref = new IntRef(); 
					GetWordByPos( pDocNode2.ContentLength() - 1, pDocNode2.Text(), nWordOffset2_ref, nWordLength2_ref);

        			nWordOffset = (int)(nWordOffset - nWordLength2_ref.value);
					if ( nWordLength2_ref.value < pDocNode2.ContentLength() ) {
						break;
					}

					pDocNode2 = pDocNode2.PrevInFlow();
				}
				else
				{
					if ( pDocNode2.IsWordBreak() ) {
						break;
					}

					pDocNode2 = pDocNode2.PrevInFlow();
				}
			}
			
		}

		// Forward extension happens only when the word reaches the node's end.
		if ( pDocNode.ContentLength() == nWordOffset_ref.value + nWordLength_ref.value )
		{
			// Each following text node adds its leading word; the same stop rules as the backward
			// scan apply.
			MSVDocumentNode pDocNode2 = pDocNode.NextInFlow();

			while ( pDocNode2 != null )
			{
				if ( pDocNode2.Type() == MSVDocumentNode.EText )
				{
					if ( pDocNode2.ContentLength() == 0 ) {
						pDocNode2 = pDocNode2.NextInFlow();
						continue;
					}
					
					IntRef nWordOffset2_ref = new IntRef(); 
            		IntRef nWordLength2_ref = new IntRef(); 
					GetWordByPos( 0, pDocNode2.Text(), nWordOffset2_ref, nWordLength2_ref );
					
        			nWordLength = (int)(nWordLength + nWordLength2_ref.value);
					if ( nWordLength2_ref.value < pDocNode2.ContentLength() ) {
						break;
					}

					pDocNode2 = pDocNode2.NextInFlow();
				}
				else
				{
					if ( pDocNode2.IsWordBreak() ) {
						break;
					}

					pDocNode2 = pDocNode2.NextInFlow();
				}
			}
		}

		// An empty range yields null rather than a zero-length TLink.
		if ( nWordOffset == nWordLength ) {
			return null;
		}

		TLink pLink = new TLink();

		pLink.nContentOffset = nWordOffset;
		pLink.nContentLength = nWordLength - nWordOffset;			
		pLink.szHref = null;
		pLink.szName = null;
		
		return pLink;
	}    

	/**
	 * Releases the document, only when owned, and the frame tree. Unlike ClearContent it leaves
	 * the scroll offset and selection untouched.
	 */
	public
	void Free()
	{
		if ( m_pDocument != null && m_bOwnsDocument ) {
			m_pDocument.FreeMSVDocumentNode();
	    }
		m_pDocument = null;
	    
		if ( m_pFrame != null ) {
			m_pFrame.FreeMSVFrame();
	    }
		m_pFrame = null;
	}
	
	/**
	 * Null until a document has been laid out; otherwise the root frame resolves the offset and
	 * sets the frame-relative offset.
	 */
	MSVFrame GetFrameByOffset( int nOffset, IntRef nContentOffsetRef)
	{
		if ( m_pFrame == null ) {
			return null;
	    }
								
		return m_pFrame.GetFrameByOffset( nOffset, nContentOffsetRef);
	}
	
	/**
	 * Maps a content offset to the document node holding it and the offset inside that node, or
	 * null past the end. With a frame tree, the leaf frame is found first and the walk starts at
	 * its first node, bounded by the root frame's end node; zero-length nodes are passed over
	 * since no offset is below their length. Example: frame nodes of lengths 0, 5 and 3 with frame
	 * offset 6 give the third node at offset 1.
	 */
	public
	MSVDocumentNode GetDocNodeByOffset(int nOffset, IntRef nContentOffsetRef)
	{
		MSVDocumentNode pCurrent = m_pDocument;
		MSVDocumentNode pEnd = ( m_pFrame != null ) ? 
		    m_pFrame.EndDocNode() :
			null;

		if ( m_pFrame != null )
		{
		    IntRef refMotherOffset = new IntRef(nOffset);
			MSVFrame pFrame = GetFrameByOffset( nOffset, refMotherOffset);		
			
            nOffset = (int)refMotherOffset.value;
		    
            if ( pFrame == null )
		        return null;
	        
            pCurrent = pFrame.Content();
		}
		
		while ( true )
		{
		    if ( pCurrent == null )
		    {
			    pCurrent = null;
			    break;
		    }
	        
            if ( nOffset < pCurrent.ContentLength() )
		    {
			    nContentOffsetRef.value = nOffset;			    
                break;
		    }

		    nOffset -= pCurrent.ContentLength();
			
			pCurrent = MSVFrame.NextDocNode( pCurrent, pEnd );
		}

		return pCurrent;
	    
	}

	public
	MSVStyle GetDefaultStyle()
	{
		return m_defaultStyle;
	}

	public
	int getTopLeftY()
	{
		return m_Rect.tly;
	}
	public
	int getTopLeftX()
	{
		return m_Rect.tlx;
	}
	public
	void SetPosition(int x, int y)
	{
		m_Rect.SetPosition(x, y);
	}
	public
	int getHeight()
	{
		return m_Rect.getHeight();
	}
	public
	int getWidth()
	{
		return m_Rect.getWidth();
	}
	/**
	 * Resizes the view. A reflow happens only when updatePageWidth is set and the new width is
	 * non-zero and differs from the old view width, which is why the test runs before
	 * m_Rect.SetSize. Otherwise the view only scrolls to keep the cursor visible, without
	 * repainting. m_nPageWidth takes the new width whenever updatePageWidth is set, even 0.
	 */
	public
	void SetSize(int nWidth, int nHeight, boolean updatePageWidth)
	{
		boolean bReflowReqired;

		if (updatePageWidth) {
				bReflowReqired = nWidth != m_Rect.getWidth() &&
		                     nWidth != 0;
				m_nPageWidth = nWidth;
		} else {
			bReflowReqired = false;
		}

		m_Rect.SetSize(nWidth, nHeight);

		if ( bReflowReqired ) {
			Invalidate();
		} else if ( m_pFrame != null ) {
			boolean bIsBackedUpState = m_DocViewInternal.BackupState();
			
			ScrollToMakeCursorVisible(m_CursorInfo);
			
			if (bIsBackedUpState ) {
				m_DocViewInternal.RestoreState();
			}
		}
	}
	
	/**
	 * Lays the frame tree out again at m_nPageWidth, then rebuilds the cursor geometry, scrolls to
	 * keep the cursor visible and caps the vertical offset for a document that may have become
	 * shorter. A failed reflow clears all content, the document too when owned, and returns false;
	 * with no frame it returns true and does nothing. It does not repaint.
	 */
	public
	boolean Invalidate()
	{
		if ( m_pFrame != null )
		{
			boolean bBackedUp = m_DocViewInternal.BackupState();
		    	        
			m_pFrame.SetSize(m_nPageWidth, 0);
			if ( !m_pFrame.Reflow(m_DocViewInternal) ) {
				ClearContent();
					
				if ( bBackedUp )
					m_DocViewInternal.RestoreState();
						
				return false;
		    }
			// The old m_CursorInfo holds points from the previous layout, so it is rebuilt before
			// ScrollToMakeCursorVisible uses it.
			CalcCursorInfo(_cursorPos, m_CursorInfo);
		    ScrollToMakeCursorVisible(m_CursorInfo);
			
            if ( m_TopLeftPointOffset.y > DocHeightInPixels() - m_Rect.getHeight() )
            {
				m_TopLeftPointOffset.y = DocHeightInPixels() - m_Rect.getHeight();

                if ( m_TopLeftPointOffset.y < 0 )
                {
					m_TopLeftPointOffset.y = 0;
                }
			}
			
			if ( bBackedUp ) {
				m_DocViewInternal.RestoreState();
			}
		}

		return true;
	}

	/**
	 * Classifies a range against the visible area in document coordinates, shrunk by 4 pixels on
	 * each side. The range is on screen when the top or bottom of its first or last character's
	 * cursor lies inside; otherwise the last character decides: above when its bottom is at or
	 * above the top edge, below when its top is at or below the bottom edge, else ELRScreen for a
	 * range vertically in view but off to the side. A zero size gives ENoSelection.
	 */
	public
	int IsPartliVisible( int nContentOffset, int nBlockSize )
	{
		if ( nBlockSize == 0 )
			return ENoSelection;

		MSVRect r = new MSVRect(VisibleRectOffsetX(), VisibleRectOffsetY(), m_Rect.getWidth(),
			m_Rect.getHeight() );

		r.tlx += 4;			    
		r.tly += 4;			    
		r.brx -= 4;			    
		r.bry -= 4;			    

		TCursorInfo pointInfo = new TCursorInfo();
		CalcCursorInfo( nContentOffset, pointInfo );			    

		if ( r.IsInRect( pointInfo.pointTlX, pointInfo.pointTlY ) || 
			 r.IsInRect( pointInfo.pointTlX, pointInfo.pointTlY + pointInfo.height ))
			return EOnScreen;

		CalcCursorInfo( nContentOffset + nBlockSize - 1, pointInfo );			    

		if ( r.IsInRect( pointInfo.pointTlX, pointInfo.pointTlY ) || 
			 r.IsInRect( pointInfo.pointTlX, pointInfo.pointTlY + pointInfo.height ))
			return EOnScreen;
		else
		{	
			if ( pointInfo.pointTlY + pointInfo.height <= r.tly )
				return EAboveScreen;
			else if ( pointInfo.pointTlY >= r.bry )
				return EBelowScreen;
			else
				return ELRScreen;
		}
	}
	
	/**
	 * y is used as a content offset: the view scrolls so the point of that offset is at the top,
	 * capped to the scrollable range, and 0 resets both axes. The x offset returns to 0 only when
	 * the frame is exactly as wide as the view. With a document, it always repaints.
	 */
	public
	void MoveTo( int y )
	{
		if ( m_pFrame != null )
		{
			boolean bBackedUp = m_DocViewInternal.BackupState();
			
			if ( y != 0 )
			{
				MSVPoint point = m_pFrame.GetPointFromOffset( m_DocViewInternal, y );
				
				m_TopLeftPointOffset.y = point.y;

                if ( m_TopLeftPointOffset.y > DocHeightInPixels() - m_Rect.getHeight() )
                {
					m_TopLeftPointOffset.y = DocHeightInPixels() - m_Rect.getHeight();

                    if ( m_TopLeftPointOffset.y < 0 )
                    {
					    m_TopLeftPointOffset.y = 0;
                    }
			    }
				
				if ( m_pFrame.getWidth() == m_Rect.getWidth() ) {
					m_TopLeftPointOffset.x = 0;
				}
			}
			else
			{	
				m_TopLeftPointOffset.x = 0;				
				m_TopLeftPointOffset.y = 0;
			}

			Redraw(m_Rect);
				
			DrawCursor();

			if ( bBackedUp )
					m_DocViewInternal.RestoreState();
		}
	}
	
	/**
	 * Like MoveTo(y), but a point outside the horizontal range moves the left edge to it, capped
	 * at frame width minus view width, and the cursor and anchor are set. Only a non-empty
	 * selection triggers ScrollToMakeCursorVisible, so a collapsed cursor leaves the requested top
	 * in place.
	 */
	public
	void MoveTo( int y, int nCurPos, int nSelStart )
	{
		if ( m_pFrame != null )
		{
			boolean bBackedUp = m_DocViewInternal.BackupState();
			
			if ( y != 0 )
			{
				MSVPoint point = m_pFrame.GetPointFromOffset( m_DocViewInternal, y );
				
				m_TopLeftPointOffset.y = point.y;

				if( m_TopLeftPointOffset.x > point.x || 
					point.x >  m_TopLeftPointOffset.x + m_Rect.getWidth())
				{	
					m_TopLeftPointOffset.x = point.x;
				
					if( m_TopLeftPointOffset.x > m_pFrame.getWidth() - m_Rect.getWidth() )
						m_TopLeftPointOffset.x = m_pFrame.getWidth() - m_Rect.getWidth();
				}

				if ( m_pFrame.getWidth() == m_Rect.getWidth() ) {
					m_TopLeftPointOffset.x = 0;
				}
			}
			else
			{	
				m_TopLeftPointOffset.x = 0;				
				m_TopLeftPointOffset.y = 0;
			}

			DebugUtils.Assert( nCurPos <= DocumentLength() );
			DebugUtils.Assert( nSelStart <= DocumentLength() );
			
			_anchorPos = nSelStart;
			_cursorPos = nCurPos;
			
			CalcCursorInfo( nCurPos, m_CursorInfo );			    
			if ( nSelStart != nCurPos )
			{
				ScrollToMakeCursorVisible( m_CursorInfo );
			}

			Redraw(m_Rect);			
                
			DrawCursor();

			if ( bBackedUp )
					m_DocViewInternal.RestoreState();
		}
	}
	
	/**
	 * Sets cursor and anchor. With bScroll_ the view scrolls to the cursor and repaints fully when
	 * that moved it; otherwise only the old and new selections are repainted.
	 */
	public
	void SetSelection( int nCurPos_, int nSelStart_, boolean bScroll_ )
	{
		boolean bBackedUp = m_DocViewInternal.BackupState();
		
		DebugUtils.Assert( nCurPos_ <= DocumentLength() );
		DebugUtils.Assert( nSelStart_ <= DocumentLength() );

		int nOldCursor = _cursorPos;
		int nOldAnchor = _anchorPos;

		_anchorPos = nSelStart_;
		_cursorPos = nCurPos_;
			
		CalcCursorInfo( nCurPos_, m_CursorInfo );

        if ( bScroll_ )
        {
            // The null check guards ScrollToMakeCursorVisible, which reads pFrame's lines.
            if ( m_CursorInfo.pFrame != null 
                && ScrollToMakeCursorVisible(m_CursorInfo ))
                Redraw(m_Rect);
            else
                RedrawSelection( nOldCursor, nOldAnchor, nCurPos_, nSelStart_ );
        }
		else
            RedrawSelection( nOldCursor, nOldAnchor, nCurPos_, nSelStart_ );
			
		DrawCursor();

		if ( bBackedUp )
			m_DocViewInternal.RestoreState();
	}

	public
	int cursorPos()
	{
		return _cursorPos;		
	}

	/**
	 * The anchor may sit on either side of the cursor, so start and length are order-independent.
	 * Example: cursor 3 and anchor 9 give start 3 and length 6.
	 */
	public
	int selectionStart()
	{
		return (_cursorPos < _anchorPos) ? _cursorPos : _anchorPos;		
	}

	public
	int selectionLength()
	{
		return (_cursorPos > _anchorPos) ? _cursorPos - _anchorPos : _anchorPos - _cursorPos;		
	}
	/**
	 * Collects up to nLength content units from nStart. Returns "" when nStart is not in the
	 * document. A non-text node with content is one unit, giving ' ' for an image and '\n'
	 * otherwise. nOffset applies to the first node only.
	 */
	public
	String ExtractText( int nStart, int nLength,  boolean bSkipSymbolFonts)
	{
        IntRef nOffset_ref = new IntRef(); 
		MSVDocumentNode pNode = GetDocNodeByOffset( nStart, nOffset_ref);

		if ( pNode == null ) {
			return "";
		}
		
		StringBuffer pDst = new StringBuffer();
		int nLen = 0;
		int nOffset = (int)nOffset_ref.value;
		
		MSVStyle style = new MSVStyle();
		
		while ( pNode != null && nLength > 0 )
		{
			// text node
			if ( pNode.Type() == MSVDocumentNode.EText )
			{
				if ( bSkipSymbolFonts )
				{					
					// font family only
					MSVFrame.GetStyle( pNode, style, MSVStyle.EFlgFontTypeface, m_DocViewInternal );

					int fontFamily = style.fontTypeface; 
					
					// text in the symbol fonts is skipped, in the transcription font it becomes '?'
					if ( fontFamily == MSVStyle.ETfSymbol ||
						 fontFamily == MSVStyle.ETfSymbol2 )
					{
						// Text in a symbol font produces nothing but still uses up its length from
						// the budget; a budget shorter than the node ends the extraction.
						if ( nLength < pNode.ContentLength() ) {
							nLength = 0;
						}
						else
						{
						 	nLength -= pNode.ContentLength();
						}
					}			    
					else if ( fontFamily == MSVStyle.ETfTrancription )
					{
						// Counts from the node start, not from nOffset, one '?' per content unit.
						for ( int i = 0; nLength > 0 && i < pNode.ContentLength(); i++ )
						{
							pDst.append( '?');
							
							nLength--;
							nLen++;
						}
					}
					else
					{
						String pText = pNode.ExtractText( nOffset, nLength );
						
						pDst.append(pText);
												 
						nLen += pText.length();
						nLength -= pText.length();
					}
				}
				else
				{
					String pText = pNode.ExtractText( nOffset, nLength );
					
					pDst.append(pText);
											 
					nLen += pText.length();
					nLength -= pText.length();
				}

				// Only the first node starts at nOffset; each later node is read from its start.
				nOffset = 0;
			}
			else
			{
				// Zero-length non-text nodes add nothing and use up no budget.
				if ( pNode.ContentLength() > 0 )
				{
					DebugUtils.Assert( pNode.ContentLength() > 0 );

					DebugUtils.Assert( pNode.Type() == MSVDocumentNode.ELineBreak ||
						pNode.Type() == MSVDocumentNode.EHiddenBreak ||
						pNode.Type() == MSVDocumentNode.EImage );

					// an image becomes a space, the others a line break
					if ( pNode.Type() == MSVDocumentNode.EImage )
					{
						pDst.append(' ');						
					}
					else
					{
						pDst.append('\n');
					}

					nLen++;
					nLength--;
					
					nOffset = 0;
				}
			}

			pNode = MSVFrame.NextDocNode( pNode, null );
		}			    

		return pDst.toString();
	}

	/**
	 * Converts a view point to a content offset: the scroll offset is added and the view's
	 * top-left subtracted to get document coordinates, then the result is the hit frame's start
	 * plus the lengths of its nodes before the hit node plus the offset inside it. Example: view
	 * at (10, 20), scroll (0, 600) and point (60, 120) map to (50, 700). Returns 0 with no
	 * document and -1 when no frame is hit.
	 */
	public
	int  PointToDocOffset( int nX, int nY, boolean bExactMatch )
	{
		if ( m_pFrame == null ) {
			return 0;
		}
		
		boolean bBackedUp = m_DocViewInternal.BackupState();
		
		nX += VisibleRectOffsetX();
		nY += VisibleRectOffsetY();

		nX -= m_Rect.tlx;
		nY -= m_Rect.tly;

		DebugUtils.Assert( m_pFrame != null );
		
		MSVFrame.ContentOffsetFromPointResult result = new MSVFrame.ContentOffsetFromPointResult();
		MSVFrame pFrame = m_pFrame.ContentOffsetFromPoint( m_DocViewInternal, nX, nY, result, bExactMatch );

		if ( pFrame == null ) { //empty document
			if ( bBackedUp ) {
				m_DocViewInternal.RestoreState();
			}
			return -1;
		}

		int nDocOffset = pFrame.CalcDocumentOffset();

		MSVDocumentNode pCurrent = pFrame.Content();
		
		while ( pCurrent != result.content )
		{
			nDocOffset += pCurrent.ContentLength();
			
			pCurrent = MSVFrame.NextDocNode( pCurrent, null );
		}
		
		int nOffset = nDocOffset + result.offset;

		if ( bBackedUp )
			m_DocViewInternal.RestoreState();

		return nOffset;
	}	

	/**
	 * r is in view coordinates. The part inside the view is clipped and cleared, then the frame
	 * tree draws r moved into document coordinates. Example: r starting at the view's top-left
	 * with scroll (0, 600) draws from document point (0, 600).
	 */
	public
	void Redraw( final MSVRect r )
	{
		boolean bBackedUp = m_DocViewInternal.BackupState();
		
		MSVRect invRect = r.Intersection(
			m_Rect.tlx, m_Rect.tly, m_Rect.brx, m_Rect.bry );

		m_pGraphicContext.SetClippingRect( invRect.tlx, invRect.tly, invRect.brx, invRect.bry );
		m_pGraphicContext.ClearRect( invRect.tlx, invRect.tly, invRect.brx, invRect.bry );
		
		int nTlX = r.tlx - m_Rect.tlx + VisibleRectOffsetX();
		int nTlY = r.tly - m_Rect.tly + VisibleRectOffsetY();

		if ( m_pFrame != null ) {
			m_pFrame.Draw( new MSVRect(nTlX, nTlY, r.getWidth(), r.getHeight()),  m_DocViewInternal );
		}

		if ( bBackedUp ) {
			m_DocViewInternal.RestoreState();
		}
	}

	void Redraw( int nOffset1, int nOffset2 )
	{	
		if ( nOffset1 == nOffset2 ) {
			return;
	    }
	    
		int nDOffset = Math.min(nOffset1, nOffset2);
		int nDLength = Math.max(nOffset1 , nOffset2) - nDOffset;
	    
		IntRef nContentOffsetRef = new IntRef();		
		MSVFrame pFrame = GetFrameByOffset( nDOffset, nContentOffsetRef );
	    
		while ( nDLength > 0 )
		{				
			DebugUtils.Assert( pFrame != null );
	        
			int nFrameY = m_Rect.tly - VisibleRectOffsetY() + pFrame.clientRectTop();
			int nFrameX = m_Rect.tlx - VisibleRectOffsetX() + pFrame.clientRectLeft();
	        
            int nHeight = 0;
			int nFrameWidth = pFrame.clientRectWidth();
			
			for ( int i = 0; i < pFrame.LineCount(); i++ )
			{
				if ( pFrame.LineLength(i) < nContentOffsetRef.value )
				{   
					nContentOffsetRef.value -= pFrame.LineLength(i);					
					nFrameY += pFrame.LineHeight( i );
				}
				else
				{
					nHeight += pFrame.LineHeight( i );
					
					if ( nDLength < pFrame.LineLength(i) - nContentOffsetRef.value )
					{
						nDLength = 0;
						break;
					}
					else
					{
						nDLength -= pFrame.LineLength(i) - nContentOffsetRef.value;
						nContentOffsetRef.value = 0;
					}
				}
			}

			Redraw( new MSVRect( nFrameX - 1, nFrameY, nFrameWidth + 2 * 1, nHeight ) );

			pFrame = pFrame.NextInFlow();			
		}
	}

	/**
	 * Example: old range 5 to 20 and new range 5 to 25 repaint only 20 to 25, since Redraw skips
	 * equal offsets. Disjoint ranges are each repainted whole.
	 */
	void RedrawSelection(int nOldCursor, int nOldAnchor, int nCurPos, int nSelStart)
	{
        int f1s = Math.min( nOldCursor, nOldAnchor );
        int f1e = Math.max( nOldCursor, nOldAnchor );
        
        int f2s = Math.min( nCurPos, nSelStart );
        int f2e = Math.max( nCurPos, nSelStart );
        
        if (  
            f1e >= f2s &&
            f1s <= f2e )
        {   
            // the selections overlap: redraw only the ranges between their starts and their ends
            Redraw(f1s, f2s);
            Redraw(f1e, f2e);
        }
        else 
        {
            Redraw(nOldCursor, nOldAnchor);
            Redraw(nCurPos, nSelStart);
        }
	}
	
	public
	void SetDefaultStyle(MSVStyle style )
	{
		m_defaultStyle = style;
	}

	/**
	 * Frees the frame tree and, when owned, the document, then resets scroll, cursor and anchor to
	 * 0. m_CursorInfo is left as it was.
	 */
	public
	void ClearContent()
	{
		if ( m_pFrame != null )
		{		    
			m_pFrame.FreeMSVFrame();
			m_pFrame = null;
        }
        
        if ( m_pDocument != null )
        {
            if (m_bOwnsDocument) {
				m_pDocument.FreeMSVDocumentNode();
			}
            m_pDocument = null;
        }

		m_TopLeftPointOffset.x = 0;
		m_TopLeftPointOffset.y = 0;
		_anchorPos = 0;
		_cursorPos = 0;
	}

	/**
	 * Twice the default font's height; the scroll step used for frames without lines.
	 */
	int DefaultLineHeight()
	{
		m_DocViewInternal.UseFont( m_defaultStyle.fontTypeface, m_defaultStyle.fontSize, 
            m_defaultStyle.fontStyle, m_defaultStyle.fontVariant );

		return m_DocViewInternal.FontHeight() << 1;
	}	

	/**
	 * Scrolls one line or one page down, or with bSkipLinks selects the next visible link instead.
	 * It tries a link first; otherwise it finds the line crossing the view's bottom edge and
	 * scrolls by the next line's height, or in page mode by the view height minus that line's
	 * height so it stays visible; then it tries a link again. When nothing scrolled but the
	 * document continues below, it scrolls to the end; failing that, a selection is collapsed once
	 * the link scan has reached the document end. Returns whether anything changed.
	 */
	public
	boolean MoveDown( boolean bSkipLinks, boolean bPageMode )
	{
		boolean bScrolled;
		
		if ( m_pFrame == null ) {
			return false;
        }
		
		boolean bBackedUp = m_DocViewInternal.BackupState();
	    
		BoolRef docEndReached_ref = new BoolRef(false); 

		if ( bSkipLinks && SelectNextLink( docEndReached_ref) )
		{
			if ( bBackedUp ) {
				m_DocViewInternal.RestoreState();
			}

			return true;
		}
		
		int nNewY = VisibleRectOffsetY() + m_Rect.getHeight();
	    MSVFrame pFrame = m_pFrame.GetFrameByY( nNewY );
		
		int nDelta = 0;
	    
		if ( pFrame != null )
		{	
			if ( pFrame.LineCount() == 0 )
				nDelta = DefaultLineHeight();
	        else
			{
				int nTop = pFrame.clientRectTop();

				int i;
				for ( i = 0; i < pFrame.LineCount(); i++ )
				{
					nTop += pFrame.LineHeight(i);
					
					if ( nTop >= nNewY )
						break;
				}

				// No line reaches the bottom edge, so the frame's last line is used.
				if ( i == pFrame.LineCount() )
					i--;
	            
				if ( bPageMode )
				{
					nDelta = pFrame.LineHeight(i);
				}
				else 
				{	
					if ( i < pFrame.LineCount() - 1 )
						nDelta = pFrame.LineHeight(i + 1);
					else
					{
						// The crossing line is the frame's last: the step comes from the first
						// line of the next frame in flow that has height, descending into first
						// children. No such frame means no step.
						pFrame = pFrame.NextInFlow();

						while ( pFrame != null )
						{
							while ( pFrame != null && pFrame.getHeight() == 0 )
								pFrame = pFrame.NextInFlow();

							if ( pFrame != null && pFrame.FirstChild() != null )
								pFrame = pFrame.FirstChild();
							else
								break;
						}

						if ( pFrame != null )
						{
							if ( pFrame.LineCount() == 0 )
								nDelta = DefaultLineHeight();
							else
								nDelta = pFrame.LineHeight( 0 );
						}
						else
							nDelta = 0;
					}
			    }
	        }
	        
			if ( nDelta != 0 )
			{
				// Example: view height 300 and line height 20 scroll by 280.
				if ( bPageMode )
					nDelta = m_Rect.getHeight() - nDelta;
			}
	        else
				nDelta = 0;
		}
		else
			nDelta = 0;
	    
		if ( nDelta != 0 )
		{
			if ( ScrollVert(-nDelta) != 0 )
				bScrolled = true;
			else
				bScrolled = false;
		}
		else
			bScrolled = false;
		
		if ( bSkipLinks && SelectNextLink( docEndReached_ref ))
		{
			if ( bBackedUp ) {
				m_DocViewInternal.RestoreState();
	        }
	        
			return true;
		}
	    
		if ( !bScrolled && 
			DocHeightInPixels() > m_Rect.getHeight() && 
			VisibleRectOffsetY() + m_Rect.getHeight() < DocHeightInPixels() )
		{
			// A delta as large as the whole document is clamped by ScrollVert so the view lands at
			// the bottom.
			if ( ScrollVert( VisibleRectOffsetY() - DocHeightInPixels() ) != 0 )
				bScrolled = true;
			else
				bScrolled = false;
		}
	    
		if ( selectionLength() != 0 &&
			 !bScrolled &&
			 docEndReached_ref.value
			)
		{
			SetSelection( _cursorPos, _cursorPos, false );
			bScrolled = true;
		}

		if ( bBackedUp ) {
			m_DocViewInternal.RestoreState();
		}
            
		return bScrolled;
	}

	/**
	 * Upward counterpart of MoveDown, using the line at the view's top edge. Here line mode steps
	 * by that line's height, while page mode takes the next line, or the next frame's first line,
	 * and subtracts it from the view height.
	 */
	public
	boolean MoveUp( boolean bSkipLinks, boolean bPageMode )
	{		
		boolean bScrolled;
		
		if ( m_pFrame == null ) {
			return false;
		}
		
		boolean bBackedUp = m_DocViewInternal.BackupState();
	    
		BoolRef docStartReached_ref = new BoolRef(false); 

		if ( bSkipLinks && SelectPrevLink(docStartReached_ref ))
		{
			if ( bBackedUp )
				m_DocViewInternal.RestoreState();

			return true;
		}
		
		int nNewY = VisibleRectOffsetY();
	    MSVFrame pFrame = m_pFrame.GetFrameByY( nNewY );
		
		int nDelta = 0;
	    
		if ( pFrame != null )
		{	
			if ( pFrame.LineCount() == 0 ) {
				nDelta = DefaultLineHeight();
			}
	        else
			{
		        int nTop = pFrame.clientRectTop();

				int i;
				for ( i = 0; i < pFrame.LineCount(); i++ )
				{
					nTop += pFrame.LineHeight(i);
					if ( nTop >= nNewY ) {
						break;
					}
				}

				if ( i == pFrame.LineCount() ) {
					i--;
				}
	            
				if ( !bPageMode )
				{
					nDelta = pFrame.LineHeight( i );
				}
				else 
				{	
					if ( i < pFrame.LineCount() - 1 )
						nDelta = pFrame.LineHeight( i + 1 );
	                else
					{
						pFrame = pFrame.NextInFlow();
						
						while ( pFrame != null )
						{
							while ( pFrame != null && pFrame.getHeight() == 0 ) {
								pFrame = pFrame.NextInFlow();
							}

							if ( pFrame != null && pFrame.FirstChild() != null ) {
								pFrame = pFrame.FirstChild();
							} else {
								break;
							}
						}
						
						if ( pFrame != null )
						{
							if ( pFrame.LineCount() == 0 )
								nDelta = DefaultLineHeight();
							else
								nDelta = pFrame.LineHeight( 0 );
						}
						else
						{
							nDelta = 0;
						}
					}
			    }
			}
	        	
			if ( nDelta != 0 )
			{
				if ( bPageMode )
			 		nDelta = m_Rect.getHeight() - nDelta;
			}
			else
			{
				nDelta = 0;
			}
		}
		else
			nDelta = 0;

		if ( nDelta != 0 )
		{
			if ( ScrollVert(nDelta) != 0 )
				bScrolled = true;
			else
				bScrolled = false;
		}
		else
			bScrolled = false;
		
		if ( bSkipLinks && SelectPrevLink( docStartReached_ref ) )
		{
			if ( bBackedUp ) {
				m_DocViewInternal.RestoreState();
			}
	        
			return true;
		}
	    
		if ( !bScrolled && 
			VisibleRectOffsetY() != 0 )
		{
			// A positive delta equal to the offset scrolls back to the very top.
			if ( ScrollVert( VisibleRectOffsetY() ) != 0 )
				bScrolled = true;
			else
				bScrolled = false;
		}
	    
		if ( _cursorPos != _anchorPos &&
			 !bScrolled &&
			 docStartReached_ref.value
			 )
		{
			SetSelection( _cursorPos, _cursorPos, false );
			bScrolled = true;
		}

		if ( bBackedUp ) {
			m_DocViewInternal.RestoreState();
		}	    

		return bScrolled;		
	}
	/**
	 * Returns the content offset of the last character whose top-left point lies in the visible
	 * area, or -1 when none does or there is no document. It walks the frame tree from the end:
	 * descend to the last child, give each leaf its start by subtracting its length from a running
	 * total that begins at DocumentLength, and test a visible leaf's characters from its end. A
	 * leaf outside the view, or one without a visible character, moves the walk to the previous
	 * sibling, climbing to parents as needed.
	 */
	public
	int  LastVisibleCharOffset()
	{
		boolean bBackedUp = m_DocViewInternal.BackupState();
	    
		MSVFrame pFrame = m_pFrame;
		MSVRect visibleRect = new MSVRect(VisibleRectOffsetX(), VisibleRectOffsetY(), 
		m_Rect.getWidth(), m_Rect.getHeight());

		int nOffset = DocumentLength();

		while ( pFrame != null )
		{
			if ( pFrame.LastChild() != null )
			{
				pFrame = pFrame.LastChild();
			}
			else
			{                
				nOffset -= pFrame.ContentLength();
                
                MSVRect rect = visibleRect.Intersection(pFrame.m_tlx, pFrame.m_tly, 
					pFrame.m_brx, pFrame.m_bry );

                if ( rect.getWidth() == 0 ||
                     rect.getHeight() == 0 )
                {
                    while ( true )
                    {
                        if ( pFrame.PrevSibling() != null )
                        {
                            pFrame = pFrame.PrevSibling();
                            break;
                        }

                        pFrame = pFrame.Parent();
                                
                        if ( pFrame == null )
                            break;

                        // On climbing to a parent, the parent's own content before its first child
                        // is also subtracted, keeping nOffset aligned with the start of what
                        // remains before.
                        MSVDocumentNode pNode = pFrame.Content();
                        while ( pNode != pFrame.FirstChild().Content() )
                        {
                            nOffset -= pNode.ContentLength();
                            pNode = pNode.NextInFlow();
                        }
                    }
                }
                else
				{	
					int nLength = pFrame.ContentLength();
					int nTop = pFrame.clientRectTop();
                    
					int i = pFrame.LineCount();

					while ( i != 0 && visibleRect.bry < nTop )
					{
						nTop -= pFrame.LineHeight( --i );
						nLength -= pFrame.LineLength( i );
					}

                    MSVPoint pointInFrameCoords; 
					while ( nLength != 0 )
					{	
						pointInFrameCoords =
							pFrame.GetPointFromOffset(
							m_DocViewInternal,--nLength );

						if (visibleRect.IsInRect(pointInFrameCoords.x, pointInFrameCoords.y) )
						{
							if ( bBackedUp )
							{
								m_DocViewInternal.RestoreState();
							}

							return nLength + nOffset;
						}
					}

					while ( true )
					{
						if ( pFrame.PrevSibling() != null )
						{
							pFrame = pFrame.PrevSibling();
							break;
						}

						pFrame = pFrame.Parent();
						
						if ( pFrame == null ) {
							break;
						}

						MSVDocumentNode pNode = pFrame.Content();
						while ( pNode != pFrame.FirstChild().Content() )
						{
							nOffset -= pNode.ContentLength();
							pNode = pNode.NextInFlow();
						}
					}				
				}
			}
		}

		if ( bBackedUp )
			m_DocViewInternal.RestoreState();

		return -1;
	}
	
	/**
	 * Returns the content offset of the first character in flow order whose line top is at or
	 * below the visible top and whose x lies within the visible width, starting at the frame under
	 * the view's top edge and skipping frames off to the side. Falls back to DocumentLength when
	 * none is found, and 0 with no document.
	 */
	public
	int  FirstVisibleCharOffset()
	{
		if ( m_pFrame == null ) {
			return 0;
		}
		
		boolean bBackedUp = m_DocViewInternal.BackupState();
		
		int nDocumentOffset;
		
		MSVFrame pFrame =
						m_pFrame.GetFrameByY( VisibleRectOffsetY() );		

		while ( pFrame != null )
		{			
			if ( pFrame.clientRectLeft() + pFrame.clientRectWidth() >= VisibleRectOffsetX() &&
				 pFrame.clientRectLeft() <= VisibleRectOffsetX() + getWidth() )
			{	
                int i = pFrame.LineCount();				
                int nLineTop = pFrame.clientRectTop();
                int nDocOffset = 0;
				for ( int j = 0; j < i; j++ )
				{
					if ( nLineTop >= VisibleRectOffsetY() )
					{
						for ( int k = nDocOffset; k < nDocOffset + pFrame.LineLength( j ); k++ )
						{
							MSVPoint pointInFrameCoords =
								pFrame.GetPointFromOffset( m_DocViewInternal, k );
							
					        if ( pointInFrameCoords.x < VisibleRectOffsetX() ||
					             pointInFrameCoords.x > VisibleRectOffsetX() + getWidth() )
							{
								continue;
							}
					        
                            nDocumentOffset = pFrame.CalcDocumentOffset() + k;

							if ( bBackedUp ) {
								m_DocViewInternal.RestoreState();
							}

							return nDocumentOffset;
						}
					}
					nLineTop += pFrame.LineHeight( j );
				    nDocOffset += pFrame.LineLength( j );				    
				}
			}

            pFrame = pFrame.NextInFlow();
		}		
		
		if ( bBackedUp )
			m_DocViewInternal.RestoreState();

		return DocumentLength();		
	}
	
	/**
	 * Looks the attribute up on the node at the offset and then on its parents; the nearest one
	 * that has it wins, null if none does.
	 */
	public
	String GetAttribute( int nContentOffset, int nAttributeName )
	{
		IntRef nNodeOffset_ref = new IntRef(); 
		MSVDocumentNode pDocNode = GetDocNodeByOffset( nContentOffset, nNodeOffset_ref);

		String szValue = null;

		while ( szValue == null && pDocNode != null )
		{
			szValue = pDocNode.Attribute( nAttributeName );
			pDocNode = pDocNode.Parent();
		}	
		
		return szValue;
	}	
	
	/**
	 * Selects the first link after the visible selection, or after the first visible character,
	 * that overlaps the visible area. The anchor goes to the link's start and the cursor to its
	 * end. docEndReached_ref is set true only when the scan runs past the last node of the
	 * document.
	 */
	public
	boolean SelectNextLink( BoolRef docEndReached_ref )
	{
		boolean bBackedUp = m_DocViewInternal.BackupState();

		int nLastVisibleCharOffset = LastVisibleCharOffset();

		if ( nLastVisibleCharOffset == -1 )
		{
			 if ( bBackedUp )
			 	m_DocViewInternal.RestoreState();
	            
			return false;
		}

		docEndReached_ref.value = false;

		TCursorInfo lastVisibleCursorInfo = new TCursorInfo();
		CalcCursorInfo( nLastVisibleCharOffset, lastVisibleCursorInfo );

		MSVRect visibleRect = new MSVRect();
		visibleRect.tlx = VisibleRectOffsetX();
		visibleRect.tly = VisibleRectOffsetY();
			
		// The bottom of the scan area is the bottom of the last visible character's line.
		visibleRect.brx = m_Rect.brx;
		visibleRect.bry = lastVisibleCursorInfo.pointTlY +
			lastVisibleCursorInfo.height;

		int nStart = FirstVisibleCharOffset();
		int nOffset;

		if ( selectionLength() != 0 )
		{
			int nSelectionStart =
				selectionStart();

			int nSelectionEnd = 
				nSelectionStart + selectionLength();

			// When the selection overlaps the visible range, the scan starts at its end so the
			// current link is passed over; a selection lying below the screen starts the scan at
			// its own start.
			if ( nSelectionEnd > nStart &&
				 nSelectionStart <= LastVisibleCharOffset() )
			{
				int nVisibility = 
					IsPartliVisible( nSelectionStart, nSelectionEnd - nSelectionStart );

				if ( nVisibility != EOnScreen &&
					 nVisibility != ELRScreen &&
					 nVisibility != EAboveScreen )
					nOffset = nSelectionStart;
				else
					nOffset = nSelectionEnd;
			
				nStart = nOffset;
			}
		}

		TCursorInfo info1 = new TCursorInfo();
		TCursorInfo info2 = new TCursorInfo();

		IntRef nNodeOffset_ref = new IntRef(); 
		MSVDocumentNode pDocNode = GetDocNodeByOffset( nStart, nNodeOffset_ref );		

		while ( nStart < nLastVisibleCharOffset )
		{
			if ( pDocNode.IsLink() )
			{
				TLink pLink = GetLinkByDocOffset( nStart );

				DebugUtils.Assert( pLink != null );
				
				CalcCursorInfo( pLink.nContentOffset, info1 );
				CalcCursorInfo( pLink.nContentOffset + pLink.nContentLength - 1, info2 );
		            
				// A link counts when its first character starts above the scan bottom, its last
				// character ends below the visible top, and its x span reaches into the view.
				if ( info1.pointTlY < visibleRect.bry &&
						info2.pointTlY + info2.height > visibleRect.tly )
				{
					int nROff2;
					int nLOff;
					if ( info1.pointTlX > info2.pointTlX )
					{
						nROff2 = info1.pointTlX;
						nLOff = info2.pointTlX;
					}
					else
					{
						nROff2 = info2.pointTlX;
						nLOff = info1.pointTlX;
					}

					if ( nLOff < visibleRect.BottomRight().x &&
						 nROff2 > visibleRect.TopLeft().x )
					{
						// Scrolling is done here against the link's last character; SetSelection
						// without scrolling repaints only the ranges, so after a scroll the whole
						// view is repainted.
						boolean bNeedRedraw = 
							ScrollToMakeCursorVisible( 
								info2 );
							
						// The cursor goes to the link's end and the anchor to its start.
						SetSelection( 
							pLink.nContentOffset + pLink.nContentLength,
							pLink.nContentOffset, 
							false );

						if ( bNeedRedraw )
						{
							Redraw(m_Rect);
							DrawCursor();
						}

						if ( bBackedUp )
							m_DocViewInternal.RestoreState();
			        
						return true;
					}
				}
				else
				{
					// A link starting below the scan area ends the search, as later links lie
					// further down.
					if ( info1.pointTlY >= visibleRect.bry )
						break;
				}		            
			}
			
			// Moves to the next node's start; only the first node may begin mid-way.
			nStart += pDocNode.ContentLength() - nNodeOffset_ref.value;
			nNodeOffset_ref.value = 0;
			pDocNode = pDocNode.NextInFlow();
		}		

		if ( pDocNode == null )
			docEndReached_ref.value = true;

		if ( bBackedUp )
			m_DocViewInternal.RestoreState();

		return false;		
	}
	
	/**
	 * Mirror of SelectNextLink, scanning backward from the last visible character, or from just
	 * before a visible selection. docStartReached_ref is set true only when the scan runs past the
	 * first node.
	 */
	public
	boolean SelectPrevLink( BoolRef docStartReached_ref )
	{
		boolean bBackedUp = m_DocViewInternal.BackupState();

		docStartReached_ref.value = false;
		int nStart = FirstVisibleCharOffset();
		
		if ( nStart == -1 )
		{
			if ( bBackedUp ) {
				m_DocViewInternal.RestoreState();
			}

			return false;
		}

		CalcCursorInfo( nStart, new TCursorInfo() );
		
		MSVRect visibleRect = new MSVRect(VisibleRectOffsetX(), VisibleRectOffsetY(), 
			m_Rect.getWidth(), m_Rect.getHeight() );

		TCursorInfo info = new TCursorInfo();
		TCursorInfo info1 = new TCursorInfo();

		int nEnd = LastVisibleCharOffset();
		
		if ( nEnd == -1 )
		{
			if ( bBackedUp )
				m_DocViewInternal.RestoreState();
	            
			return false;
		}

		int nSelectionStart;

		if ( selectionLength() > 0 )
		{
			nSelectionStart = selectionStart();
			int nSelectionEnd = nSelectionStart + selectionLength();

			if ( nSelectionEnd > FirstVisibleCharOffset() &&
				 nSelectionStart <= nEnd )
			{
				int nVisibility = 
					IsPartliVisible( nSelectionStart, nSelectionEnd - nSelectionStart );

				// A selection on screen or below ends the scan just before its start; one above
				// the screen ends it at its last character.
				if ( nVisibility == ELRScreen ||
					 nVisibility == EOnScreen || 
					 nVisibility == EBelowScreen )
				{
					if ( nSelectionStart > 0 )
						nEnd = nSelectionStart - 1;
				}
				else
					nEnd = nSelectionEnd - 1;
			}
		}
		
		IntRef nNodeOffset_ref = new IntRef(); 
		MSVDocumentNode pDocNode = GetDocNodeByOffset( nEnd, nNodeOffset_ref);	
		// Document start of the node holding nEnd; the loop moves this start back one node at a
		// time.
		int nNodeStart = nEnd - (int)nNodeOffset_ref.value;
		
		while ( nNodeStart >= nStart )
		{
			if ( pDocNode.IsLink() )
			{
				TLink pLink = GetLinkByDocOffset( nNodeStart );

				CalcCursorInfo( pLink.nContentOffset, info );
				CalcCursorInfo( pLink.nContentOffset + pLink.nContentLength - 1, info1 );
		            
				if ( info.pointTlY < visibleRect.bry &&
						info1.pointTlY + info1.height > visibleRect.tly )
				{
					int nROff2;
					int nLOff;
					if ( info.pointTlX > info1.pointTlX )
					{
						nROff2 = info.pointTlX;
						nLOff = info1.pointTlX;
					}
					else
					{
						nROff2 = info1.pointTlX;
						nLOff = info.pointTlX;
					}

					if ( nLOff < visibleRect.brx &&
						 nROff2 > visibleRect.tlx )
					{
						// Here scrolling uses the link's first character.
						boolean bNeedRedraw =
							ScrollToMakeCursorVisible( 
								info );
							
						SetSelection(
							pLink.nContentOffset + pLink.nContentLength,
							pLink.nContentOffset, 
							false );

						if ( bNeedRedraw )
						{
							Redraw(m_Rect);							
							DrawCursor();
						}

						if ( bBackedUp )
							m_DocViewInternal.RestoreState();
			        
						return true;
					}
				}
				else
				{
					// A link ending above the visible top ends the search.
					if ( info1.pointTlY + info1.height <= visibleRect.tly )
						break;
				}
			}

			pDocNode = pDocNode.PrevInFlow();
			
			if ( pDocNode == null ) {
				break;
			}

			// The start of the previous node is found by subtracting its own length.
			nNodeStart -= pDocNode.ContentLength();		
		}

		if ( pDocNode == null ) {
			docStartReached_ref.value = true;
		}

		if ( bBackedUp ) {
			m_DocViewInternal.RestoreState();
		}

		return false;
	}	
	
	/**
	 * Moves the cursor nCharCount lines down, one MoveCursorDown(int) step per count. Returns
	 * false without repainting at the document end.
	 */
	public
	boolean MoveCursorDown( int nCharCount, boolean bExtendSelection )
	{	
		int nOldCursor = _cursorPos;
		int nOldAnchor = _anchorPos;
	        
        if ( _cursorPos != DocumentLength() )
        {
            boolean bBackedUp = m_DocViewInternal.BackupState();
	                    
            for ( ; nCharCount != 0; nCharCount-- )
            {
                _cursorPos = MoveCursorDown(_cursorPos);
                // MoveCursorDown(int) starts from a copy of m_CursorInfo when the offset equals
                // _cursorPos, so the cache is rebuilt after each step to match the new _cursorPos.
                CalcCursorInfo(_cursorPos, m_CursorInfo );
            }

            if ( !bExtendSelection )
                _anchorPos = _cursorPos;
                
            CalcCursorInfo(_cursorPos, m_CursorInfo );

			if ( ScrollToMakeCursorVisible( m_CursorInfo ) )
				Redraw( m_Rect );
            else
				RedrawSelection( nOldCursor, nOldAnchor, _cursorPos, _anchorPos );
	        
		    DrawCursor();

	            if ( bBackedUp )
		            m_DocViewInternal.RestoreState();
	            
                return true;
            }
            else
                return false;
	}
	
	/**
	 * Returns the offset on the line below whose character is the last one at or left of the
	 * cursor's x, or DocumentLength when no line below exists. It walks forward while characters
	 * stay above the cursor's bottom, switches to the first lower line keeping the original x,
	 * then advances while the next character does not pass that x. At a frame end it moves to the
	 * next lower neighbour with content. Example: cursor at x 40 over a line at x 0, 8, ..., 72
	 * stops on the character at x 40.
	 */
	int MoveCursorDown( int nOriginalOffset )
	{
		int offset = nOriginalOffset;
	        
		if ( offset != DocumentLength() )
			{
				TCursorInfo cursorInfo = new TCursorInfo(m_CursorInfo );

				if ( offset != _cursorPos )
					CalcCursorInfo(offset, cursorInfo );

				IntRef refDOffset = new IntRef(); 
				MSVFrame pFrame = GetFrameByOffset( offset, refDOffset );	
				
				
				int nFrameOffset = (int)refDOffset.value;
	            
				boolean bFound = false;
	            
				while ( true )
				{
					// Looks at the character after nFrameOffset; the frame's last character has
					// none, so the walk ends here or goes on to the next frame.
					if ( nFrameOffset + 1 < pFrame.ContentLength() )
					{
						MSVPoint currentCursorPos = pFrame.GetPointFromOffset( m_DocViewInternal, nFrameOffset + 1 );
						if ( !bFound || currentCursorPos.x <= cursorInfo.pointTlX )
						{
						    if ( currentCursorPos.y < cursorInfo.pointTlY + cursorInfo.height )
							{
								offset++;
								nFrameOffset++;
								continue;
							}
							else
							{
								if ( !bFound )
								{
									int nX = cursorInfo.pointTlX;
									
									CalcCursorInfo( offset + 1, cursorInfo );
									cursorInfo.pointTlX = nX;

									bFound = true;

									offset++;
									nFrameOffset++;
									continue;
								}
			                    else
			                        break;
			                }
			            }
			            else
			                break;
			        }
				
					if ( bFound )
						break;
				
					// Frames without content are passed over; a frame with content starts the walk
					// at its first character with the original x.
					pFrame = pFrame.LowerNeighbour();
					
					if ( pFrame == null )
						break;
				
					int nContentLength = pFrame.ContentLength();
	                    
					if ( nContentLength != 0 )
					{						
						offset = pFrame.CalcDocumentOffset();
						bFound = true;

						int nX = cursorInfo.pointTlX;
						CalcCursorInfo( offset, cursorInfo );
						cursorInfo.pointTlX = nX;

						nFrameOffset = 0;
					}				
				}
						
				return !bFound ? DocumentLength() : offset;
			}
			else
				return offset;
	}
	
	/**
	 * Moves right by nCharCount characters, clamped at the document end: cursor 8, length 10 and
	 * count 5 give 10. Returns false without repainting when already at the end.
	 */
	public
	boolean MoveCursorRight( int nCharCount, boolean bExtendSelection )
	{	
		int nOldCursor = _cursorPos;
		int nOldAnchor = _anchorPos;
	        
        if ( _cursorPos != DocumentLength() )
        {	
            _cursorPos += _cursorPos + nCharCount > DocumentLength() ?
                DocumentLength() - _cursorPos : nCharCount;
	        
            if ( !bExtendSelection )
                _anchorPos = _cursorPos;

            boolean bBackedUp = m_DocViewInternal.BackupState();

		    CalcCursorInfo( _cursorPos, m_CursorInfo );

            if ( ScrollToMakeCursorVisible(m_CursorInfo ))
                Redraw( m_Rect );
            else
                RedrawSelection( nOldCursor, nOldAnchor,  _cursorPos,  _anchorPos );
            
            DrawCursor();
	            
            if ( bBackedUp )
                m_DocViewInternal.RestoreState();
	            
            return true;
	    }
	    else
	        return false;
	}
	
	/**
	 * Moves left by nCharCount characters, clamped at 0: cursor 3 and count 5 give 0.
	 */
	public
	boolean MoveCursorLeft( int nCharCount, boolean bExtendSelection )
	{	
		int nOldCursor = _cursorPos;
		int nOldAnchor = _anchorPos;
	        
        if ( _cursorPos != 0 )
        {	
            _cursorPos -= nCharCount > _cursorPos ?
                _cursorPos : nCharCount;
	        
            if ( !bExtendSelection )
                _anchorPos = _cursorPos;

            boolean bBackedUp = m_DocViewInternal.BackupState();

            CalcCursorInfo( _cursorPos, m_CursorInfo );            
	        
            if ( ScrollToMakeCursorVisible(m_CursorInfo))
                Redraw( m_Rect );
            else
                RedrawSelection( nOldCursor, nOldAnchor, _cursorPos, _anchorPos );
            
            DrawCursor();
	            
            if ( bBackedUp )
                m_DocViewInternal.RestoreState();
	            
            return true;
	    }
	    else
	        return false;
	}

	/**
	 * Returns the content offset where the first EAnchor named anchorName starts, summing node
	 * lengths in flow from the document root, or -1 when no anchor has that name.
	 */
	public
	int  getOffsetByAnchorName( final String anchorName )
	{	
        MSVDocumentNode pDocNode = m_pDocument;
		int nOffset = 0;
        
		while ( pDocNode != null )
		{	
			// link node
			if ( pDocNode.Type() == MSVDocumentNode.EAnchor )
			{	
				String szCurrentAnchor = pDocNode.Attribute( MSVDocumentNode.EAttrName );
				
				if ( szCurrentAnchor != null && anchorName.equals( szCurrentAnchor) )
					break;
			}

			nOffset += pDocNode.ContentLength();
			pDocNode = pDocNode.NextInFlow();
		}
	    
		return pDocNode == null ? -1 : nOffset;
	}
	
	/**
	 * Returns false with no document, and also for an offset past the end, which leaves the
	 * cursor, anchor and screen unchanged.
	 */
	public
	boolean SetCursorPos( int nNewOffset, boolean bExtendSelection )
	{
		if ( m_pDocument == null )
			return false;

		boolean bBackedUp = m_DocViewInternal.BackupState();

		boolean bRet = true;
		
		if ( nNewOffset > DocumentLength() )
			bRet = false;
		else
		{
		    int nOldCursor = _cursorPos;
			int nOldAnchor = _anchorPos;

			if ( !bExtendSelection )
				_anchorPos = nNewOffset;
            
            _cursorPos = nNewOffset;            
			CalcCursorInfo( nNewOffset, m_CursorInfo );

			if ( ScrollToMakeCursorVisible( m_CursorInfo ))
				Redraw( m_Rect );
			else
				RedrawSelection( nOldCursor, nOldAnchor,  _cursorPos,  _anchorPos );
	        
			DrawCursor();
	            
		}

		if ( bBackedUp )
			m_DocViewInternal.RestoreState();

		return bRet;		
	}

	public
	int EmToPix( int nUnit, int eUnitType )
	{
		return MSVDocViewInternal.EmToPix( nUnit, eUnitType );
	}

	public
	int PixToEm( int nUnit, int eUnitType )
	{
		return MSVDocViewInternal.PixToEm( nUnit, eUnitType );
	}
	
	/**
	 * Characters that end a word for GetWordByPos and the word lookups built on it.
	 */
	static char[] DELIMITERS_ARR = { ' ', ',', '.', '(', ')', ';', '.', '!', '?', ':', '[', ']', '/', '\"'};
	/**
	 * Inclusive ranges of delimiter characters, stored as low, high pairs.
	 */
	static int[] DELIMITERS_RANGES = { 9632, 9727};
	/**
	 * A character is a delimiter when it is listed or falls in any range.
	 */
	public static boolean IsWordDelimter( char cSymbol )
	{
		for ( int i = 0; i < DELIMITERS_ARR.length; i++ )
			if ( DELIMITERS_ARR[i] == cSymbol)
				return true;

		for ( int i = 0; i < DELIMITERS_RANGES.length; i += 2 )
			if ( cSymbol >= DELIMITERS_RANGES[i] && cSymbol <= DELIMITERS_RANGES[i + 1] )
				return true;

		return false;
	}
	
	/**
	 * The displayed document; ClearContent and Free release it only when m_bOwnsDocument is true.
	 */
	MSVDocumentNode m_pDocument;
	/**
	 * Root of the frame tree built from m_pDocument; null until a document has been set and laid
	 * out.
	 */
	MSVFrame m_pFrame; 
	MSVRect m_Rect;
	/**
	 * Scroll offset: the document point shown at the view's top-left corner.
	 */
	MSVPoint m_TopLeftPointOffset;
	
	IMSVGraphicContext m_pGraphicContext;
	/**
	 * Cursor and anchor are the selection's two ends as content offsets; they are equal when
	 * nothing is selected.
	 */
	int _cursorPos;
	int _anchorPos;

	/**
	 * Geometry of _cursorPos, rebuilt by each cursor move and read by DrawCursor.
	 */
	TCursorInfo m_CursorInfo;
	MSVDocViewInternal m_DocViewInternal;
	/**
	 * Width used for reflow; 0 until SetPageWidth or SetSize sets it.
	 */
	int m_nPageWidth; 
	boolean m_bOwnsDocument;
	
	MSVStyle m_defaultStyle;
	
	/**
	 * Results of IsPartliVisible.
	 */
	public static final int EAboveScreen = 0;
    public static final int EBelowScreen = 1;
    public static final int ELRScreen = 2;
    public static final int EOnScreen = 3;	
	public static final int ENoSelection = 4;
};
