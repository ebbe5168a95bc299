/*
 * Matches dictionary text against a user filter, ignoring case, in three modes: fuzzy with an edit
 * budget, wildcard with '?' and '*', and match at a word start. Each matcher walks both strings
 * through FilterCharStream, which lowercases characters and can skip parenthesised or
 * square-bracketed groups. When a match fails where the text holds a bracket, the text is tried
 * again with bracketed groups skipped, so 'cat (pet)' can match the fuzzy or wildcard filter
 * 'cat'.
 */
package com.fenlerel.msdict.dictionary.v2;

import com.fenlerel.debug.DebugUtils;

public class FilterUtils {	
	
	/**
	 * Allows one edit per three filter characters. On each mismatch it spends one edit on the
	 * first case that fits: extra text after the filter ends, one extra text character, one
	 * missing text character, or one substituted character. Leftover characters in either string
	 * also cost an edit each, so the whole text must match, not just a prefix.
	 */
	static boolean correspondToFuzzyFilter(FilterCharStream textStream, FilterCharStream filterStream)
	{
		// Integer division: a filter of 6 characters allows 2 edits, while one of 1 or 2
		// characters allows none. getCount counts from the filter's start, whatever the stream
		// position.
		int allowedErata = filterStream.getCount() / 3;

		char ch1 = textStream.getChar();
		char ch2 = filterStream.getChar();

		while (ch1 != 0)
		{
			if (ch1 == ch2)
			{
				ch1 = textStream.getChar();
				ch2 = filterStream.getChar();
			}
			else
			{
				if (allowedErata == 0)
					return false;
				--allowedErata;

				if (ch2 == 0)
				{
					ch1 = textStream.getChar();
					continue;
				}

				// The copy reads one character ahead without moving textStream; if the character
				// after ch1 equals ch2, ch1 counts as extra. Example: text 'caat' with filter
				// 'cat' spends its one edit here on the second 'a'.
				FilterCharStream ds1 = new FilterCharStream(textStream);	// delete
				if (ds1.getChar() == ch2)
				{
					ch1 = textStream.getChar();
					continue;
				}
				// In the same way, if the next filter character equals ch1, ch2 counts as missing
				// from the text.
				FilterCharStream is1 = new FilterCharStream(filterStream);	// insert
				if (is1.getChar() == ch1)
				{
					ch2 = filterStream.getChar();
					continue;
				}

				// Neither look-ahead fits, so the pair counts as one substituted character.
				ch1 = textStream.getChar();
				ch2 = filterStream.getChar();
			}
		}

		// the remaining filter characters are paid for with the errata left
		do {
			// Example: text 'abc' with filter 'abcd' arrives with ch2 = 'd' and one edit left,
			// which pays for the 'd', so it matches.
			if (ch2 == 0)
			{
				DebugUtils.Assert(allowedErata >= 0);
				return true;
			}

			ch2 = filterStream.getChar();
		} while (--allowedErata >= 0);

		return false;
	}

	/**
	 * The first pass keeps brackets while filterStream1 notes whether it met one. The filter is
	 * reset because the first pass consumed it.
	 */
	public static boolean correspondToFuzzyFilter(String text, String filter)
	{		
		FilterCharStream filterStream1 = new FilterCharStream(text, false); 
		FilterCharStream filterStream2 = new FilterCharStream(filter, false);

		if (correspondToFuzzyFilter(filterStream1, filterStream2)) 
			return true;

		if (!filterStream1.containsBrakcets())
			return false;

		filterStream1 = new FilterCharStream(text, true);
		filterStream2.reset();

		return correspondToFuzzyFilter(filterStream1, filterStream2);
	}
	
