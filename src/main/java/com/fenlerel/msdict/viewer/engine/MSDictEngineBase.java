/*
 * Subclasses supply the platform parts through the abstract methods: database, charset converter,
 * document factory, audio, error reporting and the dictionary list. exec resets the wait flags and
 * calls execute. execute loads a rec document at once, or opens the named dictionary when it
 * differs from the current one. It then turns a search into a phrase index and dispatches on the
 * article type. _pending and _pendingUrl tie a record wait to the later cachingCompleted, and
 * _playing ties an audio query to audioPlayingFinished.
 */
package com.fenlerel.msdict.viewer.engine;

import com.fenlerel.BoolRef;
import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.msdict.MSVDocumentFactory.IMSVCharsetConverter;
import com.fenlerel.msdict.MSVDocumentFactory.IMSVFactory;
import com.fenlerel.msdict.dictionary.v2.DictionaryInProgressException;
import com.fenlerel.msdict.dictionary.v2.DictionaryV2;
import com.fenlerel.msdict.dictionary.v2.IDictionaryDb;
import com.fenlerel.msdict.dictionary.v2.dbimpl.DictionaryDbCallback;
import com.fenlerel.msdict.dictionary.v2.url.Query;
import com.fenlerel.msdict.dictionary.v2.url.QueryBuilder;
import com.fenlerel.msdict.dictionary.v2.url.QueryParser;
import com.fenlerel.msdict.dictionary.v2.url.Uri;
import com.fenlerel.msdict.dictionary.v2.url.UriBuilder;
import com.fenlerel.msdict.dictionary.v2.url.UriParser;
import com.fenlerel.msdict.viewer.DictDescriptor;
import com.fenlerel.tdict.base.MSPlayerInterface;
import com.fenlerel.tdict.base.MSTalkingDictionaryManager;
import com.fenlerel.tdict.base.TDictCacheFactory;
import com.fenlerel.tdict.base.TDictServerConnectionFactory;

/**
 * Runs dictionary urls ("<dictionary id>?<query>#<anchor>", "?<query>" for the open dictionary, or
 * "rec://<record>/<offset>" for a table-of-contents target) and reports every result through the
 * MSDEngineCallback. A record that is not cached yet makes the operation wait: it runs again when
 * cachingCompleted arrives for the current database. All other errors go to handleError, and every
 * exec ends with operationCompleted; an audio query's ends when its playing does.
 */
public abstract class MSDictEngineBase implements DictionaryDbCallback {
	protected MSDEngineCallback _callback;
	protected DictionaryV2 _dictionary = null;
	protected IDictionaryDb _dictionaryDb = null;
	/** Path is the id of the dictionary that _dictionaryDb belongs to; closeDictionary keeps it. */
	protected Uri _url = null;
	protected String _audioServerURI = null;

	/**
	 * Set only after the DictionaryV2 is built, so it matches _dictionary whenever that is
	 * non-null.
	 */
	private DictDescriptor _descriptor = null;
	/**
	 * Filled lazily by getDictionaries; a null from enumerateDictionaries is not kept, so it is
	 * asked again next time.
	 */
	private DictDescriptor[] _dictionaries = null;
	private IMSVCharsetConverter _converter = null;
	private MSTalkingDictionaryManager _tdictMgr = null;
	/** An operation waits for a record; _pendingUrl is run again then, or null when only a phrase read waits. */
	private boolean _pending = false;
	private String _pendingUrl = null;
	/**
	 * Holds back operationCompleted until audioPlayingFinished; exec clears it, so playback from
	 * an older exec then sends nothing.
	 */
	private boolean _playing = false;

	public MSDictEngineBase(MSDEngineCallback callback) {
		_callback = callback;
	}

	protected abstract IMSVCharsetConverter createCharsetConvertor(String charset);

	/**
	 * Called from openDictionary only when no database for that id is open; a throw aborts the
	 * open and reaches handleError through exec.
	 */
	protected abstract IDictionaryDb createDictionaryDb(DictDescriptor dictDesc) throws Exception;

	protected abstract IMSVFactory getMSVFactory();

	protected abstract void handleError(Throwable throwable);

	public abstract TDictCacheFactory getCacheFactory();

	public abstract TDictServerConnectionFactory getServerConnectionFactory();

	public abstract MSPlayerInterface getAudioPlayer();

	public abstract String getStoragePathForAudio();

	public abstract DictDescriptor[] enumerateDictionaries();

	public DictDescriptor[] getDictionaries() {
		if (_dictionaries == null)
			_dictionaries = enumerateDictionaries();
		return _dictionaries == null ? new DictDescriptor[0] : _dictionaries;
	}

	public DictDescriptor findDictionaryById(String id) {
		for (DictDescriptor d : getDictionaries())
			if (d.getId().equals(id))
				return d;
		return null;
	}

