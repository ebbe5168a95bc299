/*
 * Holds CachedMSVImage objects by string ID and keeps their summed size under a limit. _imageKeys
 * records use order with the oldest first; addImage and setData move an ID to the end. When the
 * total goes over the limit, freeStorage releases image data from the oldest entries until it fits
 * again, leaving the entries themselves in the table. Changes run while holding the _images lock.
 */
package com.fenlerel.msdict.viewer;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ImageCache {
	/**
	 * 2 × 1024 × 1024 = 2,097,152, in the same units as getSize().
	 */
	private int _maxTotalSize = 1024 * 1024 * 2;
	private int _totalSize = 0;
	private Vector _imageKeys = new Vector();
	private Hashtable _images = new Hashtable();

	public ImageCache(){}

	public ImageCache(int maxTotalSize)
	{
		_maxTotalSize = maxTotalSize;
	}

	public void addImage(String ID, CachedMSVImage img)
	{
		synchronized (_images)
		{
			// An image already held under this ID is replaced, so its size no longer counts.
			CachedMSVImage old = (CachedMSVImage)_images.remove(ID);
			if (old != null)
				_totalSize -= old.getSize();
			if (img != null)
			{
				_totalSize += img.getSize();
				if (_totalSize > _maxTotalSize)
					freeStorage();
			}
			for (int i = 0; i < _imageKeys.size(); i++)
				if (((String)_imageKeys.elementAt(i)).compareTo(ID) == 0)
				{
					// remove the previous usage of this ID
					_imageKeys.removeElementAt(i);
				}
			_imageKeys.addElement(ID);
			_images.put(ID, img);
		}
	}

	public boolean containsKey(
			Object key)
	{
		synchronized (_images)
		{
			return _images.containsKey(key);
		}
	}

	/**
	 * Runs inside the caller's lock. Entries of size 0 are skipped. For example, with a limit of
	 * 100 and A = 60 and B = 50 in that order, the total of 110 drops to 50 after A is released,
	 * and the loop stops.
	 */
	void freeStorage()
	{
		for (int i = 0; i < _imageKeys.size(); i++)
		{
			String key = (String)_imageKeys.elementAt(i);
			CachedMSVImage img = (CachedMSVImage)_images.get(key);
			if (img != null && img.getSize() > 0)
			{
				_totalSize -= img.getSize();
				img.releaseImage();
				if (_totalSize <= _maxTotalSize)
					break;
			}
		}
	}

	public CachedMSVImage getCachedImage(String ID)
	{
		return (CachedMSVImage)_images.get(ID);
	}

	/**
	 * Each call drops at most one entry that is null or not yet downloaded.
	 */
	public void removeEmpryImage()
	{
		synchronized (_images)
		{
			Enumeration keys = _images.keys();
			while (keys.hasMoreElements())
			{
				String key = (String)keys.nextElement();
				CachedMSVImage img = (CachedMSVImage)_images.get(key);
				if (img == null || !img.isDownloaded())
				{
					_images.remove(key);
					break;
				}
			}
		}
	}

	public void removeImage(String key)
	{
		synchronized (_images)
		{
			CachedMSVImage img = (CachedMSVImage) _images.get(key);
			_totalSize -= img.getSize();
			_images.remove(key);
		}
	}

	public void setData(String ID, Object data, int width, int height, int size)
	{
		synchronized (_images)
		{
			CachedMSVImage img = (CachedMSVImage)_images.get(ID);
			// The old size is subtracted before the new data is set, so the total reflects only
			// the new size.
			_totalSize -= img.getSize();
			img.setImage(data);
			img.setWidth(width);
			img.setHeight(height);
			img.setSize(size);
			img.setDownloaded(true);
			_totalSize += img.getSize();

			for (int i = 0; i < _imageKeys.size(); i++)
				if (((String)_imageKeys.elementAt(i)).compareTo(ID) == 0)
				{
					// remove the previous usage of this ID
					_imageKeys.removeElementAt(i);
				}
			_imageKeys.addElement(ID);

			if (_totalSize > _maxTotalSize)
				freeStorage();
		}
	}
}
