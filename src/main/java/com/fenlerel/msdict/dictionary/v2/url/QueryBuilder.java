package com.fenlerel.msdict.dictionary.v2.url;

import com.fenlerel.debug.DebugUtils;

public class QueryBuilder extends Query
{

	public QueryBuilder()
	{
	}
	
	public QueryBuilder( Query q )
	{
		super( q );
	}
	
	/**
	 * URL helper - percent-encodes a single byte
	 * @param ch the byte to encode
	 * @param s the buffer to append to
	 */
	static void EscapeByte( char ch, StringBuffer s )
	{
		// Only ASCII letters and digits pass through; every other byte becomes %XX, e.g. ' ' gives
		// "%20".
		if( (ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') )
		{
			s.append( ch );
		}
		else
		{
			s.append( '%' );

			// Callers pass values 0..255, so the high nibble is at most 15 and one hex digit
			// suffices.
			int nibble = ch >> 4;		// High-nibble of the byte
			if( nibble < 10 )
				s.append( (char) (nibble + '0') );
			else
				s.append( (char) (nibble - 10 + 'A') );

			nibble = ch & 0xF;	// Low-nibble of the byte
			if( nibble < 10 )
				s.append( (char) (nibble + '0') );
			else
				s.append( (char) (nibble - 10 + 'A') );
		}
	}

	/**
	 * URL helper - encodes a char as UTF-8 and percent-encodes its bytes
	 * @param ch the char to encode
	 * @param s the buffer to append to
	 */
	public static void EscapeChar( char ch, StringBuffer s )
	{
		if( ch < 128 )
			EscapeByte( ch, s );		// Encoded as is
		else
		 if( ch < (1 << 11) )
		{
			// Two UTF-8 bytes for 0x80..0x7FF, e.g. 'é' (0xE9) gives 0xC3 0xA9, written "%C3%A9".
			EscapeByte( (char) ((ch >> 6) | 0xC0), s );
			EscapeByte( (char) ((ch & ((1 << 6) - 1)) | 0x80), s );
		}
		else
		{
			// A char is 16 bits, so ch >> 12 is at most 0xF and fits the three-byte lead.
			EscapeByte( (char) ((ch >> 12) | 0xE0), s );
			EscapeByte( (char) (((ch >> 6) & ((1 << 6) - 1)) | 0x80), s );
			EscapeByte( (char) ((ch & ((1 << 6) - 1)) | 0x80), s );
		}
	}

	public void setArticleType( byte type )
	{
		m_nType = type;
	}
	
	/**
	 * setIndex and setText each switch the location method, so the last one called decides which
	 * key toString writes.
	 */
	public void setIndex( int index )
	{
		m_nLocationMethod = LOCATION_METHOD_INDEX;
		this.nIndex = index;
	}
	
	public void setLanguage( String lang )
	{
		this.m_szLanguage = lang;
	}

	public void setOperation( byte operation )
	{
		m_nOperation = operation;
	}

	public void setText( String szText )
	{
		m_nLocationMethod = LOCATION_METHOD_SEARCH;
		
		m_szText = szText;
	}

	@Override
	public String toString()
	{
		// The order is type, operation, optional language, then key. QueryParser.Parse reads the
		// parameters positionally in this order.
		StringBuffer sb = new StringBuffer();

		// Write article type
		switch (m_nType)
		{
		case ARTICLE_TYPE_PHRASE_DEFINITION:
			sb.append( attrArticle );
			break;
		case ARTICLE_TYPE_SPECIAL_TOPIC:
			sb.append( attrSpecial );
			break;
		// Any other type, including RAW_DATA and WORD_AUDIO, writes no type name.
		default:
			DebugUtils.Assert( false );
		}

		sb.append( '&' );

		// Write operation
		switch (m_nOperation)
		{
		case OPERATION_LOCATE:
			sb.append( attrLocate );
			break;
		case OPERATION_OPEN:
			sb.append( attrOpen );
			break;
		case OPERATION_VARIANTS:
			sb.append( attrVariants );
			break;
		case OPERATION_VARIANT_LIST:
			sb.append( attrVariantList );
			break;
		default:
			DebugUtils.Assert( false );
		}

		// Write language
		if( m_szLanguage != null )
		{
			sb.append( '&' );
			sb.append( attrLanguage );
			sb.append( '=' );
			sb.append( m_szLanguage );
		}

		// Write key
		if( m_nLocationMethod == LOCATION_METHOD_INDEX )
		{
			sb.append( '&' );
			sb.append( attrIndex );
			sb.append( '=' );
			sb.append( nIndex );
		}
		else if( m_nLocationMethod == LOCATION_METHOD_SEARCH )
		{
			sb.append( '&' );
			sb.append( attrText );
			sb.append( '=' );

			// m_szText must be non-null whenever the method is LOCATION_METHOD_SEARCH.
			for( int i = 0; i < m_szText.length(); ++i )
				EscapeChar( m_szText.charAt( i ), sb );
		}
		else
		{
			// A fresh builder has location method 0, so toString throws until setIndex or setText
			// is called.
			throw new RuntimeException(
				"MSDIct: Unknown location method");
		}

		return sb.toString();
	}
}