	/**
	 * The other direction of the same product: returned only when the product has exactly two
	 * dictionaries.
	 */
	public DictDescriptor findRelatedDictionary(String id) {
		// Example: with A and B in one product, A gives B; with A, B and C, the second match
		// returns null below.
		DictDescriptor dict = findDictionaryById(id);
		DictDescriptor related = null;
		if (dict == null)
			return null;
		for (DictDescriptor d : getDictionaries()) {
			if (d != dict && d.getProductId() == dict.getProductId()) {
				if (related != null)
					return null;
				related = d;
			}
		}
		return related;
	}

	/**
	 * The dictionary of the same product whose source language is the given one.
	 */
	public DictDescriptor findRelatedDictionary(String id, String language) {
		// The dictionary itself can match when its own language is the one asked; the first match
		// in enumeration order wins.
		DictDescriptor dict = findDictionaryById(id);
		if (dict == null)
			return null;
		for (DictDescriptor d : getDictionaries())
			if (d.getProductId() == dict.getProductId() && language.equalsIgnoreCase(d.getLanguage()))
				return d;
		return null;
	}

	public boolean hasOpenDictionary() {
		return _dictionary != null;
	}

	public String getName() {
		return _dictionary == null ? null : _descriptor.getName();
	}

	public Uri getUri() {
		return _url;
	}

	/**
	 * Callers must have an open dictionary here and in hasSpecialTopics.
	 */
	public boolean isDictionarySpecialized() {
		return _dictionary.IsSpecialized();
	}

	public boolean hasSpecialTopics() {
		return _dictionary.HasSpecialTopics();
	}

	public boolean isCaching() {
		return _dictionaryDb != null && _dictionaryDb.IsCaching();
	}

	public int phraseCount() {
		return _dictionary == null ? 0 : _dictionary.PhraseCount();
	}

	/**
	 * Null while the phrase's record is being cached; operationCompleted follows when it is.
	 */
	public String getPhraseText(int index) {
		try {
			return _dictionary.PhraseText(index);
		} catch (DictionaryInProgressException e) {
			// A null url makes cachingCompleted send only operationCompleted, as there is no url
			// to run again.
			waitForRecord(null);
		} catch (Exception e) {
			handleError(e);
		}
		return null;
	}

	public MSTalkingDictionaryManager getTDictMgr() {
		return _tdictMgr;
	}

	public void playSound(String word) {
		if (_tdictMgr != null)
			_tdictMgr.sayWord(this, word);
	}

	public void closeDictionary() {
		_dictionary = null;
		_tdictMgr = null;
		// With _pending cleared and the field nulled before close, a later cachingCompleted for
		// the old database does nothing.
		_pending = false;
		IDictionaryDb db = _dictionaryDb;
		_dictionaryDb = null;
		if (db != null) {
			try {
				db.close();
			} catch (Exception e) {
				handleError(e);
			}
		}
	}

	public void exec(String url) {
		// A new exec drops whatever an earlier one waited for or played.
		_pending = false;
		_playing = false;
		try {
			execute(url);
		} catch (DictionaryInProgressException e) {
			// Returns without operationCompleted; cachingCompleted sends it, or runs the url
			// again, once the record is cached.
			waitForRecord(url);
			return;
		} catch (Throwable e) {
			handleError(e);
		}
		if (!_playing)
			_callback.operationCompleted();
	}

	private void waitForRecord(String url) {
		_pending = true;
		_pendingUrl = url;
		_callback.networkOperationStarted();
	}

	public void cachingCompleted(IDictionaryDb db, Throwable throwable) {
		// Results for another database, or with nothing waiting, are ignored.
		if (db != _dictionaryDb || !_pending)
			return;
		_pending = false;
		_callback.networkOperationFinnished();
		// A DictionaryInProgressException from caching counts as success: the url runs again and
		// may wait for a further record.
		if (throwable != null && !(throwable instanceof DictionaryInProgressException)) {
			handleError(throwable);
			_callback.operationCompleted();
		} else if (_pendingUrl != null)
			exec(_pendingUrl);
		else
			_callback.operationCompleted();
	}

	public void audioWordListInitFinished(Throwable throwable) {
		if (throwable != null)
			handleError(throwable);
		else
			_callback.listUpdated();
	}

	public void audioPlayingFinished(Throwable throwable) {
		if (throwable != null)
			handleError(throwable);
		// operationCompleted is sent here only while an audio exec has _playing set.
		if (_playing) {
			_playing = false;
			_callback.operationCompleted();
		}
	}

