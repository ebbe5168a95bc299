/*
 * Loads an IMSVImage for a URL string, reporting failure by throwing.
 */
package com.fenlerel.asnView;

public interface IMSVImageLoader {
	public IMSVImage GetImage(String imgUrl) throws Exception;
};
