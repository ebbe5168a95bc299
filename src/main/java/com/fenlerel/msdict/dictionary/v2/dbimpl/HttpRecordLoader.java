/*
 * Fetches the record count and single records of a dictionary over URLConnection by appending
 * query parameters to a base URL. The parameters begin with '&', so they are added to a query the
 * base URL already carries. Each response is rejected unless its content type equals the matching
 * constant exactly. The header request also supplies the total dictionary length, and each record
 * request supplies the timestamp.
 */
package com.fenlerel.msdict.dictionary.v2.dbimpl;

import com.fenlerel.debug.DebugUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class HttpRecordLoader
{
	private static final int	BUFFER_LENGTH						= 4096;

	private static final String	HEADER_CONTENT_TYPE					= "aplication/x-msdict-header";

	private static final String	HEADER_PARAMETER					= "&header";
	private static final String	RECORD_CONTENT_TYPE					= "aplication/x-msdict-record";
	private static final String	RECORD_COUNT_HEADER_FIELD			= "X-MSDict-Record-Count";
	private static final String	RECORD_INDEX_PARAMETER				= "&record=";
	private static final String	TAG									= "[RecordHttpLoader] ";
	private static final String	WHOLE_DICT_LENGTH					= "X-MSDict-Total-Length";
	/**
	 * 0 until LoadRecordCount runs, and also when the server omits the length field.
	 */
	protected int				wholeDictSize;

	protected String	_baseUrl	= null;
	protected String	_timestamp	= null;

	public HttpRecordLoader( String baseUrl )
	{
		_baseUrl = baseUrl;
	}

	private int LoadRecCount( String url ) throws IOException
	{
		DebugUtils.debug( TAG, "Loading Record count:" + url );

		URL _url = new URL( url );

		// Open a connection to that URL.

		URLConnection ucon = _url.openConnection();
		ucon.connect();

		String contentType = ucon.getContentType();

		if ( contentType == null || !contentType.equals( HEADER_CONTENT_TYPE ) )
		{
			throw new IOException( "Invalid server response." );
		}

		int i = ucon.getHeaderFieldInt( RECORD_COUNT_HEADER_FIELD, -1 );
		if ( i <= 0 )
		{
			throw new IOException( "Invalid server response." );
		}

		wholeDictSize = ucon.getHeaderFieldInt( WHOLE_DICT_LENGTH, 0 );

		DebugUtils.debug( TAG, "Record count loaded successfully:" + url + ", RecordCount: " + i + "." );
		return i;
	}

	/**
	 * The timestamp is read before the content type check, so it changes even when the request
	 * then fails; a missing header becomes "n/a", so it is never null afterwards. Bytes are copied
	 * in 4096-byte chunks until read returns -1; os is not closed and stays with the caller.
	 */
	private void LoadRecordData( String url, OutputStream os ) throws IOException
	{
		DebugUtils.debug( TAG, "Loading record from: " + url );
		InputStream is = null;
		try
		{
			URL _url = new URL( url );

			URLConnection ucon = _url.openConnection();
			ucon.connect();

			// Read the result from the server.
			_timestamp = ucon.getHeaderField( "X-MSDict-Timestamp" );
			if ( _timestamp == null )
			{
				_timestamp = "n/a";
			}

			String contentType = ucon.getContentType();
			if ( contentType == null || !contentType.equals( RECORD_CONTENT_TYPE ) )
			{
				throw new IOException( "Cannot connect to server." );
			}

			is = ucon.getInputStream();
			final byte[] buf = new byte[ BUFFER_LENGTH ];
			int len = 0;
			while ( len != -1 )	// read data till read returns -1
			{
				len = is.read( buf );
				if ( len > 0 )
				{
					os.write( buf, 0, len );
				}

			}
		}
		finally
		{
			if ( is != null )
			{
				try
				{
					is.close();
				}
				catch( Exception e )
				{
				}
			}

		}
		DebugUtils.debug( TAG, "Record loaded successfully:" + url );
	}

	public int GetWholeDictLength()
	{
		return wholeDictSize;
	}

	/**
	 * Example: index 7 requests base URL + "&record=7".
	 */
	public void LoadRecord( int index, OutputStream os ) throws IOException
	{
		LoadRecordData( _baseUrl + RECORD_INDEX_PARAMETER + index, os );
	}

	public int LoadRecordCount() throws IOException
	{
		return LoadRecCount( _baseUrl + HEADER_PARAMETER );
	}

	public String getBaseUrl()
	{
		return _baseUrl;
	}

	public String getTimestamp()
	{
		return _timestamp;
	}
}
