/*
 * Decodes percent-encoded URI text into a UTF-8 string, returning null for null input or a
 * malformed escape; two predicates test for the reserved and mark characters of the cited RFC.
 */
package com.fenlerel;

import com.fenlerel.debug.DebugUtils;

import java.io.UnsupportedEncodingException;

public class UriDecoder {
	public static String decode(String strUri){
		if (strUri == null)
			return null;
		
		// Each input character yields at most one byte, and each three-character escape yields
		// one, so a buffer of the string's length always suffices and pos never passes it.
		byte[] data = new byte[strUri.length()];
		int pos = 0;

		for (int i = 0; i < strUri.length();) {
			char c = strUri.charAt(i++);

			if (c != '%')
				data[pos++] = (byte)c;
			else {
				// An escape needs two more characters, so "ab%4" returns null.
				if (strUri.length() - i < 2)
					return null;

				int higher = strUri.charAt(i++);
				if (higher >= 'a' && higher <= 'f')
					data[pos] = (byte)(higher - 'a' + 10);
				else if (higher >= 'A' && higher <= 'F')
					data[pos] = (byte)(higher - 'A' + 10);
				else if (higher >= '0' && higher <= '9')
					data[pos] = (byte)(higher - '0');
				else
					return null;
				
				// The byte may wrap here, but adding the low digit still leaves the right bits:
				// "%C3" gives 12 * 16 + 3, stored as 0xC3.
				data[pos] *= 16;    // Shift to higher half-byte
				
				int lower = strUri.charAt(i++);
				if (lower >= 'a' && lower <= 'f')
					data[pos] += (byte)(lower - 'a' + 10);
				else if (lower >= 'A' && lower <= 'F')
					data[pos] += (byte)(lower - 'A' + 10);
				else if (lower >= '0' && lower <= '9')
					data[pos] += (byte)(lower - '0');
				else
					return null;
				
				pos++;
			}
		}

		String result = null;
		
		try {
			result = new String(data, 0, pos, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			DebugUtils.Assert(false);
			return null;
		}
		
		return result;
		
	}
	
	public static boolean isurireserved(char c){
		switch (c) {  // RFC 2396, 2.2
		case ';':case '/':
		case '?':case ':':
		case '@':
		case '&':
		case '=':case '+':
 		case ',': case '$':
		    return true;
		}
		
		return false;
	}
	
	public static boolean isurimark(char c)
	{
		switch (c) {  // RFC 2396, 2.3
		case '-':case '_':
		case '.':
		case '!':
		case '~':
		case '*':case '\'':
		case '(': case ')':
			return true;
		}
		
		return false;
	}
}
