package com.fenlerel.msdict.dictionary.v2.url;

import java.io.UnsupportedEncodingException;

/**
 * Parse reads an optional type, an optional operation, optional lang=, then idx= or txt=. Each
 * step consumes a parameter only when its name matches.
 */
public class QueryParser extends Query
{
	/**
	 * Empty input gives 0; a sign, space or any other non-digit throws.
	 */
	protected static int convertNumber( String s )
	{
		int result = 0;
		for( int i = 0; i < s.length(); ++i )
		{
			char ch = s.charAt( i );
			if (ch >= '0' && ch <= '9')
				result = result * 10 + (ch - '0');
			else
				throw new RuntimeException("Invalid MSDict query");
		}

		return result;
	}
	
	/**
	 * Gets a parameter from the given string
	 * 
	 * example: "name1=val1&name2=val2" for the first call will modify the param 1 and 2 -> name=name1 and value=val1
	 * next call will return the string "name2=val2". The next call will modify the parameters accordingly to the new string.
	 * 
	 * @param s The string with parameters
	 * @param name Return parameter
	 * @param value Return parameter
	 * @return The string following the parsed parameter.
	 */
	static String getParam( String s, StringBuffer name, StringBuffer value )
	{
		// Both buffers are cleared, so callers can reuse them across calls.
		name.setLength( 0 );
		value.setLength( 0 );

		String result = null;

		// With no '&' left the result is null, which Parse uses to detect that all input was
		// consumed. E.g. "a=1&b" gives name "a", value "1" and returns "b".
		int amp = s.indexOf( '&' );
		if( amp >= 0 )
		{
			result = s.substring( amp + 1 );
			s = s.substring( 0, amp );
		}

		// Only the first '=' splits, so "txt=a=b" gives value "a=b".
		int eq = s.indexOf( '=' );
		if( eq >= 0 )
		{
			value.append( s.substring( eq + 1 ) );
			name.append( s.substring( 0, eq ) );
		}
		else
		{
			name.append( s );
		}

		return result;
	}
	
	/**
	 * Checks if the given char is a URI reference char
	 * @param ch the char to check
	 * @return true if this char is a valid URI char; otherwise false.
	 */
	static boolean isuric(char ch)
	{
		// Character.isDigit also accepts non-ASCII digits.
		return (Character.isDigit(ch)						// digit
				|| (ch >= 'a' && ch <= 'z')					// lowercase
				|| (ch >= 'A' && ch <= 'Z')					// uppercase
				|| isurireserved( ch ) || isurimark( ch ));	// reserved characters and marks
	}

	/**
	 * Checks if the given char is in the URI mark range
	 * @param ch the character to check
	 * @return true if the character is in the range of URI marks.
	 */
	static boolean isurimark(char ch)
	{
		switch( ch )
		{
		case '-':
		case '_':
		case '.':
		case '!':
		case '~':
		case '*':
		case '\'':
		case '(':
		case ')':
			return true;
		default:
			return false;
		}
	}

	/**
	 * Checks if the given char is in the URI reserved range
	 * @param ch char to check
	 * @return true if the character falls in the URI reserved range
	 */
	static boolean isurireserved(char ch)
	{
		switch( ch )
		{
		case ';':
		case '/':
		case '?':
		case ':':
		case '@':
		case '&':
		case '=':
		case '+':
		case '$':
		case ',':
			return true;
		default:
			return false;
		}
	}

