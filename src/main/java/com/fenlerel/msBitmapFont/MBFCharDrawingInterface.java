/*
 * Target that glyph drawing writes pixels into and reads colors from.
 */
package com.fenlerel.msBitmapFont;

public interface MBFCharDrawingInterface
{
	public void putPixel(int x, int y, int color);
	public int getTextColor();
	public int getBackColor(int x, int y);
	public int getBackColor();
	
}
