/*
 * Contract for storing dictionary records by integer index, together with header values: total
 * record count, a timestamp string and a downloading mode. FileSystemCache and RamCache implement
 * it.
 */
package com.fenlerel.msdict.dictionary.v2.dbimpl;

import java.io.IOException;

public interface DictionaryDbCache
{
	void close();
	int getChachedRecordsCount();
	int getDownloadingMode();
	int getRecordLength( int record ) throws IOException;
	int getRecordsCount();
	String getTimestamp();
	boolean hasRecord( int record );
	/**
	 * Copies bytes of the record, starting at offset, into buf and returns the count copied.
	 */
	int readRecord( int record, int offset, byte[] buf ) throws IOException;
	void setDownloadingMode( int downloadingMode ) throws IOException;
	void setRecord( int record, byte[] buf ) throws IOException;
	void setRecordsCount( int recordsCount ) throws IOException;
	void setTimestamp( String timestamp ) throws IOException;
}
