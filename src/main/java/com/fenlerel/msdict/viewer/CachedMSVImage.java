/*
 * Holds one image for the article view, either a loaded bitmap with its size or an unloaded
 * placeholder keyed by its query. Until a picture exists, width, height and getImage fall back to
 * a static default image shared by all instances. Each instance takes the next number from a
 * static counter as its ID, so the IDs from GetFirstImageID to GetLastImageID cover every instance
 * created.
 */
package com.fenlerel.msdict.viewer;

import com.fenlerel.asnView.IMSVImage;

public class CachedMSVImage implements IMSVImage {
	private int _imageID = 0;
	/**
	 * The first instance receives 1, matching this starting value.
	 */
	private static int _firstImageID = 1;
	private static int _lastImageID = 0;

	private int _imageWidth = 0;
	private int _imageHeight = 0;

	private int _imageSize = 0;
	private String _query;

	private boolean _isDownoaded = false;

	private Object _image = null;
	
	/**
	 * A non-null image marks the entry as downloaded at once.
	 */
	public CachedMSVImage(Object image, int aWidth, int aHeight, int aSize, String query) {
		super();
		_imageWidth = aWidth;
		_imageHeight = aHeight;
		_imageSize = aSize;
		_image = image;
		_query = query;
		
		if (_image != null)
			_isDownoaded = true;
		_lastImageID++;
		_imageID = _lastImageID;
	}

	public CachedMSVImage(String url) {
		super();
		_imageWidth = 0;
		_imageHeight = 0;
		_image = null;
		_query = url;
		
		_lastImageID++;
		_imageID = _lastImageID;
	}
	
	public int getWidth() {
		// A placeholder reports the default image's width, so layout reserves room for the picture
		// that replaces it; with no default it reports 0.
		return _imageWidth > 0 ? _imageWidth : (_defaultImage != null ? _defaultImageWidth : 0);
	}

	public int getHeight() {
		return _imageHeight > 0 ? _imageHeight : (_defaultImage != null ? _defaultImageHeight : 0);
	}

	public int getSize() {
		// After releaseImage this is 0, even if setSize was called earlier.
		return _image != null ? _imageSize : 0;
	}

	public void setWidth(int width) {
		_imageWidth = width;
	}

	public void setHeight(int height) {
		_imageHeight = height;
	}

	public void setSize(int size) {
		_imageSize = size;
	}

	/**
	 * @return the image
	 */
	public Object getImage() {
		// There are three states. A held image is returned. An entry not yet downloaded returns
		// the default, which may be null. An entry that is downloaded but empty returns null,
		// which DrawImage treats as a signal to load it again.
		return _image != null ? _image : !_isDownoaded ? _defaultImage : null;
	}

	/**
	 * @param image the image to set
	 */
	public void setImage(Object image) {
		this._image = image;
	}
	
	void releaseImage() {
		// The downloaded flag is left set, so getImage returns null afterwards and not the
		// default.
		_imageSize = 0;
		_image = null;
	}
	
	/**
	 * @return the _isDownoaded
	 */
	public boolean isDownloaded() {
		return _isDownoaded;
	}

	/**
	 * @param isDownoaded the _isDownoaded to set
	 */
	void setDownloaded(boolean isDownoaded) {
		this._isDownoaded = isDownoaded;
	}

	/**
	 * @return the _imageID
	 */
	public int getID() {
		return _imageID;
	}

	private static Object _defaultImage = null;
	private static int _defaultImageWidth = 0;
	private static int _defaultImageHeight = 0;
	

	public static Object GetDefaultImage() {
		return _defaultImage;
	}

	public static void SetDefaultImage(Object image, int aWidth, int aHeight) {
		// Only the first call takes effect; later defaults are ignored.
		if (_defaultImage == null) {
			_defaultImage = image;
			_defaultImageWidth = aWidth;
			_defaultImageHeight = aHeight;
		}
	}

	static int GetFirstImageID() {
		return _firstImageID;
	}

	static int GetLastImageID() {
		return _lastImageID;
	}

	/**
	 * @return the _query
	 */
	public String getQuery() {
		return _query;
	}
}
