/*
 * Represents an axis-aligned rectangle by its top-left and bottom-right corners; width and height
 * are always derived as differences, so moving or resizing keeps the corners consistent.
 */
package com.fenlerel.asnView;

public class MSVRect {

  public int tlx;
  public int tly;
  public int brx;
  public int bry;

  public MSVRect() {
    super();
  }

  /**
   * Takes a width and height, not the far corner: (2,3,10,4) gives corners (2,3) and (12,7).
   */
  public MSVRect(int tlx1, int tly1, int w, int h) 
  {	
		tlx = tlx1;
	  tly = tly1;
    brx = tlx + w;
	  bry = tly + h;
  }

  public MSVRect(MSVRect right) 
  {
		tlx = right.tlx;
	  tly = right.tly;
	  brx = right.brx;
	  bry = right.bry;
  }

  public MSVPoint BottomRight() 
  {
		return new MSVPoint(brx,bry);
  }

  /**
   * Returns an all-zero rectangle when the areas are disjoint, though edges that only touch still
   * count as overlapping; otherwise clips each side, so (0,0)-(10,10) against (5,5)-(20,20) yields
   * (5,5)-(10,10).
   */
  public MSVRect Intersection(int nTlX, int nTlY, int nBrX, int nBrY) 
  {
  	MSVRect Rect;

  	if (tlx > nBrX)
			Rect = new MSVRect();
  	else if (tly > nBrY)
			Rect = new MSVRect();
  	else if (brx < nTlX)
			Rect = new MSVRect();
  	else if (bry < nTlY)
			Rect = new MSVRect();
  	else 
		{
  		int nX = tlx;
  		int nY = tly;
  		int nBX = brx;
  		int nBY = bry;
  		if (nTlX > nX)
    		nX = nTlX;
  		if (nTlY > nY)
    		nY = nTlY;
  		if (nBrX < nBX)
    		nBX = nBrX;
  		if (nBrY < nBY)
    		nBY = nBrY;
  		Rect = new MSVRect(nX, nY, nBX - nX, nBY - nY);
  	}
  	return Rect;
  }
  
  /**
   * Both edges are inclusive.
   */
  public boolean IsInRect(int x, int y)
	{
		return (tlx <= x && brx >= x && tly <= y && bry >= y);
	}

  public void SetPosition(int X, int Y) 
  {
		int nW = getWidth();
		int nH = getHeight();
		
		tlx = X;
		tly = Y;
		brx = tlx + nW;
	  bry = tly + nH;
  }

  public void SetSize(int iWidth, int iHeight) 
  {
		brx = tlx + iWidth;
	  bry = tly + iHeight;
  }

  public MSVPoint TopLeft() 
  {
		return new MSVPoint(tlx,tly);
  }

  public int getHeight() 
  {
		return bry - tly;
  }

  public int getWidth() 
  {
		return brx - tlx;
  }
}
