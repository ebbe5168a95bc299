/*
 * Declares the drawing backend behind the document view: font choice and measurement, colors,
 * points, lines, rectangles, text, images, clipping, the cursor and selection painting.
 * MSVDocViewInternal's drawing methods translate document coordinates before calling it.
 */
package com.fenlerel.asnView;

public interface IMSVGraphicContext {
	/**
	 * Selection flags combine by OR, so ESelDrawRectAndText is 0x07 and includes the background
	 * bit.
	 */
	final static int ESelDrawNothing = 0;
	final static int ESelDrawText = 0x01;
	final static int ESelDrawFrame = 0x02;
	final static int ESelDrawFrameAndText = (ESelDrawFrame | ESelDrawText);
	final static int ESelDrawBackground = 0x0004;
	final static int ESelDrawRectAndText = (ESelDrawBackground | ESelDrawFrame | ESelDrawText);

	public void UseFont(int typeface, int size, int fontStyle, int fontVariant);
    public int FontHeight();
    public int FontDescent();
    public void BackupState();
    public void RestoreState();
    public void SetBrushColor(long brushcolor);
    public void SetPenColor(long pencolor);
    public void SetTextColor(long textcolor);
    public void DrawPoint(int x, int y);
    public void DrawText(char[] text, int startpos, int len, int x, int y);
    public int TextWidth(char[] text, int startpos, int len); //total text width
    public int CharWidth(char ch);
    public void SetClippingRect(int x1, int y1, int x2, int y2);
    public void DrawLine(int x1, int y1, int x2, int y2);
    public void DrawRect(int x1, int y1, int x2, int y2);
    public void ClearRect(int x1, int y1, int x2, int y2);
    public void DrawImage(int x, int y, IMSVImage im);
    // draws cursor
    // nCursorX, nCursorY - bottom left point of cursor
    // nCursorHeight5 - cursor height / 5
    public void DrawCursor(int nCursorX, int nCursorY, int nCursorHeight5);
    
    public int GetSelectionDrawMode(); //ESelDrawNothing, ESelDrawText ...
    public long GetSelectionBackColor(long color, long selColor);
    public long GetSelectionTextColor(long color, long selColor);
    
    /**
     * When this returns false, MSVDocViewInternal paints marks U+0300 to U+036F itself from point
     * bitmaps and leaves them out of text width.
     */
    public boolean CombiningDiacriticalMarksSupport();
};
