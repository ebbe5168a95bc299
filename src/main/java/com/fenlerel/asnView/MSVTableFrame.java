/*
 * Lays out a table whose children are row frames and whose grandchildren are cell frames. The
 * column count is the length of the longest row. For each column, the largest minimum and maximum
 * cell widths over all rows are taken and clamped to a width limit. That width is then written
 * into the matching cell of every row. The inherited reflow runs last to work out heights.
 */
package com.fenlerel.asnView;

import com.fenlerel.IntRef;
import com.fenlerel.debug.DebugUtils;

public class MSVTableFrame extends MSVFrame
{
    MSVTableFrame(MSVDocumentNode node)
    {
        super(node);
    }

    public static MSVTableFrame Create(MSVDocumentNode node)
    {
        return new MSVTableFrame(node);
    }
    
    // column must be non-negative
    //   
    // min_width and max_width must not be null
    // On return they hold the largest minimum and the largest maximum
    // width of the cells in the given column over all rows
    void CalcColumnWidths(int column, MSVDocViewInternal docView, IntRef minWidth, IntRef maxWidth )
    {
        // Running maxima start at 0, so rows too short to have the column add nothing. If no row
        // has it, both results are 0. The caller's references also serve as scratch output for
        // each cell's CalcWidths.
        long nMinMinWidth = 0;
        long nMinMaxWidth = 0;

        for (MSVFrame rowPtr = FirstChild(); rowPtr != null; rowPtr = rowPtr.NextSibling())        
        {
            // row frame
            DebugUtils.Assert(MSVDocumentNode.ETableRow == rowPtr.Content().Type());
            
            int nCurrentColumn = 0;
            MSVFrame cellPtr = rowPtr.FirstChild();
            while (cellPtr != null)
            {
                // cell frame
                DebugUtils.Assert(MSVDocumentNode.ETableCell == cellPtr.Content().Type());

                // Cells are matched to the column by counting siblings from the start of the row,
                // and the loop stops after the matching cell.
                if (nCurrentColumn != column)
                {
                    nCurrentColumn++;
                    cellPtr = cellPtr.NextSibling();
                    continue;
                }

                cellPtr.CalcWidths( docView, minWidth, maxWidth);
                if (minWidth.value > nMinMinWidth)
                {
                    nMinMinWidth = minWidth.value;
                }
                if (maxWidth.value > nMinMaxWidth)
                {
                    nMinMaxWidth = maxWidth.value;
                }
                break;
            }
        }
        minWidth.value =nMinMinWidth;
        maxWidth.value = nMinMaxWidth;
    }

    /**
     * Returns the cell count of the longest row, or 0 for a table without rows.
     */
    int ColumnsCount()
    {
        int nResult = 0;
         MSVFrame rowPtr = FirstChild();
         while (rowPtr != null)
         {
            MSVFrame cellPtr = rowPtr.FirstChild();
            int nCount=0;
            while (cellPtr!=null)
            {
                nCount++;
                cellPtr=cellPtr.NextSibling();
            }
            if (nResult < nCount)
            {
                nResult = nCount;
            }
            rowPtr=rowPtr.NextSibling();
         }
        return nResult;
    }
    
    @Override
    public boolean Reflow(MSVDocViewInternal docView)
    {
        CalcEmCoeff(docView);

        final int nCols = ColumnsCount();

        int nMaxTableWidth = clientRectWidth();
        // With more than one column, the limit is two thirds of the client width, multiplied
        // before dividing. For example, 600 gives 400.
        if (nCols > 1)
        {
            nMaxTableWidth *= 2;
            nMaxTableWidth /= 3;
        }

        IntRef min = new IntRef();
        IntRef max = new IntRef();

        
        for (int nCol = 0; nCol < nCols; ++nCol)
        {
            CalcColumnWidths(nCol, docView, min, max);
            // The minimum is capped at the limit, and the width is the smaller of the maximum and
            // the limit, raised back to the minimum. With limit 400, min 150 and max 500 give 400,
            // while min 200 and max 100 give 200.
            if ((int)min.value > nMaxTableWidth)
            {
                min.value = nMaxTableWidth;
            }
            int width = max.value < nMaxTableWidth ? (int)max.value : nMaxTableWidth;
            if (width < min.value)
            {
                width = (int)min.value; 
            }

            SetColumnWidth(nCol, width);
        }
        
		SetClientWidth(0);
        // in order to calculate height, call inherited Reflow
        return super.Reflow(docView);
    }

    /**
     * Keeps each cell's current height; rows that have no cell at this column are left alone.
     */
    void SetColumnWidth(int col, int width)
    {
        MSVFrame rowPtr = FirstChild();
    	while (rowPtr != null)
    	{
            MSVFrame cellPtr = rowPtr.FirstChild();
    	    int nCurrentColumn = 0;
    	    while (cellPtr != null)
    	    {
    	        // cell frame
    	        DebugUtils.Assert(MSVDocumentNode.ETableCell == cellPtr.Content().Type());

    	        if (nCurrentColumn != col)
    	        {
    	            nCurrentColumn++;
    	        }
    	        else
    	        {
    	            cellPtr.SetSize(width, cellPtr.getHeight());
    	        	break;
    	        }
    	        cellPtr = cellPtr.NextSibling();
    	    }
            rowPtr = rowPtr.NextSibling();
    	}
    }

}
