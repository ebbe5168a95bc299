package com.fenlerel.msdict.dictionary.v2;

import com.fenlerel.msdict.dictionary.DictionaryCorruptedException;

import java.io.IOException;

/**
 * Base interface that is implemented by all database wrappers that read data
 * from the Dictionary databases like words, texts, images, sounds and
 * authorization data.
 */
public interface IDictionaryDbBase {
	/**
	 * 
	 * Returns the total number of records in the database
	 * 
	 * @return the number of recods or -1 if error
	 * 
	 * @throws DictionaryCorruptedException
	 * @throws IOException
	 */
	public int RecordCount() throws DictionaryCorruptedException, IOException;

	/**
	 * Returns the length in bytes of the particular record
	 * 
	 * @param record
	 *            the quiried record index
	 * 
	 * @return the length in bytes of the record or -1 on failure.
	 * 
	 * @throws DictionaryCorruptedException
	 * @throws IOException
	 */
	public int RecordLength(int record)
			throws DictionaryCorruptedException, IOException;

	/**
	 * Reads a piece of data from a particular record
	 * 
	 * <p>
	 * If data from the required record is not in the local cache, then a
	 * DictionaryInProgressException is thrown.
	 * </p>
	 * 
	 * @param record
	 *            the record index
	 * @param offsetInRecord
	 *            the offset in the record
	 * @param buf
	 *            the output buffer
	 * 
	 * @return the number of bytes read or 0 if EOF
	 * 
	 * @throws DictionaryCorruptedException
	 * @throws IOException
	 * 
	 * @see DictionaryInProgressException
	 * @see IDictionaryDb#Cache(int)
	 */
	public int Read(int record, int offsetInRecord, byte[] buf)
			throws DictionaryCorruptedException, IOException;

	/**
	 * Releases the database. RawDataReaderImpl.Release only drops its reference and never calls
	 * this, so closing stays with whoever opened it.
	 */
	public void close() throws IOException;
}
