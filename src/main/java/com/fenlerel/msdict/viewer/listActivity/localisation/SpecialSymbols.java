package com.fenlerel.msdict.viewer.listActivity.localisation;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TypefaceSpan;

import com.fenlerel.StringUtils;

/**
 * The phonetic symbols of pronunciations (IPA extensions and spacing modifier letters) that the
 * device font may lack; they are drawn with the font asset fonts/MSANDRSYM.ttf.
 */
public class SpecialSymbols {
	/** Sorted ascending, for Arrays.binarySearch. */
	public static int[] MISSING_FONT_SYMBOLS = new int[0x0300 - 0x0250];

	static {
		for (int i = 0; i < MISSING_FONT_SYMBOLS.length; i++)
			MISSING_FONT_SYMBOLS[i] = 0x0250 + i;
	}

	/**
	 * The text with each special symbol set in the given typeface; plain text when it is null.
	 */
	public static CharSequence makeSpannable(String text, Typeface typeface) {
		SpannableString result = new SpannableString(text);
		if (typeface == null)
			return result;
		for (int pos = 0; (pos = StringUtils.FindFirstOf(text, pos, text.length() - pos, MISSING_FONT_SYMBOLS)) >= 0;) {
			int next = pos + StringUtils.GetNextSymbolLength(text, pos);
			result.setSpan(new TypefaceSpan(typeface), pos, next, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			pos = next;
		}
		return result;
	}
}
