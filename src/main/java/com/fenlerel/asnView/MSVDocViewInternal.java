/*
 * Sits between the document view and an IMSVGraphicContext: drawing calls take document
 * coordinates, which are shifted by the view's visible-rect offset and top-left corner before
 * reaching the context. When the context cannot render combining diacritical marks, text is split
 * at each mark in U+0300 to U+036F; the base runs are drawn and measured normally, and each mark
 * is painted as a small point bitmap over the preceding character. It also keeps a one-level
 * graphics state backup, forwards image loading to an optional loader, and reports the view's
 * selection range.
 */
package com.fenlerel.asnView;

import com.fenlerel.debug.DebugUtils;

public class MSVDocViewInternal {
    /**
     * A one-color mark shape with one short per row, where column j is set when bit 0x80 >> j is
     * set, so only the first eight columns can ever be drawn; the row array is stored as given.
     */
    static final class TBitmap {
        public final int nCols;//bits
        public final int nRows;
        public final short[] pArrRows;
        
        TBitmap(int iCols, int iRows, short[] rows) {
            nCols = iCols;
            nRows = iRows;
            pArrRows = rows;
        }
    };
	
	IMSVGraphicContext m_pGraphicContext;
	MSVDocView m_pView;
	/**
	 * Allows only one saved graphics state; BackupState refuses to nest until RestoreState clears
	 * this flag.
	 */
	boolean m_bStateStored;
    IMSVImageLoader m_imageLoader;
	
	
	public MSVDocViewInternal(IMSVGraphicContext pGraphicContext, MSVDocView pView, IMSVImageLoader imageLoader) {
		m_pGraphicContext = pGraphicContext;
		m_pView = pView;
		m_bStateStored = false;
		m_imageLoader = imageLoader;
	}
	
	// returns position of the first combining diacritical mark, or text length if none
	static int FindCDM(char[] text, int startpos) {
        // The scan runs to the array end rather than to a range end, so callers compare the result
        // with their own end index.
        int len = text.length;
    	for(int i = startpos; i < len; ++i) {
    		if(text[i] >= '\u0300' && text[i] <= '\u036F')
    			return i;
    	}
  
    	return len;
	};
	
	/**
	 * Rounds to nearest for non-negative input: EmToPix(15, 12) is (180 + 5) / 10 = 18.
	 */
	public static int EmToPix(int nEm, int nDeviceCaps) {
	    return (nEm*nDeviceCaps + 5) / 10;
	}
	
	/**
	 * Subtracts 5 and then truncates: PixToEm(18, 12) is 175 / 12 = 14.
	 */
	public static int PixToEm(int nPix, int nDeviceCaps) {
	    return (10*nPix - 5) / nDeviceCaps;
	}
	
    /**
     * Returns false without touching the context when a state is already saved, so nested calls
     * cannot stack backups.
     */
    public boolean BackupState() {
    	if (m_bStateStored)
    		return false;
    	
        m_pGraphicContext.BackupState();
        m_bStateStored = true;
        return true;
    }
    public int FontHeight() {return m_pGraphicContext.FontHeight();}
    public int FontDescent() {return m_pGraphicContext.FontDescent();}
    public int CharWidth(char ch) {return m_pGraphicContext.CharWidth(ch);}
    public MSVStyle DefaultStyle() {return m_pView.GetDefaultStyle();}
    public int TextWidth(char[] text, int startpos, int len) {
    	int ret = 0; 
    	// Without native mark support, marks count as zero width: for a, e, a mark, x over indices
    	// 0 to 4, the result is the width of "ae" plus the width of "x".
    	if(!m_pGraphicContext.CombiningDiacriticalMarksSupport())
		{
			// combining diacritical marks are drawn manually and take no width
			int curpos = startpos;
			int endpos = startpos + len;
			
			int nextpos = FindCDM(text, curpos);
			while(nextpos < endpos) {
				ret += m_pGraphicContext.TextWidth(text, curpos, nextpos-curpos);
				
				// Skip the mark itself; the last run, from after the final mark in range to the
				// end, is added after the loop.
				curpos = nextpos + 1;
				nextpos = FindCDM(text, curpos);
			}
			
			ret += m_pGraphicContext.TextWidth(text, curpos, endpos-curpos);
		} else {
			ret += m_pGraphicContext.TextWidth(text, startpos, len);
		}
    	
        return ret;
    }
    
