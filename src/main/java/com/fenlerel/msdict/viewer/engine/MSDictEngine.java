/*
 * Adapts MSDictEngineBase to Android by supplying factories, a charset converter, an audio player,
 * error reporting and a cache folder. Dictionaries are listed from the application's "dictionary"
 * XML resource. Caching and audio callbacks are reposted to a Handler, so base handling and UI
 * calls run on the thread that built the engine. setCacheFolder has to be called before a
 * dictionary is opened, because createDictionaryDb reads _cacheFolder. A whole download alternates
 * between downloadRecord, which caches one record, and cachingCompleted, which resumes it.
 */
package com.fenlerel.msdict.viewer.engine;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.debug.DebugUtils;
import com.fenlerel.msdict.MSVDocumentFactory.IMSVCharsetConverter;
import com.fenlerel.msdict.MSVDocumentFactory.IMSVFactory;
import com.fenlerel.msdict.MSVDocumentFactory.MSVCharsetConvertor;
import com.fenlerel.msdict.MSVDocumentFactory.MsvFactory;
import com.fenlerel.msdict.dictionary.DictionaryCorruptedException;
import com.fenlerel.msdict.dictionary.v2.DictionaryChangedException;
import com.fenlerel.msdict.dictionary.v2.DictionaryInProgressException;
import com.fenlerel.msdict.dictionary.v2.IDictionaryDb;
import com.fenlerel.msdict.dictionary.v2.dbimpl.FileSystemCache;
import com.fenlerel.msdict.dictionary.v2.dbimpl.WirelessDictionaryDB;
import com.fenlerel.msdict.viewer.DictDescriptor;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.tdict.base.MSPlayerInterface;
import com.fenlerel.tdict.base.TDictCacheFactory;
import com.fenlerel.tdict.base.TDictServerConnectionFactory;
import com.fenlerel.tdict.local.CacheFactoryAndroid;
import com.fenlerel.tdict.local.MSPlayerAndroid;
import com.fenlerel.tdict.local.ServerConnectionFactoryAndroid;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MSDictEngine extends MSDictEngineBase {
	Context _context;
	/**
	 * new Handler() binds to the Looper of the constructing thread, which must therefore have one.
	 */
	Handler _handler;
	MSPlayerAndroid _audioPlayer;

	String _cacheFolder = null;
	/**
	 * Set by parseDictionaryXml from the root tag; null when the root has no product-id.
	 */
	BundleInfo _bundleInfo = null;
	/**
	 * Optional listener; every use checks it for null.
	 */
	DownloadUI _downloadUI = null;
	MsvFactory _msvFactory;

	public static interface DownloadUI {
		public boolean askForDownload();

		public void setProgress(final int recordIndex, final int recordsCount);

		public void downloadStopped();
	}

	public static class BundleInfo {
		int _productId;
		int _siteId;

		public BundleInfo(int productId, int siteId) {
			_productId = productId;
			_siteId = siteId;
		}

		public int getProductId() {
			return _productId;
		}

		public int getSiteId() {
			return _siteId;
		}
	}

	public MSDictEngine(Context context, MSDEngineCallback callback) {
		super(callback);

		_msvFactory = new MsvFactory();
		_context = context;
		_handler = new Handler();
		_audioPlayer = new MSPlayerAndroid();
	}

	@Override
	public void cachingCompleted(IDictionaryDb db, Throwable throwable) {

		class CachingCompleted implements Runnable {
			WirelessDictionaryDB _db;
			Throwable _throwable;

			public CachingCompleted(WirelessDictionaryDB db, Throwable throwable) {
				_db = db;
				_throwable = throwable;
			}

			public void run() {

				// Base handling runs first; the rest applies only while this db is still the open
				// dictionary, so results for a closed or replaced db are dropped.
				MSDictEngine.super.cachingCompleted(_db, _throwable);

				if (_db != _dictionaryDb)
					return;

				if (_throwable != null) {
					// An in-progress error leaves the download running; any other error stops it
					// and downgrades a whole download to asking the user.
					if (!DictionaryInProgressException.class.isInstance(_throwable)) {
						if (_downloadUI != null)
							_downloadUI.downloadStopped();

						if (_db.getDownloadingMode() == WirelessDictionaryDB.DM_DOWNLOAD_WHOLE)
							_db.setDownloadingMode(WirelessDictionaryDB.DM_ASK_USER);
					}

					if (DictionaryChangedException.class.isInstance(_throwable)) {
						// The exception message carries the dictionary path, which is read before
						// closing so its cache can be cleared.
						String path = _throwable.getMessage();

						closeDictionary();

						FileSystemCache.clear(path, _cacheFolder);
					}
				} else {
					// downloading modes: 0 - not decided, 1 - stopped, 2 - downloading
					switch (_db.getDownloadingMode()) {
					case WirelessDictionaryDB.DM_ASK_USER:
						if (_downloadUI != null) {
							if (_downloadUI.askForDownload()) {
								_db.setDownloadingMode(WirelessDictionaryDB.DM_ON_DEMAND);
							}
						}
						break;
					case WirelessDictionaryDB.DM_ON_DEMAND:
						break;
					// Each finished record resumes the whole-dictionary download.
					case WirelessDictionaryDB.DM_DOWNLOAD_WHOLE:
						downloadRecord();
						break;
					default:
						DebugUtils.Assert(false);
					}
				}

			}
		}

		// Assumes the db is a WirelessDictionaryDB; the cast fails otherwise.
		_handler.post(new CachingCompleted((WirelessDictionaryDB) db, throwable));
	}

	public boolean canDownloadDictionary() {
		// False when no dictionary is open or every record is already cached.
		return _dictionary == null ? false : !_dictionaryDb.IsWholeDbCached();
	}

	@Override
	public void closeDictionary() {
		super.closeDictionary();

		// Factories are released after the base close, so the next open gets fresh ones.
		CacheFactoryAndroid.ReleaseFactory();
		ServerConnectionFactoryAndroid.ReleaseFactory();
	}

	@Override
	protected IMSVCharsetConverter createCharsetConvertor(String charset) {
		return new MSVCharsetConvertor(charset);
	}

	@Override
	protected IDictionaryDb createDictionaryDb(DictDescriptor dictDesc) throws Exception {
		// The cache is keyed by the dictionary URL inside _cacheFolder.
		FileSystemCache cache = new FileSystemCache(dictDesc.getUrl(), _cacheFolder);
		return new WirelessDictionaryDB(dictDesc.getUrl(), cache, this);
	}

	/**
	 * Opens the dictionary by id in whole-download mode; any failure goes to handleError and
	 * leaves no download running.
	 */
	public void downloadDictionary(String id) {
		try {
			DictDescriptor dictDesc = this.findDictionaryById(id);
			if (dictDesc == null)
				throw new Exception("Dictionary not found");

			closeDictionary();

			_dictionaryDb = createDictionaryDb(dictDesc);
			_audioServerURI = dictDesc.getAudioServerURI();
		} catch (Exception e) {
			handleError(e);
			return;
		}

		int recordCount;
		WirelessDictionaryDB db = (WirelessDictionaryDB) _dictionaryDb;
		try {
			recordCount = db.RecordCount();
		} catch (Exception e) {
			handleError(e);
			return;
		}

		db.setDownloadingMode(WirelessDictionaryDB.DM_DOWNLOAD_WHOLE);

		if (_downloadUI != null) {
			// Initial progress counts records already cached, though the scan restarts at record
			// 0.
			_downloadUI.setProgress(db.getChachedRecordsCount(), recordCount);
		}

		_nextRecordToDownload = 0;
		downloadRecord();
	}

	/**
	 * Index of the next record the whole download checks; it only grows during a run.
	 */
	int _nextRecordToDownload = 0;

	/**
	 * Trace with 3 records where 0 and 1 are cached: 0 and 1 are skipped through posted calls,
	 * Cache(2) starts, cachingCompleted calls back, 2 is now cached, the index reaches 3 and
	 * downloadStopped fires.
	 */
	void downloadRecord() {
		WirelessDictionaryDB db = (WirelessDictionaryDB) _dictionaryDb;

		if (db == null)
			return;
		
		// A request is in flight; its cachingCompleted will call here again.
		if (db.IsCaching())
			return;

		try {
			if (_nextRecordToDownload == db.RecordCount()) {

				if (_downloadUI != null)
					_downloadUI.downloadStopped();

			} else if (!db.IsCached(_nextRecordToDownload)) {
				db.Cache(_nextRecordToDownload);
			} else {
				_nextRecordToDownload++;

				if (_downloadUI != null) {
					_downloadUI.setProgress(_nextRecordToDownload, db.RecordCount());
				}

				// The next step is posted instead of called directly, so long runs of cached
				// records do not deepen the stack.
				Runnable runnable = new Runnable() {
					public void run() {
						downloadRecord();
					}
				};

				_handler.post(runnable);
			}
		} catch (Exception e) {
			handleError(e);
		}
	}

	/**
	 * Returns an empty array when the package has no dictionary resource, and null after reporting
	 * an error, including a malformed number in the XML.
	 */
	public DictDescriptor[] enumerateDictionaries() {
		DictDescriptor result[];
		Vector<DictDescriptor> list = new Vector<DictDescriptor>();

		try {
			loadDictInfoFromRes(_context.getPackageName(), list);

			result = new DictDescriptor[list.size()];
			list.copyInto(result);

		} catch (Exception e) {
			handleError(e);
			result = null;
		}

		return result;
	}

	@Override
	public MSPlayerInterface getAudioPlayer() {
		return _audioPlayer;
	}

	public BundleInfo getBundleInfo() {
		return _bundleInfo;
	}

	@Override
	public TDictCacheFactory getCacheFactory() {
		return CacheFactoryAndroid.GetFactory(this);
	}

	public String getCacheFolder() {
		return _cacheFolder;
	}

	/**
	 * A zero bundle id falls back to the product id; e.g. bundle 0 and product 12 give 12.
	 */
	public short getDictBundleId() {
		short result = _dictionary.BundleId();
		if (result == 0)
			result = _dictionary.ProductId();
		return result;
	}

	public MSVDocumentNode getDictCopyright() throws DictionaryCorruptedException {
		return _dictionary.LoadCopyright(createCharsetConvertor(_dictionary.Charset()));
	}

	public short getDictProductId() {
		return _dictionary.ProductId();
	}

	public short getDictSiteId() {
		return _dictionary.SiteId();
	}

	public MSVDocumentNode getDictTitle() throws DictionaryCorruptedException {
		return _dictionary.LoadTitle(createCharsetConvertor(_dictionary.Charset()));
	}

	/**
	 * The URL path serves as the id; null when nothing is open.
	 */
	public String getDictionaryId() {

		if (!hasOpenDictionary())
			return null;

		return _url.getPath();

	}

	@Override
	protected IMSVFactory getMSVFactory() {
		return _msvFactory;
	}

	public String getPublisher() {
		return _dictionary.Publisher();
	}

	@Override
	public TDictServerConnectionFactory getServerConnectionFactory() {
		return ServerConnectionFactoryAndroid.GetFactory();
	}

	@Override
	public String getStoragePathForAudio() {
		return getCacheFolder();
	}

	@Override
	protected void handleError(Throwable throwable) {
		MSDictApp.handleError(throwable);
	}

	/**
	 * Looks up res/xml/dictionary.xml in the given package; lookup failures are only printed and
	 * leave the list unchanged.
	 */
	private void loadDictInfoFromRes(String packageName, Vector<DictDescriptor> list) throws XmlPullParserException,
			IOException {
		XmlResourceParser xpp = null;
		try {
			PackageManager pm = _context.getPackageManager();
			Resources apkRes = pm.getResourcesForApplication(packageName);

			int apkResid;
			apkResid = apkRes.getIdentifier("dictionary", "xml", packageName);

			if (apkResid != 0)
				xpp = apkRes.getXml(apkResid);
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		}

		if (xpp != null) {
			Log.d(MSDictEngine.class.getName(), "Found resource xml in package " + packageName);
			try {
				parseDictionaryXml(xpp, list);
			} finally {
				xpp.close();
			}
		}

	}

	/**
	 * A root of <dictionaries product-id="5"> with one <dictionary name="A" url="u"/> gives
	 * BundleInfo(5, -1) and one descriptor with ids -1 and -1. Tags deeper than level 2 are
	 * ignored, and Integer.valueOf throws NumberFormatException on non-numeric ids.
	 */
	private void parseDictionaryXml(XmlPullParser xpp, Vector<DictDescriptor> list) throws XmlPullParserException,
			IOException {
		// nesting depth of the current tag
		int level = 0;

		for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;

			case XmlPullParser.END_DOCUMENT:
				break;

			case XmlPullParser.START_TAG:
				++level;
				String tag = xpp.getName();
				if (level == 1) {
					// Only the root tag is checked; other level-1 tags cannot occur in well-formed
					// XML.
					if (!tag.equals("dictionaries"))
						throw new XmlPullParserException("Expected \'dictionaries\' tag", xpp, null);

					int siteId = -1;
					int productId = -1;
					for (int i = 0; i < xpp.getAttributeCount(); ++i) {
						String name = xpp.getAttributeName(i);
						String value = xpp.getAttributeValue(i);

						if (name.equals("product-id"))
							productId = Integer.valueOf(value);
						else if (name.equals("site-id"))
							siteId = Integer.valueOf(value);
					}

					// Reset for each parse, so a root without product-id leaves no stale bundle.
					_bundleInfo = null;
					if (productId >= 0)
						_bundleInfo = new BundleInfo(productId, siteId);
				}

				if (level == 2 && tag.equals("dictionary")) {
					String name = null;
					String lang = null;

					String url = null;
					String serverUri = null;

					int siteId = -1;
					int productId = -1;

					for (int i = 0; i < xpp.getAttributeCount(); ++i) {
						String attrName = xpp.getAttributeName(i);
						String value = xpp.getAttributeValue(i);

						if (attrName.equals("product-id"))
							productId = Integer.valueOf(value);
						else if (attrName.equals("site-id"))
							siteId = Integer.valueOf(value);
						else if (attrName.equals("name"))
							name = value;
						else if (attrName.equals("lang"))
							lang = value;
						else if (attrName.equals("url"))
							url = value;
						else if (attrName.equals("audio-server-uri"))
							serverUri = value;
					}

					// name and url are required; lang, ids and audio server are optional.
					if (name == null)
						throw new XmlPullParserException("Expected \'name\' attribute", xpp, null);

					if (url == null)
						throw new XmlPullParserException("Expected \'url\' attribute", xpp, null);

					list.add(new DictDescriptor(name, lang, productId, siteId, url, serverUri));
				}

				break;

			case XmlPullParser.END_TAG:
				--level;
				break;
			}
		}
	}

	/**
	 * Clears the listener only if it is the one given, so a UI that has been replaced cannot
	 * remove its successor.
	 */
	public void removeDownloadUI(DownloadUI ui) {
		if (_downloadUI == ui)
			_downloadUI = null;
	}

	public static final int CACHE_LOCATION_CARD = 0;
	public static final int CACHE_LOCATION_PHONE = 1;

	/**
	 * Card uses a per-package folder on external storage, phone uses the app cache directory, and
	 * any other value throws IllegalArgumentException.
	 */
	public void setCacheFolder(int cacheLocation) {

		switch (cacheLocation) {
		case CACHE_LOCATION_CARD: {
			setCacheFolder(Environment.getExternalStorageDirectory() + "/Acme Apps/" + _context.getPackageName());
			break;
		}

		case CACHE_LOCATION_PHONE: {
			File cacheDir = _context.getCacheDir();
			setCacheFolder(cacheDir.getAbsolutePath());
			break;
		}

		default:
			throw new IllegalArgumentException();
		}
	}

	public void setCacheFolder(String cacheFolder) {
		_cacheFolder = cacheFolder;
	}

	public void setDownloadUI(DownloadUI ui) {
		_downloadUI = ui;
	}

	/**
	 * In on-demand mode cachingCompleted no longer resumes downloadRecord, which stops the whole
	 * download after the current record.
	 */
	public void stopDownloading() {
		((WirelessDictionaryDB) _dictionaryDb).setDownloadingMode(WirelessDictionaryDB.DM_ON_DEMAND);
	}

	@Override
	public void audioWordListInitFinished(final Throwable throwable) {

		class AudioWordListInitFinished implements Runnable {
			Throwable _throwable;

			AudioWordListInitFinished(Throwable throwable) {
				_throwable = throwable;
			}

			public void run() {
				MSDictEngine.super.audioWordListInitFinished(_throwable);
			}
		}

		// Repost so the base handling runs on the handler thread.
		_handler.post(new AudioWordListInitFinished(throwable));
	}

	@Override
	public void audioPlayingFinished(final Throwable throwable) {
		class AudioPlayingFinished implements Runnable {
			Throwable _thrw;

			AudioPlayingFinished(Throwable thrw) {
				_thrw = thrw;
			}

			public void run() {
				MSDictEngine.super.audioPlayingFinished(_thrw);
			}
		}

		// Same reposting as for word-list initialization.
		_handler.post(new AudioPlayingFinished(throwable));
	}

}