	/**
	 * Backtracking matcher over positions in both strings. Each plain filter character must equal
	 * the next folded text character, and success needs both strings used up together. Expects
	 * filterPos inside the filter.
	 */
	static boolean correspondToWildCardFilter(String text2, int textPos, 
											  String filter, int filterPos)
	{
		DebugUtils.Assert(filter.length() > filterPos);

		while (true)
		{
			if (filter.length() > filterPos)
			{
				if (filter.charAt(filterPos) == '?')
				{
					if (textPos == text2.length())
						return false;
					++textPos;
					++filterPos;
					continue;
				}
				if (filter.charAt(filterPos) == '*')
				{
					++filterPos;
					if (filter.length() == filterPos)
						return true;
					// Tries the rest of the filter at each remaining text position, then once at
					// the text end, where only more '*' can still match, so 'a**' matches 'a'.
					for (; textPos < text2.length(); ++textPos)
					{
						if (correspondToWildCardFilter(text2, textPos, filter, filterPos))
							return true;
					}
					return correspondToWildCardFilter(text2, textPos, filter, filterPos);
				}
			}

			FilterCharStream filterStream1 = new FilterCharStream(text2, textPos, false);
			FilterCharStream filterStream2 = new FilterCharStream(filter, filterPos, false);

			if (filterStream1.getChar() != filterStream2.getChar())
			{
				// On a mismatch where a group opens at textPos, the groups are skipped and the
				// character after them is compared with the same filter character.
				if (!filterStream1.containsBrakcets())
					return false;

				FilterCharStream filterStream1b = new FilterCharStream(text2, textPos, true);
				if (filterStream1b.getChar() != new FilterCharStream(filter, filterPos, false).getChar())
					return false;
				textPos = filterStream1b.remainingTextOffset();
			}
			else
				textPos = filterStream1.remainingTextOffset();

			// With filterPos at the filter's end, both streams returned 0, so the text is used up
			// too; 'dog' against 'd?g' ends here.
			if (filterPos == filter.length())
				return true;
			++filterPos;
		}
	}	

	public static boolean correspondToWildCardFilter(String text, String filter)
	{
		return correspondToWildCardFilter(text, 0, filter, 0);
	}

	/**
	 * Succeeds if the filter matches at the text start or just after a character of
	 * m_pSequenceBreakSet. Example: 'big dog' matches 'do'. An empty filter matches anything.
	 */
	static boolean correspondToWordFilter(FilterCharStream textStream, FilterCharStream filterStream) 
	{
		char ch1 = textStream.getChar();
		char ch2 = filterStream.getChar();

		if (ch2 != 0) {
			final char[] m_pSequenceBreakSet = { ' ', '-', ',', '.', '\u00a0' };
			final int m_sSequenceBreakLength = m_pSequenceBreakSet.length;

			boolean matchOnlyAtWordStart = false;

			while (ch1 != 0) {
				if (matchOnlyAtWordStart) {
					for (int i = 0; i < m_sSequenceBreakLength; ++i) {
						if (m_pSequenceBreakSet[i] == ch1) {
							matchOnlyAtWordStart = false;
							break;
						}
					}
					ch1 = textStream.getChar();
				} else {
					if (ch1 == ch2) {
						ch1 = textStream.getChar();
						ch2 = filterStream.getChar();
					} else {
						if (ch2 == 0) 
							return true;

						// After a mismatch the filter restarts and the rest of the current word is
						// skipped; the mismatched char is checked there, as it may be a break char.
						filterStream.reset();
						ch2 = filterStream.getChar();
						matchOnlyAtWordStart = true;
					}
				}
			}
			// The text ran out, so this succeeds only if the whole filter was consumed.
			if (ch2 == 0) 
				return true;

			return false;
		}

		return true;
	}

	/**
	 * Brackets are skipped only when the text held one and the filter held none, so a filter that
	 * names a bracket is matched against the text as written.
	 */
	public static boolean correspondToWordFilter(String text2, String filter) {

		FilterCharStream filterStream = new FilterCharStream(filter, false);
		FilterCharStream textStream = new FilterCharStream(text2, false);

		if (correspondToWordFilter(textStream, filterStream)) 
			return true;

		if (filterStream.containsBrakcets()) return false;
		if (!textStream.containsBrakcets()) return false;

		textStream = new FilterCharStream(text2, true);
		filterStream.reset();

		return correspondToWordFilter(textStream, filterStream);	
	}	
	
