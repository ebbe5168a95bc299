/*
 * Uri holds a URI as four separate strings: scheme, path, query and fragment. UriParser fills them
 * by splitting a string and UriBuilder overwrites them one by one. toString joins them again with
 * ':', '?' and '#', leaving out any part that is null or empty.
 */
package com.fenlerel.msdict.dictionary.v2.url;

public class Uri
{
	protected String _scheme;
	protected String _path;
	protected String _query;
	protected String _fragment;
	
	/**
	 * Standard constructor
	 */
	protected Uri()
	{
	}
	
	/**
	 * Copy constructor
	 * @param uri the URI to copy
	 */
	public Uri( Uri uri )
	{
		_scheme = uri._scheme;
		_path = uri._path;
		_query = uri._query;
		_fragment = uri._fragment;
	}
	
	public String getFragment()
	{
		return _fragment;
	}
	
	public String getPath()
	{
		return _path;
	}
	
	public String getQuery()
	{
		return _query;
	}
	
	public String getScheme()
	{
		return _scheme;
	}
	
	/**
	 * Works like toString without the query and fragment; for example, scheme "msdict" and path
	 * "dict" give "msdict:dict".
	 */
	public String getSchemeAndPath()
	{
		StringBuffer sb = new StringBuffer();
		if( _scheme != null && _scheme.length() > 0 )
		{
			sb.append( _scheme );
			sb.append( ':' );
		}

		if( _path != null && _path.length() > 0 )
			sb.append( _path );
		
		return sb.toString();
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		if( _scheme != null && _scheme.length() > 0 )
		{
			sb.append( _scheme );
			// Only ':' follows a non-empty scheme; any "//" belongs to the path, as UriParser keeps it.
			sb.append( ':' );
		}

		if( _path != null && _path.length() > 0 )
			sb.append( _path );
		
		// A null query and an empty query both produce no '?'.
		if( _query != null && _query.length() > 0 )
		{
			sb.append( '?' );
			sb.append( _query );
		}

		if( _fragment != null && _fragment.length() > 0 )
		{
			sb.append( '#' );
			sb.append( _fragment );
		}

		return sb.toString();
	}
}
