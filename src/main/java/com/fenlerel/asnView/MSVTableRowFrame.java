/*
 * Lays out a table row, placing its cell frames side by side from the row's top-left corner. Width
 * estimates are the row's extra width plus the sums of its children's minimum and maximum widths.
 * Reflow positions and reflows each cell, then gives every cell the tallest cell's height and adds
 * up the row's content length.
 */
package com.fenlerel.asnView;

import com.fenlerel.IntRef;

public class MSVTableRowFrame extends MSVFrame
{
    MSVTableRowFrame(MSVDocumentNode node) 
    { 
    	super(node); 
    }
    
    public static MSVTableRowFrame Create(MSVDocumentNode node)
    {
    	return new MSVTableRowFrame(node);
    }
    
    @Override
    public void CalcWidths(MSVDocViewInternal docView, IntRef minWidth, IntRef maxWidth)
    {
        
    	// The extra width is the starting point for both totals, and each child adds its own. For
    	// example, extra width 4 with cells (10,30) and (20,50) gives min 34 and max 84.
    	minWidth.value = CalcExtraWidth( docView);
        maxWidth.value = minWidth.value;

        IntRef w1 = new IntRef();
        IntRef w2 = new IntRef();
        
        MSVFrame child=m_pFirstChild;
        while (child!=null)        
        {

            child.CalcWidths( docView, w1, w2);
            minWidth.value += w1.value;
            maxWidth.value += w2.value;
            child=child.NextSibling();
        }
    }
        
    public boolean Reflow(MSVDocViewInternal docView)
    {
        CalcEmCoeff(docView);

        MSVFrame pChild = m_pFirstChild;
        int nLeftOffset = m_tlx;
        int nTopOffset = m_tly;
        int nWidthSum = 0;
        int nMaxHeight = 0;
        while (pChild != null)
        {
            // Each cell starts where the previous cells' widths end. A failed child reflow returns
            // false at once, leaving later cells unplaced.
            pChild.SetPosition(nLeftOffset + nWidthSum, nTopOffset);
                
            if (!pChild.Reflow( docView))
            {
                return false;
            }

            nWidthSum += pChild.getWidth();

            if (nMaxHeight < pChild.getHeight())
            {
                nMaxHeight = pChild.getHeight();
            }
            pChild = pChild.NextSibling();
        }

        SetClientWidth(nWidthSum);
        SetClientHeight(nMaxHeight);

        m_nContentLength = Content().ContentLength();
        
        // give all cells the row height and sum up their content lengths
        MSVFrame cellPtr=m_pFirstChild;
        while (cellPtr!=null)
        {
			// This second pass is needed because the row height is known only after every cell has
			// been reflowed.
			cellPtr.SetSize(cellPtr.getWidth(), nMaxHeight);
			m_nContentLength += cellPtr.ContentLength();
			cellPtr=cellPtr.NextSibling();
        }

        return true;
    }
}
