package com.fenlerel.msdict.viewer;

import android.graphics.Bitmap;

import com.fenlerel.asnView.IMSVImage;

/**
 * An IMSVImage over a decoded Bitmap; PublisherLogoFactory draws its bitmap.
 */
public class BitmapMSVImage implements IMSVImage {
	Bitmap bitmap;

	public BitmapMSVImage(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public int getWidth() {
		return bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap.getHeight();
	}
}
