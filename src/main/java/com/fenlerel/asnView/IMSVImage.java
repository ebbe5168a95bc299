/*
 * Gives the width and height of an image that IMSVGraphicContext.DrawImage draws.
 */
package com.fenlerel.asnView;

public interface IMSVImage {
	public int getWidth();
	public int getHeight();
};