	/**
	 * Returns the position just past a group that opens with chStart at pos, or after one space.
	 * The group ends after the first chEnd, or at the text end. Otherwise pos comes back
	 * unchanged. Example: 'cat (pet)' from 3 gives 9.
	 */
	static int skipTextInBrackets(String text, int pos, char chStart, char chEnd) 
	{
		DebugUtils.Assert(chEnd != 0);
		if (pos != text.length() && ((text.length() > (pos + 1)) && (text.charAt(pos) == ' ') && (text.charAt(pos + 1) == chStart) || text.charAt(pos) == chStart)) {
			++pos;
			while ((pos < text.length()) && (text.charAt(pos) != chEnd)) 
				++pos;
			if (pos < text.length()) 
				++pos;
		} 
		
		return pos;
	}
	
	
	/**
	 * Cursor over a string: m_pCh is the next index, and m_bContainsBrackets stays set once a
	 * group is noticed in non-skip mode, until reset.
	 */
	static class FilterCharStream
	{
		String m_pText;
		int m_pCh;
		boolean m_bSkipTextInBrackets;
		boolean m_bContainsBrackets;

		public FilterCharStream(FilterCharStream o) {
			m_pText = o.m_pText;
			m_pCh = o.m_pCh;
			m_bContainsBrackets = o.m_bContainsBrackets;
			m_bSkipTextInBrackets = o.m_bSkipTextInBrackets;
		}			

		public FilterCharStream(String pText, int pCh, boolean bSkipTextInBrackets) {
			m_pText = pText;
			m_pCh = pCh;
			m_bSkipTextInBrackets = bSkipTextInBrackets;
			m_bContainsBrackets = false;
		}

		public FilterCharStream(String pText, boolean bSkipTextInBrackets) {
			m_pText = pText;
			m_bSkipTextInBrackets = bSkipTextInBrackets;
			m_bContainsBrackets = false;
		}

		public boolean containsBrakcets() {
			return m_bContainsBrackets;
		}

		/**
		 * Returns the next folded character, skipping groups in skip mode, or 0 at the end, which
		 * is the marker the matchers test.
		 */
		char getChar() {
			char ch = 0;
			if (m_pCh == m_pText.length()) {
				return (char) 0;
			}

			m_pCh = skipTextInBrackets(m_pText, m_pCh);

			if (m_pCh == m_pText.length()) {
				return (char) 0;
			}

			ch = m_pText.charAt(m_pCh++);
			// Folds ASCII A-Z and the Latin-1 capitals U+00C0-U+00D6 and U+00D8-U+00DD by a fixed
			// offset, e.g. 'É' to 'é'. U+00D7, the multiplication sign, is left alone.
			if (ch >= 'A' && ch <= 'Z')
				ch += 'a' - 'A';
			else if (ch >= '\u00c0' && ch <= '\u00d6')
				ch += '\u00e0' - '\u00c0';
			else if (ch >= '\u00d8' && ch <= '\u00dd')
				ch += '\u00f8' - '\u00d8';			
			return ch;
		}			

		int getCount() {
			int count = 0;
			int pCh = skipTextInBrackets(m_pText, 0);
			while (pCh < m_pText.length()) {
				++count;
				pCh++;
				pCh = skipTextInBrackets(m_pText, pCh);
			}
			return count;
		}

		int remainingTextOffset() {
			return m_pCh;
		}

		void reset() {
			m_pCh = 0;
			m_bContainsBrackets = false;
		}

		/**
		 * In skip mode it passes over back-to-back groups of either kind, such as '(a)[b]', until
		 * nothing moves. Otherwise it only notes whether a group opens at pCh.
		 */
		int skipTextInBrackets(String pTextParam, int pCh) {
			String pText = pTextParam;

			if (m_bSkipTextInBrackets) {
				char brackets[][] = new char[][] { {'(', ')'}, 
			                                        {'[', ']'}
				};

				for (;;) {
					int pCh1 = pCh;
					for (int i = 0; i < brackets.length; ++i) 
						pCh = FilterUtils.skipTextInBrackets(pText, pCh, brackets[i][0], brackets[i][1]);
					if (pCh1 == pCh)
						return pCh;
				}
			} else if (!m_bContainsBrackets && pText.length() > pCh) {
				if ((pText.charAt(pCh) == ' ') && (pText.length() > (pCh + 1)))
					m_bContainsBrackets = (pText.charAt(pCh + 1) == '(') || (pText.charAt(pCh + 1) == '[');
				else
					m_bContainsBrackets = (pText.charAt(pCh) == '(') || (pText.charAt(pCh) == '[');
			}

			return pCh;
		}
	}			
}