    public long GetSelectionTextColor(long color, long selcolor) {return m_pGraphicContext.GetSelectionTextColor(color, selcolor);} 
    public int GetSelectionDrawMode() {return m_pGraphicContext.GetSelectionDrawMode();}
    public long GetSelectionBackColor(long color, long selcolor) { return m_pGraphicContext.GetSelectionBackColor(color, selcolor);}
    
    public void RestoreState() {
    	// Must follow a successful BackupState; clearing the flag lets the next backup go through.
    	DebugUtils.Assert(m_bStateStored);
    	m_pGraphicContext.RestoreState(); 
    	m_bStateStored = false;
    }
    public void SetBrushColor(long brushcolor) { m_pGraphicContext.SetBrushColor(brushcolor);}
	public void SetPenColor(long pencolor) {m_pGraphicContext.SetPenColor(pencolor);}
    public void SetTextColor(long textcolor) {m_pGraphicContext.SetTextColor(textcolor);}
    public void UseFont(int typeface, int size, int fontStyle, int fontVariant) {
    	m_pGraphicContext.UseFont(typeface, size, fontStyle, fontVariant);
    }

    public void DrawText(char[] text, int startpos, int len, int x, int y) {
    	if(text != null) {
	    	// Document to device: subtract the visible-rect offset and add the view's top-left
	    	// corner; DrawLine, DrawRect and DrawImage use the same shift.
	    	x = x - m_pView.VisibleRectOffsetX() + m_pView.getTopLeftX();
	    	y = y - m_pView.VisibleRectOffsetY() + m_pView.getTopLeftY();
	    	
	    	if(m_pGraphicContext.CombiningDiacriticalMarksSupport() == true) {
	    		m_pGraphicContext.DrawText(text, startpos, len, x, y);
	    	} else {
	    		// need to manually draw combining diacritical marks
	    		int curpos = startpos;
	    		int endpos = startpos + len;
	    		
	    		int nextpos = FindCDM(text, curpos);
	    		while(nextpos < endpos) {
	    			m_pGraphicContext.DrawText(text, curpos, nextpos-curpos, x, y);
	    			// Advancing by the run's width puts x just past the base character that the
	    			// mark belongs to.
	    			x += m_pGraphicContext.TextWidth(text, curpos, nextpos-curpos);
	    			
	    			// draw CDM
	    			int cdm_between_padding = 0;
	    			// The mark is centred over the preceding character: with a 7-pixel base the
	    			// padding becomes 8 and the mark is placed at x - 4. A mark at the run start,
	    			// at startpos or right after another mark, has no such character, so a third
	    			// of the font height is used instead.
	    			if(nextpos != curpos) {
	    				cdm_between_padding = m_pGraphicContext.CharWidth(text[nextpos-1]);
	    			} else {
	    				// Combining diacritical mark cannot be a first symbol.
	    				DebugUtils.Assert(false);
	    				cdm_between_padding = FontHeight()/3;
	    			}
	    			cdm_between_padding++;
	    			
	    			DrawDiacriticalMark(x-cdm_between_padding/2, y, text[nextpos]);
	    			
	    			curpos = nextpos+1;
	    			nextpos = FindCDM(text, curpos);
	    		}
	    		
	    		// startpos + len - curpos is never negative, since each loop pass leaves curpos at
	    		// most endpos.
	    		m_pGraphicContext.DrawText(text, curpos, startpos+len-curpos, x, y);
	    	}
    	}
    }

