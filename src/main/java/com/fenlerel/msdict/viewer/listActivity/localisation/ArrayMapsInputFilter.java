/*
 * Android input filter that replaces each typed character found in one array with the character at
 * the same position in a second array, and copies all other characters unchanged.
 */
package com.fenlerel.msdict.viewer.listActivity.localisation;

import android.text.InputFilter;
import android.text.Spanned;

public class ArrayMapsInputFilter implements InputFilter
{
	final char[] _srcChars;
	final char[] _dstChars;

	public ArrayMapsInputFilter(final char[] srcChars, final char[] dstChars)
	{
		this._srcChars = srcChars;
		this._dstChars = dstChars;
	}

	@Override
	public CharSequence filter(final CharSequence source, final int start, final int end,
			final Spanned dest, final int dstart, final int dend)
	{
		CharSequence result = null;
		if (start != end)
		{
			int changed = 0;
			StringBuffer sb = new StringBuffer(end - start);
			for (int i = start; i < end; i++)
			{
				char ch = source.charAt(i);
				int pos = 0;
				// Linear search where the first match wins; dstChars must reach every matched
				// position.
				for (; pos < this._srcChars.length; pos++)
					if (ch == this._srcChars[pos])
						break;
				if (pos < this._srcChars.length)
				{
					sb.append(this._dstChars[pos]);
					changed = 1;
				}
				else
					sb.append(ch);
			}
			// Null tells Android to keep the input as typed, which is the case when nothing was
			// replaced.
			if (0 != changed)
				result = sb;
		}
		return result;
	}
}