	/**
	 * Unescapes special text that is passed as an URL.
	 * 
	 * @param text URL that must be unescaped.
	 * @return Unescaped text as a single string.
	 */
	public static String unescapeText(String text) throws UnsupportedEncodingException
	{
		StringBuffer sb = new StringBuffer();
		int len = text.length();
		for( int i = 0; i < len; ++i )
		{
			int ch;
			if( text.charAt( i ) == '%' )
			{
				// The '%' needs two hex digits after it, so a trailing "%4" throws.
				if (len - i < "%NN".length())
				{
					throw new UnsupportedEncodingException();
				}

				++i;
				{
					int nibble;
					int hexDigit = text.charAt( i );
					if ( hexDigit >= 'a' && hexDigit <= 'f')
						nibble = (hexDigit + 10 - 'a');
					else if (hexDigit >= 'A' && hexDigit <= 'F')
						nibble = (hexDigit + 10 - 'A');
					else if (hexDigit >= '0' && hexDigit <= '9')
						nibble = (hexDigit - '0');
					else
					{
						throw new UnsupportedEncodingException();
					}
					ch = nibble * 0x10;
				}

				++i;
				{
					int nibble;
					int hexDigit = text.charAt( i );
					if (hexDigit >= 'a' && hexDigit <= 'f')
						nibble = (hexDigit + 10 - 'a');
					else if (hexDigit >= 'A' && hexDigit <= 'F')
						nibble = (hexDigit + 10 - 'A');
					else if (hexDigit >= '0' && hexDigit <= '9')
						nibble = (hexDigit - '0');
					else
					{
						throw new UnsupportedEncodingException();
					}
					ch += nibble;
				}
			}
			else if( text.charAt( i ) == '&' )
				break;
			else if( !QueryParser.isuric( text.charAt( i ) ) )
			{
				throw new UnsupportedEncodingException();
			}
			else
				ch = text.charAt( i );

			// A decoded %XX is 0..255, so sb holds one byte per char.
			sb.append( (char) ch );
		}

		// Each char holds one UTF-8 byte; copy them 1:1 and decode as UTF-8
		byte[] bIn = new byte[sb.length()];
		for (int i=0; i < sb.length(); ++i)
			bIn[i] = (byte)sb.charAt( i );

		// Malformed UTF-8 becomes replacement chars rather than an exception.
		return new String(bIn, "utf8");
	}
	
	/**
	 * Returns true only if the key parameter was the last one. E.g. "article&open&idx=5" gives a
	 * phrase definition, open, index 5, and true.
	 */
	public boolean Parse(String szParams)
	{
		StringBuffer sName = new StringBuffer();
		StringBuffer sValue = new StringBuffer();

		String text = getParam( szParams, sName, sValue );

		// Parse type of the article
		m_nType = ARTICLE_TYPE_PHRASE_DEFINITION;
		// Parse operation
		m_nOperation = OPERATION_OPEN;

		String sArticleType = sName.toString(); 
		if(sArticleType.equals( QueryParser.attrArticle ))
		{
			text = getParam( text, sName, sValue );
		}
		else if(sArticleType.equals(QueryParser.attrSpecial))
		{
			m_nType = ARTICLE_TYPE_SPECIAL_TOPIC;
		
			text = getParam( text, sName, sValue );
		}
		else if(sArticleType.equals(QueryParser.attrData))
		{
			m_nType = RAW_DATA;
			text = getParam(text, sName, sValue);
		}
		else if(sArticleType.equals(QueryParser.attrAudio))
		{
			m_nType = WORD_AUDIO;
			text = getParam(text, sName, sValue);
		}

		String sOperator = sName.toString();
		
		if(sOperator.equals( QueryParser.attrOpen ))
		{
			text = getParam( text, sName, sValue );
		}
		else if(sOperator.equals(QueryParser.attrLocate))
		{
			m_nOperation = OPERATION_LOCATE;

			text = getParam( text, sName, sValue );
		}
		else if(sOperator.equals( QueryParser.attrVariants ))
		{
			m_nOperation = OPERATION_VARIANTS;

			text = getParam( text, sName, sValue );
		}
		else if(sOperator.equals( QueryParser.attrVariantList ))
		{
			m_nOperation = OPERATION_VARIANT_LIST;

			text = getParam( text, sName, sValue );
		}

		// Parse language
		m_szLanguage = null;
		String sSchema = sName.toString();
		
		if( sSchema.equals( QueryParser.attrLanguage ) )
		{
			m_szLanguage = sValue.toString();

			text = getParam( text, sName, sValue );
		}

		// Parse article ID
		m_nLocationMethod = 0;
		sSchema = sName.toString();
		if( sSchema.equals( QueryParser.attrIndex ))
		{
			m_nLocationMethod = LOCATION_METHOD_INDEX;
			// A non-numeric idx throws instead of returning false.
			nIndex = convertNumber( sValue.toString() );
		}
		else if(sSchema.equals(QueryParser.attrText ))
		{
			m_nLocationMethod = LOCATION_METHOD_SEARCH;
			try
			{
				m_szText = unescapeText( sValue.toString() );
			}
			catch (UnsupportedEncodingException e)
			{
				return false;
			}
		}

		// The key's getParam call already returned the remainder, so anything after the key makes
		// this false.
		return text == null;
	}
}
