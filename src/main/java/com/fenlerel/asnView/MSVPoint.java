/*
 * Holds a mutable integer x and y pair, such as a rectangle corner.
 */
package com.fenlerel.asnView;

public class MSVPoint 
{
	public int x;
	public int y;

	public MSVPoint() 
	{
	}

	public MSVPoint(int nx, int ny)
	{
		x = nx;
		y = ny;
	}
}
