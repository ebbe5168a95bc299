/*
 * Android input filter that removes every symbol listed in SpecialSymbols.MISSING_FONT_SYMBOLS
 * from typed text, and copies the runs between those symbols into a new buffer.
 */
package com.fenlerel.msdict.viewer.listActivity.localisation;

import android.text.InputFilter;
import android.text.Spanned;

import com.fenlerel.StringUtils;

public class SpecialSymbolsInputFilter implements InputFilter
{
	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend)
	{
		CharSequence result = null;

		if (start != end)
		{
			boolean changed = false;
			StringBuffer sb = new StringBuffer(end - start);
			int remStart = start;
			int count = end - start;
			// Each pass copies text up to the next listed symbol and then skips that symbol's full
			// length, which may be more than one char. The loop ends at the range end or when no
			// symbol is left.
			for (;;)
			{
				int pos = StringUtils.FindFirstOf(source, remStart, count,
						SpecialSymbols.MISSING_FONT_SYMBOLS);

				if (pos > remStart)
					sb.append(source.subSequence(remStart, pos));

				if (pos != -1)
				{
					changed = true;
					remStart = pos + StringUtils.GetNextSymbolLength(source, pos);
					count = end - remStart;
				}

				if (remStart >= end || pos < 0)
					break;
			}

			// Copies the tail after the last removed symbol. If no symbol was found, this copies
			// everything, but result stays null.
			if (remStart < end)
				sb.append(source.subSequence(remStart, end));

			if (changed)
				result = sb;
		}

		return result;
	}
}
