package com.fenlerel.msdict.dictionary.v2;

import com.fenlerel.msdict.dictionary.DictionaryCorruptedException;

import java.io.IOException;

/**
 * Interface for a Dictionary database which can be cached in whole or in part
 * to the local cache.
 * 
 * <p>
 * All record indeces are 0-based.
 * </p>
 * 
 * @see IDictionaryDbBase
 */
public interface IDictionaryDb extends IDictionaryDbBase {
	/**
	 * Caches a record to the local cache, if it is not in the cache yet.
	 * The method might return as soon as the record is in the cache or
	 * wait until the record is fully cached.
	 * 
	 * <p>
	 * Important: it could be that the internal start writing of the record is
	 * done in a different thread. That means that when this method returns
	 * subsequently the Read method might throw a DictionaryInProgressException
	 * which is when the internal writing is active and the amount of data
	 * written so far is not enough to fill the buffer passed to the Read
	 * method. If the method call waits until the whole write is finished, then
	 * the DictionaryInProgressException is never thrown.
	 * </p>
	 * 
	 * @param record
	 *            the required record
	 * 
	 * @throws DictionaryCorruptedException
	 * @throws DictionaryChangedException
	 * @throws IOException
	 */
	public void Cache(int record)
			throws DictionaryCorruptedException, DictionaryChangedException,
			IOException;

	/**
	 * Returns whether a record is cached.
	 * 
	 * @param record
	 *            the quiried record
	 * 
	 * @return true if the record is cached, false otherwise
	 */
	public boolean IsCached(int record);

	/**
	 * Returns whether there is a cache operation in progress for the current
	 * database.
	 * 
	 * @return true if there is a cache operation in progress for the current
	 *         database, false otherwise
	 */
	public boolean IsCaching();

	/**
	 * Returns whether the whole database has been cached.
	 * 
	 * @return whether the whole database has been cached.
	 * 
	 * @see #IsCached(int)
	 */
	public boolean IsWholeDbCached();
}
