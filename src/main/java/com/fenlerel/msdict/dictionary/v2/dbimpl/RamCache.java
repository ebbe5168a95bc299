/*
 * Holds one record at a time in memory, in a fixed 65535-byte buffer; storing a record replaces
 * the previous one. Both record counts are reported as 1, and the mode and timestamp live only in
 * fields.
 */
package com.fenlerel.msdict.dictionary.v2.dbimpl;

import java.io.EOFException;
import java.io.IOException;

public class RamCache implements DictionaryDbCache
{
	byte[]	_buf				= new byte[ 65535 ];
	int		_dataLen			= 0;
	int		_downloadingMode;
	int		_record				= -1;
	String	_timestamp			= null;

	public void close()
	{
		// nothing to do
	}

	public int getChachedRecordsCount()
	{
		// only one
		return 1;
	}

	public int getDownloadingMode()
	{
		return _downloadingMode;
	}

	/**
	 * Returns the held record's length whatever index is asked.
	 */
	public synchronized int getRecordLength( int record ) throws IOException
	{
		return _dataLen;
	}

	public int getRecordsCount()
	{
		return 1;
	}

	public String getTimestamp()
	{
		return _timestamp;
	}

	public synchronized boolean hasRecord( int record )
	{
		return record == _record;
	}

	/**
	 * Example: _dataLen 100, offset 40, buf of 32 copies bytes 40..71 and returns 32. An offset at
	 * or past the end throws EOFException instead of returning -1.
	 */
	public synchronized int readRecord( final int record, final int offset, final byte[] buf ) throws IOException
	{
		if ( _record != record )
			throw new EOFException();
		if ( offset >= _dataLen )
			throw new EOFException();

		int len = _dataLen - offset;
		if ( len > buf.length )
			len = buf.length;

		System.arraycopy( _buf, offset, buf, 0, len );
		return len;
	}

	public void setDownloadingMode( int downloadingMode )
	{
		_downloadingMode = downloadingMode;
	}

	public synchronized void setRecord( int record, byte[] buf ) throws IOException
	{
		// An oversized record is rejected before copying, so the previous record stays intact.
		if ( buf.length > _buf.length )
			throw new IOException( "Record too large." );
		System.arraycopy( buf, 0, _buf, 0, buf.length );
		_record = record;
		_dataLen = buf.length;
	}

	public void setRecordsCount( int recordsCount ) throws IOException
	{
		// not maintained, the count is always one
	}

	public void setTimestamp( String timestamp ) throws IOException
	{
		_timestamp = timestamp;
	}
}
