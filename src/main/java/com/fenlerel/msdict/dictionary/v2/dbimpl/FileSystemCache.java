/*
 * Keeps each record as a file named REC_ plus its index, in a folder derived from the dictionary
 * URL under a cache root. A HEADER file in the same folder holds a version, the record count, an
 * optional timestamp and the downloading mode. The constructor reads the header, and every setter
 * of a header value rewrites the whole file. The index and size of the last record written or
 * measured are remembered, so length and presence checks for that record skip the disk. Public
 * instance methods are synchronized on the cache object.
 */
package com.fenlerel.msdict.dictionary.v2.dbimpl;

import com.fenlerel.debug.DebugUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;

public class FileSystemCache implements DictionaryDbCache
{
	static final String	TAG						= "[FileSystemCache] ";

	File				_cacheFolder		= null;
	/**
	 * -1 means no record is remembered; when set, the file for that index was written or found.
	 */
	int					_currentRecordIndex	= -1;
	int					_currentRecordSize;
	int					_downloadingMode;
	/**
	 * Stays -1 until a header is read or a count is set.
	 */
	int					_recordCount						= -1;
	String				_timestamp							= null;

	public FileSystemCache( String url, String cacheRoot ) throws IOException
	{
		_cacheFolder = new File( cacheRoot + cacheFolder( url ) );
		loadHeader();
	}

	public static String cacheFolder( String url )
	{
		final String SEP = "/";
		String t;

		/* Get protocol selector before :// */

		int prot = url.indexOf(":");
		if ( prot >= 0 )
		{ // the protocol is specified
		  // remove "://" or "//"
			prot++;
			while ( url.charAt( prot ) == '/' )
			{
				prot++;
			}
			t = url.substring( prot );
		}
		else
		{ // the protocol is not specified we will use whole URL as the folder name
			t = url;
		}

		// replace possible path (and query) separators with '.'
		t = t.replace( '/', '.' );
		t = t.replace( '?', '.' );

		return SEP + t + SEP;
	}

	/**
	 * Deletes depth-first, so each folder is emptied before its own delete call; a non-empty
	 * folder cannot be deleted.
	 */
	protected static void clear( File file )
	{
		if ( file.isDirectory() )
		{
			File[] files = file.listFiles();
			for ( int i = 0; i < files.length; i++ )
			{
				clear( files[ i ] );
			}
		}
		file.delete();
	}

	public static void clear( String cacheFolder )
	{

		File cacheFolderFile = new File( cacheFolder );
		if ( cacheFolderFile.exists() )
		{
			clear( cacheFolderFile );
		}
	}

	/**
	 * Resolves the same folder the constructor uses for this URL and root.
	 */
	public static void clear( String url, String cacheRoot )
	{
		clear( cacheRoot + cacheFolder( url ) + "/" );
	}

	public void close()
	{
	}

	/**
	 * Field order must match loadHeader: version, count, a presence flag followed by the timestamp
	 * only when it is non-null, then mode. Opening FileOutputStream truncates any previous header.
	 */
	void flushHeader() throws IOException
	{
		try
		{
			DebugUtils.debug( TAG, "flushHeader()" );
			_cacheFolder.mkdirs();
			File f = new File( _cacheFolder, "HEADER" );
			if ( !f.exists() )
			{
				f.createNewFile();
			}
			FileOutputStream fos = new FileOutputStream( f );
			try
			{
				DataOutputStream dos = new DataOutputStream( fos );

				final int VERSION = 1;

				try
				{
					dos.writeInt( VERSION );

					dos.writeInt( _recordCount );

					if ( _timestamp == null )
					{
						dos.writeBoolean( false );
					}
					else
					{
						dos.writeBoolean( true );
						dos.writeUTF( _timestamp );
					}
					dos.writeInt( _downloadingMode );
				}
				finally
				{
					dos.close();
				}
			}
			finally
			{
				fos.close();
			}
		}
		catch( IOException e )
		{
			throw e;
		}
	}

