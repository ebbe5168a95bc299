/*
 * UriParser splits a string into the four Uri parts and first resets each part, so a reused parser
 * keeps nothing from an earlier call.
 */
package com.fenlerel.msdict.dictionary.v2.url;

import com.fenlerel.debug.DebugUtils;

public class UriParser extends Uri
{
	public void Parse( String szUri )
	{
		_scheme = null;
		// Only a colon at index > 0 and before any '?' or '#' marks a scheme; with a leading ':'
		// the path starts at 0.
		int nIndex = szUri.indexOf( ":" );
		if( nIndex > 0 && szUri.lastIndexOf( '?', nIndex ) < 0 && szUri.lastIndexOf( '#', nIndex ) < 0 )
		{
			_scheme = szUri.substring( 0, nIndex );
			nIndex++;
		}
		else
		{
			nIndex = 0;
		}
		
		int nQuery = szUri.indexOf( '?' );
		int nFragment = szUri.indexOf( '#' );

		DebugUtils.Assert( nQuery < 0 || nFragment < 0 || nQuery < nFragment );

		int nLength = szUri.length();

		_fragment = null;
		if( nFragment >= 0 )
		{
			// A trailing '#' or '?' leaves that part null: "a:b?#" gives scheme "a", path "b", and
			// no query or fragment.
			if( nFragment + 1 < nLength )
			{
				_fragment = szUri.substring( nFragment + 1 );
			}
		}
		else
			nFragment = nLength;

		_query = null;
		if( nQuery >= 0 )
		{
			if( nQuery + 1 < nFragment )
				_query = szUri.substring( nQuery + 1, nFragment );
		}
		else
			nQuery = nFragment;

		_path = null;
		// An empty path stays null, as in "x:?q".
		if( nIndex < nQuery )
			_path = szUri.substring( nIndex, nQuery );
	}
}
