package com.fenlerel.msdict.viewer;

public class DictDescriptor {
	protected String _name;
	protected String _url;
	protected String _id;
	protected String _lang;
	protected int _siteId;
	protected int _productId;
	protected String _audioServerURI;

	public DictDescriptor(String name, String lang, int productId, int siteId,
			String url, String audioServerURI) {
		_url = url;
		_name = name;
		_lang = lang;
		_productId = productId;
		_siteId = siteId;
		_audioServerURI = audioServerURI;
		int idx = url.indexOf(":");
		if (idx >= 0) {
			idx++;
			while (url.charAt(idx) == '/') {
				idx++;
			}
			_id = url.substring(idx);
		} else
			_id = url;
		_id = _id.replace('/', '.');
		_id = _id.replace('?', '.');
	}

	public String getName() {
		return _name;
	}

	public String getUrl() {
		return _url;
	}

	public String getId() {
		return _id;
	}

	public String getLanguage() {
		return _lang;
	}

	public int getSiteId() {
		return _siteId;
	}

	public int getProductId() {
		return _productId;
	}
	
	public String getAudioServerURI() {
		return _audioServerURI;
	}
}
