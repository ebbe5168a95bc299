/*
 * Decides whether a dictionary word has audio by using a word list kept in local cache storage,
 * downloading it on a background thread when no stored copy exists. Initialisation either opens
 * the stored list and sort data, or starts an Operation that fetches the sort data and then the
 * list, and hands the result to listReceived, which builds the TDictWordListCache and reports to
 * the engine callback. The fields _thread, _bListIsEmpty and _cache are written by the worker and
 * read by hasWord on other threads, so hasWord answers E_WordMissing while _thread is set.
 */
package com.fenlerel.tdict.server;

import com.fenlerel.debug.DebugUtils;
import com.fenlerel.msdict.dictionary.DictionaryException;
import com.fenlerel.msdict.viewer.engine.MSDictEngineBase;
import com.fenlerel.tdict.base.MSTalkingDictionaryManager.EWordState;
import com.fenlerel.tdict.base.TDictCmpDataStorageBase;
import com.fenlerel.tdict.base.TDictErrorIds;
import com.fenlerel.tdict.base.TDictException;
import com.fenlerel.tdict.base.TDictServerConnection;
import com.fenlerel.tdict.base.TDictWordListStorageBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class TDictWordList
{
	/**
	 * Null until a non-empty list is opened or downloaded; listReceived sets it on the worker
	 * thread.
	 */
	protected volatile TDictWordListCache	_cache;

	protected MSDictEngineBase			_callback;
	/**
	 * Set true for a stored empty list and, on the worker, for the whole list request until an
	 * audio word list body is read.
	 */
	protected volatile boolean			_bListIsEmpty = false;
	protected String					_uri;
	protected QueryBuilder				_qBuilder;
	protected volatile Thread			_thread;

	///////////////////////////////////////////////////////

	protected void _initialize (MSDictEngineBase callback, QueryBuilder qBuilder, String uri)
	{
		try
		{
			// A list initialised again closes the storage of its previous cache and drops it.
			if (_cache != null)
				_cache._wordsFile.close ();
			_cache = null;

			TDictWordListStorageBase wordsFile = null;
			try
			{
				// Any IOException while opening leaves wordsFile null, which sends control to the
				// download branch.
				wordsFile = callback.getCacheFactory().openExistingWordListStorage (uri);
			}
			catch (IOException e)
			{
			}

			// Opened in both branches: read through get() for a stored list, or reset and handed
			// to the worker to be filled.
			TDictCmpDataStorageBase strCmpData = callback.getCacheFactory().openExistingStrCmpDataStorage (uri);

			if (wordsFile != null)
			{
				// An empty stored list means the server had no words. No cache is built, so its
				// storage is closed, and hasWord answers 1.
				if (wordsFile.isEmpty ())
				{
					_bListIsEmpty = true;
					wordsFile.close ();
				}
				else
				{
					// Success with a stored list is not reported to the callback; on this path
					// only the exception handlers below call audioWordListInitFinished.
					_cache = new TDictWordListCache (wordsFile, strCmpData.get());
				}
			}
			else
			{
				// These must be set before getListFromServer, since Operation is built from
				// _callback, and listReceived and createEmptyCache read _callback and _uri.
				_callback = callback;
				_qBuilder = qBuilder;
				_uri = uri;

				strCmpData.reset ();
				getListFromServer (qBuilder, strCmpData);
			}
		}
		catch (TDictException e)
		{
			callback.audioWordListInitFinished (e);
		}
		catch (DictionaryException e)
		{
			callback.audioWordListInitFinished (e);
		}
		catch (IOException e)
		{
			callback.audioWordListInitFinished (e);
		}
	}

	class Operation implements Runnable
	{
		private MSDictEngineBase _callback;
		private QueryBuilder _queryBuilder;
		private TDictCmpDataStorageBase _strCmpData;

		Operation (MSDictEngineBase callback, QueryBuilder queryBuilder, TDictCmpDataStorageBase strCmpData)
		{
			_callback = callback;
			_queryBuilder = queryBuilder;
			_strCmpData = strCmpData;
		}

		public void run ()
		{
			byte[] strCmpData = null;
			InputStream	inStream = null;
			ByteArrayOutputStream	out = null;

			// First request, for sort data: no content type aborts with ERR_CONNECTION, and any
			// type other than sort data is closed unread, leaving strCmpData null.
			String query = _queryBuilder.buildQueryForStrCmp ();
			TDictServerConnection connection = null;
			try
			{
				connection = _callback.getServerConnectionFactory().createConnection ();
				connection.openConnection (query);
				String contentType = connection.getContentType ();

				ResponseContentType responseContentType = new ResponseContentType (contentType);

				if (responseContentType.isNull())
				{
					try { connection.closeConnection (); } catch (IOException ce) { }
					TDictException e = new TDictException (TDictErrorIds.ERR_CONNECTION);
					listReceived (null, null, e);
					return;
				}
				else if (responseContentType.isStrCmpData ())
				{
					inStream = connection.getInputStream ();
					byte[] readBuffer = new byte[1024];

					out = new ByteArrayOutputStream ();

					// I need to add the header in order to convert it
					// to StrCmpData.
					out.write (new byte[] {(byte)'S', (byte)'O', (byte)'R', (byte)'T', (byte)'R', (byte)'S', (byte)'C', (byte)'S'});

					int readed = 0;
					while (readed != -1)
					{
						readed = inStream.read (readBuffer);
						if (readed != -1)
							out.write (readBuffer, 0, readed);
					}

					// The result is the header followed by the whole body; out is nulled so the
					// check at the end of run does not take this buffer for a received list.
					strCmpData = out.toByteArray ();
					out = null;

					DebugUtils.Assert ("SORTRSCS".compareTo(new String (strCmpData, 8, 8)) != 0);

					_strCmpData.set (strCmpData);
				}
				connection.closeConnection ();
			}
			catch (IOException exc)
			{
				if (inStream != null)
					try { inStream.close (); } catch (IOException ce) { }
				listReceived (null, null, exc);
				return;
			}

			// Second request, for the word list: only an audio word list leaves out non-null, an
			// empty list creates an empty cache under _uri, and any other type becomes a
			// TDictException.
			query = _queryBuilder.buildQueryForList ();
			TDictException ex = null;
			try
			{
				connection = _callback.getServerConnectionFactory().createConnection ();
				connection.openConnection (query);

				// Cleared again only when a list body is read, so a null, plain, empty or invalid
				// answer leaves the list marked empty.
				_bListIsEmpty = true;

				String contentType = connection.getContentType ();
				ResponseContentType responseContentType = new ResponseContentType (contentType);

				if (responseContentType.isNull())
				{
					throw new TDictException (TDictErrorIds.ERR_CONNECTION);
				}
				else if (responseContentType.isPlain())
				{
					responseContentType.processError (connection);
				}
				else if (responseContentType.isAudioWordList())
				{
					inStream = connection.getInputStream ();
					out = readResponse (inStream);
					_bListIsEmpty = false;
				}
				else if (responseContentType.isEmptyWordList())
				{
					_callback.getCacheFactory().createEmptyCache (_uri);
				}
				else
					throw new TDictException (TDictErrorIds.ERR_INVALIDRESPONSE);
				connection.closeConnection();
			}
			catch (IOException exc)
			{
				ex = new TDictException (TDictErrorIds.ERR_GETLISTFAILURE, exc.getMessage());
			}
			catch (TDictException e)
			{
				ex = e;
				// An answer whose body is not read still holds its connection.
				try { connection.closeConnection (); } catch (IOException ce) { }
			}
			finally
			{
				if (inStream != null)
					try { inStream.close(); } catch (IOException e) { ex = new TDictException (TDictErrorIds.ERR_GETLISTFAILURE, e.getMessage()); }
			}

			// A body is passed on as an in-memory stream along with the sort data; otherwise only
			// the error goes on, which is null for an empty list.
			if (out != null)
			{
				InputStream in = new ByteArrayInputStream (out.toByteArray());
				listReceived (in, strCmpData, ex);
			}
			else
				listReceived (null, null, ex);
		}
	}

	void getListFromServer (QueryBuilder qBuilder, TDictCmpDataStorageBase strCmpData)
	{
		DebugUtils.Assert (_thread == null);

		Operation oper = new Operation (_callback, qBuilder, strCmpData);
		_thread = new Thread (oper);
		_thread.setPriority (Thread.MIN_PRIORITY);
		_thread.start ();
	}

	////////////////////////////////////////////////////////////////////////////////////

	public int hasWord (String word)
	{
		// Once no download runs and the list is not empty, a missing cache (for example after a
		// failed sort-data request) yields E_WordSingle.
		if (isProcessing () || _bListIsEmpty)
			return EWordState.E_WordMissing;

		if (_cache == null)
			return EWordState.E_WordSingle;
		else
			return _cache.hasWord (word);
	}

	public void initialize (MSDictEngineBase callback, String pathOfDictionary)
	{
		// Both overloads use the dictionary path as the cache key; only the query builder differs.
		_initialize (callback, new QBuilderByPath(pathOfDictionary), pathOfDictionary);
	}

	public void initialize (
		MSDictEngineBase callback, String pathOfDictionary,
		short pubId, short prodId, short siteId, short bundleId,
		int version, String languageId)
	{
		_initialize (
			callback,
			new QBuilderByProps (
				pathOfDictionary, languageId, pubId, prodId,
				siteId, bundleId, version
			),
			pathOfDictionary
		);
	}

	boolean isProcessing ()
	{
		return _thread != null;
	}

	void listReceived (InputStream in, byte[] strCmpData, Throwable e)
	{
		// Storage and cache are built only for a received body with no error, and a failure there
		// becomes the error that is reported.
		Throwable err = e;
		if (in != null && e == null)
		{
			try
			{
				TDictWordListStorageBase wordsFile = _callback.getCacheFactory().createWordListStorage (_uri, in);
				_cache = new TDictWordListCache (wordsFile, strCmpData);
			}
			catch (IOException ex)
			{
				err = ex;
			}
			catch (TDictException te)
			{
				err = te;
			}
			catch (DictionaryException de)
			{
				err = de;
			}
		}
		// Cleared after the cache is built (so hasWord never sees the download over and no cache
		// yet) and before the callback runs (so hasWord no longer answers 1 there).
		_thread = null;
		if (_callback != null)
			_callback.audioWordListInitFinished (err);
	}

	/**
	 * Reads the stream to its end in 4096-byte chunks and closes it; an empty body gives an empty
	 * buffer.
	 */
	ByteArrayOutputStream readResponse (InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream ();

		byte[] readBuffer = new byte[4096];
		int readed = 0;
		while (readed != -1)
		{
			readed = in.read (readBuffer);
			if (readed != -1)
				out.write (readBuffer, 0, readed);
		}

		in.close ();

		return out;
	}
}