    /**
     * Receives device coordinates, so it does no view translation itself; an unlisted mark in the
     * range is asserted and left undrawn, though it still takes no width and is not drawn as text.
     */
    void DrawDiacriticalMark(int x, int y, char cCDM) {
        TBitmap pBitmap = null;
        MSVPoint pntOffset = new MSVPoint();

        // Each helper gets cy = font height minus descent and returns its shape plus an offset
        // from x, y: most use a y offset of -cy, the under-dot +2, cedilla and ogonek 0, the bar
        // -cy/2, and x offsets range from 0 to -3.
        switch(cCDM) {
            case '\u0300' : pBitmap = GetBmpGrave(FontHeight()-FontDescent(), pntOffset); break;
            case '\u0301' : pBitmap = GetBmpAcute(FontHeight()-FontDescent(), pntOffset); break;
            case '\u0303' : pBitmap = GetBmpTilde(FontHeight()-FontDescent(), pntOffset); break;
            case '\u0304' : pBitmap = GetBmpMacron(FontHeight()-FontDescent(), pntOffset); break;
            case '\u0306' : pBitmap = GetBmpBreve(FontHeight()-FontDescent(), pntOffset); break;
            case '\u0307' : pBitmap = GetBmpOverDot(FontHeight()-FontDescent(), pntOffset); break;
            case '\u0308' : pBitmap = GetBmpUmlaut(FontHeight()-FontDescent(), pntOffset); break;
            case '\u030a' : pBitmap = GetBmpRingAbove(FontHeight()-FontDescent(), pntOffset); break;
            case '\u030c' : pBitmap = GetBmpHacek(FontHeight()-FontDescent(), pntOffset); break;
            case '\u0323' : pBitmap = GetBmpUnderDot(FontHeight()-FontDescent(), pntOffset); break;
            case '\u0327' : pBitmap = GetBmpCedilla(FontHeight()-FontDescent(), pntOffset); break;
            case '\u0328' : pBitmap = GetBmpOgonek(FontHeight()-FontDescent(), pntOffset); break;
            case '\u0335' : pBitmap = GetBmpBar(FontHeight()-FontDescent(), pntOffset); break;
            default :
                // Unrecognized combining diacritical mark symbol.
                DebugUtils.Assert(false);
                return;
        }

        // draw bitmap
        DrawBitmap(x+pntOffset.x, y+pntOffset.y, pBitmap);
    }

    TBitmap GetBmpGrave(int cy, MSVPoint pntOffset) {
        pntOffset.x = -1; pntOffset.y = -cy;
        return GRAVE;
    }
    TBitmap GetBmpAcute(int cy, MSVPoint pntOffset) {
        pntOffset.x = 0; pntOffset.y = -cy;
        return ACUTE;
    }
    TBitmap GetBmpTilde(int cy, MSVPoint pntOffset) {
        pntOffset.x = -3; pntOffset.y = -cy;
        return TILDE;
    }
    TBitmap GetBmpMacron(int cy, MSVPoint pntOffset) {
        pntOffset.x = -3; pntOffset.y = -cy;
        return MACRON;
    }
    TBitmap GetBmpBreve(int cy, MSVPoint pntOffset) {
        pntOffset.x = -3; pntOffset.y = -cy;
        return BREVE;
    }
    TBitmap GetBmpOverDot(int cy, MSVPoint pntOffset) {
        pntOffset.x = 0;  pntOffset.y = -cy;
        return OVERDOT;
    }
    TBitmap GetBmpUmlaut(int cy, MSVPoint pntOffset) {
        pntOffset.x = -2; pntOffset.y = -cy;
        return UMLAUT;
    }
    TBitmap GetBmpRingAbove(int cy, MSVPoint pntOffset) {
        pntOffset.x = -3; pntOffset.y = -cy;
        return RINGABOVE;
    }
    TBitmap GetBmpHacek(int cy, MSVPoint pntOffset) {
        pntOffset.x = -2; pntOffset.y = -cy;
        return HACEK;
    }
    TBitmap GetBmpUnderDot(int cy, MSVPoint pntOffset) {
        pntOffset.x = 0;  pntOffset.y = 2;
        return UNDERDOT;
    }
    TBitmap GetBmpCedilla(int cy, MSVPoint pntOffset) {
        pntOffset.x = -3; pntOffset.y = 0;
        return CEDILLA;
    }
    TBitmap GetBmpOgonek(int cy, MSVPoint pntOffset) {
        pntOffset.x = -3; pntOffset.y = 0;
        return OGONEK;
    }
    TBitmap GetBmpBar(int cy, MSVPoint pntOffset) {
        pntOffset.x = -3; pntOffset.y = -(cy/2);
        return BAR;
    }

