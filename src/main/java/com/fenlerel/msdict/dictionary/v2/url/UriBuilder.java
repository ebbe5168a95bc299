/*
 * UriBuilder makes a Uri editable: copy an existing Uri, replace single parts with the setters,
 * then call toString for the new string.
 */
package com.fenlerel.msdict.dictionary.v2.url;

public class UriBuilder extends Uri
{
	/**
	 * Standard constructor
	 */
	public UriBuilder()
	{
	}
	
	/**
	 * Copy constructor
	 * @param uri the URI to copy
	 */
	public UriBuilder( Uri uri )
	{
		super( uri );
	}

	final public void setFragment( String szFragment )
	{
		super._fragment = szFragment;
	}

	final public void setPath( String szPath )
	{
		super._path = szPath;
	}

	final public void setQuery( String szQuery )
	{
		super._query = szQuery;
	}

	final public void setScheme( String szScheme )
	{
		super._scheme = szScheme;
	}
}
