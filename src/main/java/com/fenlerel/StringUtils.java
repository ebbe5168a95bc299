/*
 * Text helpers for UTF-16 text. They fold accented Latin capitals to plain ASCII capitals, decode
 * code points from surrogate pairs, search for the first of a set of code points, and parse a
 * decimal integer at a movable position. FindFirstOf steps with GetNextSymbolLength and tests each
 * GetNextSymbol result, and both treat any surrogate char as the start of a two-char symbol.
 */
package com.fenlerel;

import com.fenlerel.debug.DebugUtils;

import java.util.Arrays;

public class StringUtils {
	
	public static char StripAccent(char symbol) {
		// ASCII returns at once; after that only the listed capitals change, and lowercase letters
		// and all other chars come back unchanged.
		if (symbol < 0x80)
			return symbol;
		
		switch (symbol) {
		// 0xC0
		case 'À': case 'Á': case 'Â': case 'Ã': case 'Ä': case 'Å':
		// 0x100
		case 'Ā': case 'Ă': case 'Ą':
		// 0x200
		case 'Ȁ': case 'Ȃ':
		// other
		case 'Ǎ': case 'Ȧ': 
			return 'A';
		// 0xC0
		case 'Ç': 
		// 0x100
		case 'Ć': case 'Ĉ': case 'Ċ': case 'Č':
			return 'C';
		// 0xC0
		case 'È': case 'É': case 'Ê': case 'Ë':
		// 0x100
		case 'Ē': case 'Ĕ': case 'Ė': case 'Ę': case 'Ě':
		// 0x200
		case 'Ȅ': case 'Ȇ':
		// other
		case 'Ȩ':
			return 'E';
		// 0xC0
		case 'Ì': case 'Í': case 'Î': case 'Ï':
		// 0x100
		case 'Ĩ': case 'Ī': case 'Ĭ': case 'Į': case 'İ': case 'Ĳ':
		// 0x200
		case 'Ȉ': case 'Ȋ':
		// other
		case 'Ǐ':
			return 'I';
		// 0xC0
		case 'Ñ':
		// 0x100
		case 'Ń': case 'Ņ': case 'Ň':
		// other
		case 'Ǌ': case 'ǋ': case 'Ǹ':
			return 'N';
		// 0xC0
		case 'Ò': case 'Ó': case 'Ô': case 'Õ': case 'Ö':
		// 0x100
		case 'Ō': case 'Ŏ': case 'Ő': 
		// other
		case 'Ơ': case 'Ǒ': case 'Ǫ':
		// 0x200
		case 'Ȍ': case 'Ȏ': case 'Ȯ':
			return 'O';
		// 0xC0
		case 'Ù': case 'Ú': case 'Û': case 'Ü':
		// 0x100
		case 'Ũ': case 'Ū': case 'Ŭ': case 'Ů': case 'Ű': case 'Ų':
		// other
		case 'Ư': case 'Ǔ': 
		// 0x200
		case 'Ȕ': case 'Ȗ':
			return 'U';
		// 0xC0
		case 'Ý':
		// 0x100
		case 'Ŷ': case 'Ÿ':
		// other
		case 'Ȳ':
			return 'Y';
		// 0x100
		case 'Ď':
		// other
		case 'Ǆ': case 'ǅ': case 'Ǳ': case 'ǲ':
			// Digraph capitals map to their first letter, so ǅ gives D here and Ǉ gives L below.
			return 'D';
		// 0x100
		case 'Ĝ': case 'Ğ': case 'Ġ': case 'Ģ': 
		// other
		case 'Ǧ': case 'Ǵ':
			return 'G';
		// 0x100
		case 'Ĥ':
		// 0x200
		case 'Ȟ':
			return 'H';
		// 0x100
		case 'Ĵ':
			return 'J';
		// 0x100
		case 'Ķ':
		// other
		case 'Ǩ':
			return 'K';
		// 0x100
		case 'Ĺ': case 'Ļ': case 'Ľ': case 'Ŀ': 
		// other
		case 'Ǉ': case 'ǈ':
			return 'L';
		// 0x100
 		case 'Ŕ': case 'Ŗ': case 'Ř':
		// 0x200
		case 'Ȑ': case 'Ȓ':
			return 'R';
		// 0x100
		case 'Ś': case 'Ŝ': case 'Ş': case 'Š':
		// 0x200
		case 'Ș':
			return 'S';
		// 0x100
		case 'Ţ': case 'Ť':
		// 0x200
		case 'Ț':
			return 'T';
		// 0x100
		case 'Ŵ':
			return 'W';
		// 0x100
		case 'Ź': case 'Ż': case 'Ž': 
			return 'Z';
		}
		return symbol;
	}
	