    /**
     * Plots the set bits point by point, starting at x for column 0 and adding 1 to y for each
     * row.
     */
    void DrawBitmap(int x, int y, TBitmap pBitmap) {
         int shift = 0;
         int i = 0;

         for ( ; i < pBitmap.nRows; ++i, ++y) {
        	 shift = 0;
             for (int j = 0; j < pBitmap.nCols; ++j) {
            	 if ( (pBitmap.pArrRows[i] &  (0x80 >> shift)) != 0 ) {
            		 m_pGraphicContext.DrawPoint(x+j,y);
            	 }
            	 shift = shift + 1;
             }
         }
    }

    public void DrawLine(int x1, int y1, int x2, int y2) {
    	x1 = x1 - m_pView.VisibleRectOffsetX() + m_pView.getTopLeftX();
    	x2 = x2 - m_pView.VisibleRectOffsetX() + m_pView.getTopLeftX();
    	y1 = y1 - m_pView.VisibleRectOffsetY() + m_pView.getTopLeftY();
    	y2 = y2 - m_pView.VisibleRectOffsetY() + m_pView.getTopLeftY();
    	
        m_pGraphicContext.DrawLine(x1, y1, x2, y2);
    } 
    
    public void DrawRect(int x1, int y1, int x2, int y2) {
    	x1 = x1 - m_pView.VisibleRectOffsetX() + m_pView.getTopLeftX();
    	x2 = x2 - m_pView.VisibleRectOffsetX() + m_pView.getTopLeftX();
    	y1 = y1 - m_pView.VisibleRectOffsetY() + m_pView.getTopLeftY();
    	y2 = y2 - m_pView.VisibleRectOffsetY() + m_pView.getTopLeftY();
    	
        m_pGraphicContext.DrawRect(x1, y1, x2, y2);
    } 
    
    /**
     * OVERDOT and UNDERDOT share one shape, as do MACRON and BAR; only the offsets from their
     * GetBmp helpers differ.
     */
    public static final TBitmap GRAVE    = new TBitmap(2, 2, new short[]{0x80, 0x40});
    public static final TBitmap ACUTE    = new TBitmap(2, 2, new short[]{0x40, 0x80});
    public static final TBitmap TILDE    = new TBitmap(6, 2, new short[]{64+32+4, 128+16+8});
    public static final TBitmap MACRON   = new TBitmap(6, 1, new short[]{0xfc});
    public static final TBitmap BREVE    = new TBitmap(6, 3, new short[]{8+64, 8+64, 16+32});
    public static final TBitmap OVERDOT  = new TBitmap(1, 1, new short[]{0x80});
    public static final TBitmap UMLAUT   = new TBitmap(4, 1, new short[]{128+16});
    public static final TBitmap RINGABOVE = new TBitmap(6, 3, new short[]{16+32, 8+64, 16+32});
    public static final TBitmap HACEK    = new TBitmap(5, 3, new short[]{128+8, 64+16, 32});
    public static final TBitmap UNDERDOT = new TBitmap(1, 1, new short[]{0x80});
    public static final TBitmap CEDILLA  = new TBitmap(6, 4, new short[]{32, 64+32+16, 8, 64+32+16});
    public static final TBitmap OGONEK   = new TBitmap(6, 4, new short[]{32, 64, 8+64, 16+32});
    public static final TBitmap BAR      = new TBitmap(6, 1, new short[]{0xfc});

	/**
	 * Returns null when no loader is set; exceptions from the loader propagate to the caller.
	 */
	public IMSVImage GetImage(String imgUrl) throws Exception {
		return (null!=m_imageLoader)?m_imageLoader.GetImage(imgUrl):null;
    };
    
    public void DrawImage(int x, int y, IMSVImage image) {
        if(null == image)
            return;
        x += m_pView.getTopLeftX() - m_pView.VisibleRectOffsetX();
    	y += m_pView.getTopLeftY() - m_pView.VisibleRectOffsetY();
        m_pGraphicContext.DrawImage(x, y, image);
    }
    
    boolean hasSelection() {
        return (m_pView.selectionLength() != 0);
    }

    int selectionStart() {
        return m_pView.selectionStart();
    }
    
    /**
     * Computed as the view's start plus its length, so with no selection this equals the start
     * itself.
     */
    int selectionEnd() {
        return m_pView.selectionStart() + m_pView.selectionLength();
    }
    
    /**
     * Setting null makes later GetImage calls return null.
     */
    public void setImageLoader(IMSVImageLoader imageLoader){
    	m_imageLoader = imageLoader;
    }
}
