/*
 * Serves dictionary records from a cache and fills that cache by downloading records on a
 * background thread. Cache starts a worker that fetches the record count when the cache holds no
 * records, then downloads the record. The worker compares the download's timestamp with the stored
 * one, stores the record, and reports to the callback. Read and RecordLength expect the record to
 * be cached already. close clears the cache under the object's lock; the worker checks for that
 * under the same lock and then quits without calling back.
 */
package com.fenlerel.msdict.dictionary.v2.dbimpl;

import com.fenlerel.debug.DebugUtils;
import com.fenlerel.msdict.dictionary.DictionaryCorruptedException;
import com.fenlerel.msdict.dictionary.v2.DictionaryChangedException;
import com.fenlerel.msdict.dictionary.v2.IDictionaryDb;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class WirelessDictionaryDB implements IDictionaryDb
{
	public static final int	DM_ASK_USER		= 0;
	public static final int	DM_DOWNLOAD_WHOLE	= 2;
	public static final int	DM_ON_DEMAND	= 1;
	private static final String TAG			= "[WirelessDictionaryDB] ";

	/**
	 * A RamCache is used when the constructor receives null.
	 */
	private DictionaryDbCache _cache = null;
	
	DictionaryDbCallback	_callback;
	private HttpRecordLoader	_recordLoader	= null;

	/**
	 * Set by Cache, then cleared by close or by the end of that same worker; IsCaching reports
	 * whether it is non-null.
	 */
	Thread		_thread	= null;

	public WirelessDictionaryDB( String url, DictionaryDbCache cache, DictionaryDbCallback callback ) throws IOException
	{
		_recordLoader = new HttpRecordLoader( url );
		_callback = callback;
		_cache = cache;
		if ( _cache == null )
			_cache = new RamCache();
	}

	/**
	 * Returns right after starting the thread; failures in the download go to the callback instead
	 * of being thrown. With a RamCache the cached count is always 1, so the count request is
	 * skipped.
	 */
	public void Cache( final int record ) throws DictionaryCorruptedException, DictionaryChangedException, IOException
	{
		class Operation implements Runnable
		{
			int _record;
			public Operation( int record )
			{
				_record = record;
			}

			public void run()
			{
				Exception error = null;
				try
				{
					// The initial capacity matches the RamCache limit; the stream grows past it if
					// needed.
					final int maxLen = 65535;
					ByteArrayOutputStream os = new ByteArrayOutputStream( maxLen );
					
					try
					{
						//
						// Load RecordCount
						//
						{
							int recordsCount = 0;
							synchronized( WirelessDictionaryDB.this )
							{
								// close may have run meanwhile; returning here skips the callback.
								if ( _cache == null ) return;
								recordsCount = _cache.getChachedRecordsCount();
							}
							if ( recordsCount == 0 )
							{
								// The network request runs outside the lock, so close is not
								// blocked by it.
								recordsCount = _recordLoader.LoadRecordCount();
								synchronized( WirelessDictionaryDB.this )
								{
									if ( _cache == null ) return;
									_cache.setRecordsCount( recordsCount );
								}
							}
						}
						
						//
						// Load the Record
						
						_recordLoader.LoadRecord( _record, os );
						final String newTimestamp = _recordLoader.getTimestamp();
						synchronized( WirelessDictionaryDB.this )
						{
							if ( _cache == null ) return;
							//
							// Check dictionary timestamp
							final String prevTimestamp = _cache.getTimestamp();
							// The first stored timestamp wins. A later mismatch throws
							// DictionaryChangedException, and the record is not stored.
							if ( prevTimestamp == null )
								_cache.setTimestamp( newTimestamp );
							else if ( newTimestamp.compareTo( prevTimestamp ) != 0 )
								throw new DictionaryChangedException( _recordLoader.getBaseUrl() );
							
							//
							// Write record to the database
							_cache.setRecord( _record, os.toByteArray() );
						}
					}
					finally
					{
						os.close();
					}
				}
				catch( Exception e )
				{
					// Only Exception is caught; an Error thrown by the worker skips the callback.
					error = e;
				}
				
				//
				// Cache complete callback
				downloadComplete( error );
			}
		}
		_thread = new Thread( new Operation( record ) );
		_thread.setPriority( java.lang.Thread.MIN_PRIORITY );
		_thread.start();

	}

	public boolean IsCached( int record )
	{
		return _cache.hasRecord( record );	
	}

	public boolean IsCaching()
	{
		return _thread != null;
	}

	/**
	 * With a FileSystemCache this compares REC_ files against the header count; with a RamCache it
	 * compares 1 with 1.
	 */
	public boolean IsWholeDbCached()
	{
		return _cache.getChachedRecordsCount() == _cache.getRecordsCount();
	}

	public int Read( final int record, final int offset, byte[] buf ) throws DictionaryCorruptedException, IOException
	{
		DebugUtils.debug( TAG, "Reading record #" + record + "." );
		DebugUtils.Assert( _cache.hasRecord( record ) );
		final int len = _cache.readRecord( record, offset, buf );
		DebugUtils.debug( TAG, "Record #" + record + " is read with length " + len + "." );
		return len;
	}

	public int RecordCount() throws IOException
	{
		return _cache.getRecordsCount();
	}

	public int RecordLength( int record ) throws DictionaryCorruptedException, IOException
	{
		DebugUtils.Assert( _cache.hasRecord( record ) );
		return _cache.getRecordLength( record );
	}

	
	/** 
	 * @see com.fenlerel.msdict.dictionary.v2.IDictionaryDb#close()
	 */
	public void close() throws IOException
	{
		// Uses the same lock as the worker, so the worker sees the null cache at its next check.
		synchronized ( this )
		{
			_cache.close();
			_cache = null;
			_thread = null;
		}
	}		

	/**
	 * Runs on the worker thread, so the callback does too.
	 */
	void downloadComplete( Throwable exception )
	{
		// A later Cache call may have replaced _thread; only its own end clears it.
		if ( _thread == Thread.currentThread() )
			_thread = null;
		_callback.cachingCompleted( this, exception );
	}

	public int getChachedRecordsCount()
	{
		return _cache.getChachedRecordsCount();
	}

	public int getDownloadingMode()
	{
		return _cache.getDownloadingMode();
	}

	/**
	 * An IOException from the cache is handed to DebugUtils.Assert(false) and not rethrown.
	 */
	public void setDownloadingMode( int downloadingMode )
	{
		try
		{
			_cache.setDownloadingMode( downloadingMode );
		} catch (IOException e)
		{
			DebugUtils.Assert( false );
		}
	}
}