	public static int GetNextSymbol(CharSequence str, int pos) {
		int result = str.charAt(pos);
		// Any char in D800..DFFF is taken as a high surrogate: its low ten bits become bits
		// 10..19, the next char's low ten bits fill bits 0..9, and 0x10000 is added. Example: D83D
		// DE00 gives (0xF400 | 0x200) + 0x10000 = 0x1F600.
		if (result >= 0xD800 && result <= 0xDFFF) {
			DebugUtils.Assert(pos < str.length() - 1);
			result = (result & 0x3FF) << 10;
			char c = str.charAt(pos + 1);
			DebugUtils.Assert(c >= 0xDC00 && c <= 0xDFFF);
			result = (result | (c & 0x3FF)) + 0x10000;
		}
		return result;
	}
	
	public static int GetNextSymbol(char[] str, int pos) {
		int result = str[pos];
		if (result >= 0xD800 && result <= 0xDFFF) {
			DebugUtils.Assert(pos < str.length - 1);
			result = (result & 0x3FF) << 10;
			char c = str[pos + 1];
			DebugUtils.Assert(c >= 0xDC00 && c <= 0xDFFF);
			result = (result | (c & 0x3FF)) + 0x10000;
		}
		return result;
	}
	
	public static int GetNextSymbolLength(CharSequence str, int pos) {
		char c = str.charAt(pos);
		return c >= 0xD800 && c <= 0xDFFF ? 2 : 1;
	}
	
	public static int GetNextSymbolLength(char[] str, int pos) {
		char c = str[pos];
		return c >= 0xD800 && c <= 0xDFFF ? 2 : 1;
	}
	
	public static int FindFirstOf(CharSequence str, int pos, int count,
			int[] symbols) {
		// Scans count chars from pos, and a pair whose second half lies past the end is still read
		// whole. symbols must be sorted ascending for binarySearch. Returns the match position, or
		// -1, which includes the case where count is 0.
		for (int end = pos + count; pos < end; 
				pos += GetNextSymbolLength(str, pos))
			if (Arrays.binarySearch(symbols, GetNextSymbol(str, pos)) >= 0)
				return pos;
		return -1;
	}
	
	public static int FindFirstOf(char[] str, int pos, int count,
			int[] symbols) {
		for (int end = pos + count; pos < end; 
				pos += GetNextSymbolLength(str, pos))
			if (Arrays.binarySearch(symbols, GetNextSymbol(str, pos)) >= 0) {
				return pos;
			}
		return -1;
	}
	
	/**
	 * Returns the whole string with accented Latin capital letters replaced
	 * by their base letters.
	 * 
	 * @param str
	 * @return normalized string
	 */
	public static String StripAccents(String str){
		// Each char is replaced one for one, so the length is kept and surrogate halves pass
		// through unchanged.
		char[] chars = str.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = StripAccent(chars[i]);
		}
		return new String(chars);
	}
	
	public static int readInt(String s, IntRef pos) {
		boolean negative;
		
		try {
			// pos.value gives the start index; it is written back only on success, pointing at the
			// first char after the digits.
			int len = (int)pos.value;
			// An empty remainder, or a lone minus, fails here through charAt.
			char c = s.charAt(len++);
			if (c == '-') {
				c = s.charAt(len++);
				negative = true;
			}
			else
				negative = false;
			if (c < '0' || c > '9') 
				throw new NumberFormatException();
			int value = c - '0';
			while (len < s.length()) {
				c = s.charAt(len);
				if (c < '0' || c > '9') 
					break;
				len++;
				int newValue = value * 10 + c - '0';
				// A value above Integer.MAX_VALUE / 10, or a sum that wraps negative, stops
				// parsing, so the magnitude stays at most Integer.MAX_VALUE.
				if (value > Integer.MAX_VALUE / 10 || newValue < 0)
					throw new NumberFormatException();
				value = newValue;
			}
			// Example: "12a" read from 0 returns 12 and leaves pos at 2.
			pos.value = len;
			return negative ? -value: value;
		}
		catch (IndexOutOfBoundsException e) {
			// This method must throw NumberFormatException
			throw new NumberFormatException();
		}
	}
}