	private void execute(String url) throws Exception {
		UriParser uri = new UriParser();
		uri.Parse(url);
		if ("rec".equals(uri.getScheme())) {
			// The first two path characters are skipped and the rest split at '/': a path of
			// //12/340 gives record 12, offset 340.
			String[] pos = uri.getPath().substring(2).split("/");
			// Uses the open dictionary without opening one, and reports the url unchanged.
			_callback.loadDocument(null, _dictionary.LoadDocument(Integer.parseInt(pos[0]),
					Integer.parseInt(pos[1]), getMSVFactory(), _converter), url);
			return;
		}
		// A bare ?query url has no path and keeps the open dictionary; a path opens one only when
		// none is open or it names another.
		if (uri.getPath() != null && (_dictionary == null || !uri.getPath().equals(_url.getPath())))
			openDictionary(uri.getPath());
		// A url with only a dictionary id just opens it.
		if (uri.getQuery() == null)
			return;

		QueryParser query = new QueryParser();
		query.Parse(uri.getQuery());
		BoolRef exact = new BoolRef();
		int index = query.index();
		if (query.getLocationMethod() == Query.LOCATION_METHOD_SEARCH) {
			// Only the first phrase a form leads to is used; exact means at least one was found.
			if (query.operation() == Query.OPERATION_VARIANTS) {
				int[] variants = _dictionary.FindVariants(query.text());
				exact.value = variants.length > 0;
				if (exact.value)
					index = variants[0];
			} else
				index = _dictionary.FindPhrase(query.text(), exact);
		}

		switch (query.articleType()) {
		case Query.ARTICLE_TYPE_PHRASE_DEFINITION:
			// Locate and variant-list operations only scroll the list, even to the nearest phrase
			// of an inexact search.
			if (query.operation() == Query.OPERATION_LOCATE || query.operation() == Query.OPERATION_VARIANT_LIST) {
				_callback.scrollList(index);
			} else if (query.getLocationMethod() == Query.LOCATION_METHOD_SEARCH && !exact.value) {
				_callback.documentNotFound(url);
			} else {
				// The reported url opens the phrase by index and keeps the fragment, so loading it
				// again needs no search.
				QueryBuilder open = new QueryBuilder();
				open.setIndex(index);
				open.setOperation(Query.OPERATION_OPEN);
				// If either read waits for a record, the whole url runs again later.
				String text = _dictionary.PhraseText(index);
				MSVDocumentNode doc = _dictionary.LoadArticle(index, getMSVFactory(), _converter);
				_callback.loadDocument(text, doc, absoluteUrl(open.toString(), uri.getFragment()));
			}
			break;
		case Query.ARTICLE_TYPE_SPECIAL_TOPIC:
			// The document is null when the dictionary has no special topics; the query is kept as
			// given.
			_callback.loadDocument(null, _dictionary.LoadSpecialTopics(getMSVFactory(), _converter),
					absoluteUrl(uri.getQuery(), uri.getFragment()));
			break;
		case Query.RAW_DATA:
			_callback.imageLoaded(url, _dictionary.OpenData(index));
			break;
		case Query.WORD_AUDIO:
			// playSound does nothing without a manager, so only then does operationCompleted wait
			// for audioPlayingFinished.
			_playing = _tdictMgr != null;
			playSound(query.text());
			break;
		}
	}

	private String absoluteUrl(String query, String fragment) {
		UriBuilder result = new UriBuilder(_url);
		result.setQuery(query);
		result.setFragment(fragment);
		return result.toString();
	}

	private void openDictionary(String id) throws Exception {
		DictDescriptor dictDesc = findDictionaryById(id);
		if (dictDesc == null)
			throw new Exception("Dictionary not found: " + id);

		// A db left open for this id (an open that waits for a record, or downloadDictionary) is reused.
		if (_dictionaryDb == null || _url == null || !id.equals(_url.getPath())) {
			closeDictionary();
			_dictionaryDb = createDictionaryDb(dictDesc);
			UriBuilder url = new UriBuilder();
			url.setPath(id);
			_url = url;
		}
		_audioServerURI = dictDesc.getAudioServerURI();

		// May throw DictionaryInProgressException; the database stays open under _url for the
		// retry, and _descriptor and _converter keep their old values.
		_dictionary = new DictionaryV2(_dictionaryDb);
		_descriptor = dictDesc;
		_converter = createCharsetConvertor(_dictionary.Charset());

		if (_audioServerURI != null) {
			// Audio setup failures are reported but do not stop the dictionary from opening.
			try {
				_tdictMgr = new MSTalkingDictionaryManager();
				_tdictMgr.mainDictionaryChanged(this, _audioServerURI);
				_tdictMgr.setPlayer(getAudioPlayer());
			} catch (Exception e) {
				handleError(e);
			}
		}
		// Sent on every successful open, including the retry after a wait for a record.
		_callback.dictionaryChanged();
	}
}