	/**
	 * Counts only files starting with "REC_", so HEADER is excluded; a folder that does not exist
	 * yet gives 0.
	 */
	public synchronized int getChachedRecordsCount()
	{
		if ( _cacheFolder.exists() )
		{
			FilenameFilter filter = new FilenameFilter()
			{
				public boolean accept( File dir, String name )
				{
					return name.startsWith( "REC_" );
				}
			};
			return _cacheFolder.list( filter ).length;
		}
		else
		{
			return 0;
		}
	}

	public synchronized int getDownloadingMode()
	{
		return _downloadingMode;
	}

	public synchronized int getRecordLength( int record ) throws IOException
	{
		if ( record == _currentRecordIndex )
		{
			return _currentRecordSize;
		}
		else
		{
			// The remembered index is cleared before measuring, so a failure cannot pair this
			// index with an old size. A missing file measures as length 0 and is not remembered.
			_currentRecordIndex = -1;
			File f = new File( _cacheFolder, recordName( record ) );
			_currentRecordSize = (int)f.length();
			if ( f.exists() )
				_currentRecordIndex = record;
			return _currentRecordSize;
		}

	}

	public synchronized int getRecordsCount()
	{
		return _recordCount;
	}

	public synchronized String getTimestamp()
	{
		return _timestamp;
	}

	/**
	 * A remembered index always belongs to a written or found file, so it answers true without a
	 * disk check.
	 */
	public synchronized boolean hasRecord( int record )
	{
		if ( record == _currentRecordIndex )
			return true;
		else
			return new File( _cacheFolder, recordName( record ) ).exists();
	}

	/**
	 * Reads in the order flushHeader writes and ignores the version. Any IOException, including a
	 * missing HEADER, is swallowed; fields read before the failure keep their new values, and the
	 * others keep their defaults.
	 */
	synchronized void loadHeader()
	{
		try
		{
			DebugUtils.debug( TAG, "loadHeader()" );
			FileInputStream fis = new FileInputStream( new File( _cacheFolder, "HEADER" ) );
			try
			{
				DataInputStream dis = new DataInputStream( fis );

				try
				{
					// header version, not checked
					dis.readInt();
					_recordCount = dis.readInt();
					_timestamp = null;
					if ( dis.readBoolean() )
					{
						_timestamp = dis.readUTF();
					}
					_downloadingMode = dis.readInt();
				}
				finally
				{
					dis.close();
				}
			}
			finally
			{
				fis.close();
			}
		}
		catch( IOException e )
		{
		}
	}

	/**
	 * A missing record file throws FileNotFoundException. The result comes from one read call, so
	 * it may be fewer than buf.length bytes, or -1 when offset is at or past the end.
	 */
	public synchronized int readRecord( int record, int offset, byte[] buf ) throws IOException
	{
		File f = new File( _cacheFolder, recordName( record ) );
		FileInputStream fis = new FileInputStream( f );
		try
		{
			fis.skip( offset );
			return fis.read( buf );
		}
		finally
		{
			fis.close();
		}
	}

	String recordName( int record )
	{
		return "REC_" + Integer.toString( record );
	}

	/**
	 * The header is rewritten only when the mode actually changes.
	 */
	public synchronized void setDownloadingMode( int downloadingMode ) throws IOException
	{
		if ( _downloadingMode != downloadingMode )
		{
			_downloadingMode = downloadingMode;
			flushHeader();
		}
	}

	/**
	 * Overwrites any existing file of this index; the remembered index and size change only after
	 * the write succeeds.
	 */
	public synchronized void setRecord( int record, byte[] buf ) throws IOException
	{
		_cacheFolder.mkdirs();
		File f = new File( _cacheFolder, recordName( record ) );
		f.createNewFile();
		FileOutputStream fos = new FileOutputStream( f );
		try
		{
			fos.write( buf );
			_currentRecordIndex = record;
			_currentRecordSize = buf.length;
		}
		finally
		{
			fos.close();
		}
	}

	public synchronized void setRecordsCount( int recordsCount ) throws IOException
	{
		_recordCount = recordsCount;
		flushHeader();
	}

	public synchronized void setTimestamp( String timestamp ) throws IOException
	{
		_timestamp = timestamp;
		flushHeader();
	}
}
