/*
 * Loads a multi-size bitmap font and measures or draws text with it. The stream holds a 16-bit
 * symbol count, that many UTF-8 code points, an 8-bit size count and that many sizes, then one
 * MBFFont block per size. Code points map to glyph indices through a linear search of the symbol
 * table. Every measure or draw call uses the font at _currentSizeIdx, which stays 0 until setSize
 * picks another.
 */
package com.fenlerel.msBitmapFont;

import com.fenlerel.StringUtils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class MsBitmapFont
{
	public static MsBitmapFont createFromStream(InputStream stream) throws IOException
	{
		MsBitmapFont fnt = new MsBitmapFont();
		fnt.load(stream);
		return fnt;
	}

	private void load(InputStream input) throws IOException
	{
		int symbolsCnt = readUInt16(input);
		_symbols = new int[symbolsCnt];
		for(int i = 0; i < symbolsCnt; ++i)
		{
			_symbols[i] = readUtf8Symbol(input);
		}
		short sizesCnt = readUInt8(input);
		_sizes = new short[sizesCnt];
		for(int i = 0; i < sizesCnt; ++i)
		{
			_sizes[i] = readUInt8(input);
		}
		_fonts = new MBFFont[sizesCnt];
		for(int i = 0; i < sizesCnt; ++i)
		{
			_fonts[i] = new MBFFont(_sizes[i]);
			_fonts[i].load(input, symbolsCnt);
		}
	}

	public int[] getSupportdSymbols()
	{
		return _symbols;
	}

	/**
	 * Linear scan; -1 means unsupported, which charAdvance turns into a fixed advance of 10.
	 */
	public int getSymbolIdx(int symbol)
	{
		int i;
		for(i = 0; i < _symbols.length && _symbols[i] != symbol; ++i)
		{
		}
		if(i == _symbols.length)
			return -1;
		return i;
	}

	public boolean hasSymbol(int symbol)
	{
		return getSymbolIdx(symbol) != -1;
	}

	/**
	 * Keeps the first size with the smallest distance and stops once a size is no closer than the
	 * best. For example, with sizes 8, 12 and 16 and a request of 13, the distances 5, 1 and 3
	 * select index 1.
	 */
	public void setSize(short size)
	{
		int diff;
		int bestDiff = 0xFFFF;
		_currentSizeIdx = 0;
		int i = 0;
		// Stops as soon as the difference stops decreasing
		do
		{
			diff = abs(size - _sizes[i]);
			if(diff < bestDiff)
			{
				_currentSizeIdx = i;
				bestDiff = diff;
			}
			++i;
		}
		while(diff == bestDiff && i < _sizes.length);
	}

	public int textAdvance(char[] symbols, int start, int len)
	{
		int last = start + len;
		int sum = 0;
		// A symbol whose length crosses start + len is not decoded and counts as unsupported,
		// adding 10 just like one missing from the table.
		while(start < last)
		{
			int symLen = StringUtils.GetNextSymbolLength(symbols, start);
			int currentSymbol = -1;
			if(start + symLen <= last)
			{
				currentSymbol = StringUtils.GetNextSymbol(symbols, start);
			}
			start += symLen;
			int symbolIdx = getSymbolIdx(currentSymbol);
			if(symbolIdx < 0)
			{
				sum += 10;
			}
			else
			{
				sum += charAdvance(symbolIdx);
			}
		}
		return sum;
	}

	private static int abs(int x)
	{
		if(x >= 0)
			return x;
		return -x;
	}

	public int charAdvance(int symbolIdx)
	{
		if(symbolIdx < 0)
			return 10;
		return _fonts[_currentSizeIdx].charAdvance(symbolIdx);
	}

	public void drawText(MBFCharDrawingInterface drawing, char[] symbols, int start, int len, int x, int y)
	{
		int symbolLen;
		int currentSymbol;
		int symbolIdx;
		// Offsets are relative to start; unlike textAdvance, the last symbol is decoded without
		// checking that it fits inside len.
		for(int i = start; i - start < len; i += symbolLen)
		{
			currentSymbol = StringUtils.GetNextSymbol(symbols, i);
			symbolLen = StringUtils.GetNextSymbolLength(symbols, i);
			symbolIdx = getSymbolIdx(currentSymbol);
			if(symbolIdx < 0)
			{
				// Unsupported symbol: draw a red box
				for(int x1 = 1; x1 < 9; ++x1)
					for(int y1 = 0; y1 < textHeight(); ++y1)
					{
						// Unsupported symbols get a red box 8 pixels wide and textHeight() tall,
						// inset by one pixel, then advance 10.
						drawing.putPixel(x + x1, y + y1, 0x00FF0000);
					}
				x += charAdvance(symbolIdx);
				continue;
			}
			_fonts[_currentSizeIdx].drawChar(drawing, symbolIdx, x, y);
			x += charAdvance(symbolIdx);
		}
	}

	public int textHeight()
	{
		return _fonts[_currentSizeIdx].textHeight();
	}

	public int textDescent()
	{
		return _fonts[_currentSizeIdx].textDescent();
	}

	MBFFont _fonts[];
	int _symbols[];
	short _sizes[];
	int _currentSizeIdx;

	protected MsBitmapFont()
	{
	}

	/**
	 * A lead byte fixes how many continuation bytes follow, and each continuation byte shifts in 6
	 * bits; 0xC3 0xA9 yields (0x03 << 6) | 0x29 = 0xE9. A stray continuation byte, a new lead byte
	 * mid-sequence or a byte above 0xF4 throws.
	 */
	static int readUtf8Symbol(InputStream input) throws IOException
	{
		int remaining = 0;
		int result = 0;
		do
		{
			int b = input.read();
			if(b < 0)
				throw new EOFException();
			if(b <= 0x7F)
			{
				if(remaining > 0)
					throw new IOException("Invalid utf-8 encoding.");
				result = b;
			}
			else if(b <= 0xBF)
			{
				if(remaining == 0)
					throw new IOException("Invalid utf-8 encoding.");
				result = result << 6 | b & 0x3F;
				--remaining;
			}
			else if(b <= 0xDF)
			{
				if(remaining > 0)
					throw new IOException("Invalid utf-8 encoding.");
				result = b & 0x1F;
				remaining = 1;
			}
			else if(b <= 0xEF)
			{
				if(remaining > 0)
					throw new IOException("Invalid utf-8 encoding.");
				result = b & 0x0F;
				remaining = 2;
			}
			else if(b <= 0xF4)
			{
				if(remaining > 0)
					throw new IOException("Invalid utf-8 encoding.");
				result = b & 0x07;
				remaining = 3;
			}
			else
				throw new IOException("Invalid utf-8 encoding.");
		}
		while(remaining != 0);
		return result;
	}

	static long readUInt32(InputStream input) throws IOException
	{
		long result = 0;
		for(int i = 0; i < 4; ++i)
		{
			int b = input.read();
			if(b < 0)
				throw new EOFException();
			result = result << 8 | b;
		}
		return result;
	}

	/**
	 * Big-endian: the bytes 0x01 0x02 give 258.
	 */
	static int readUInt16(InputStream input) throws IOException
	{
		int b1 = input.read();
		if(b1 < 0)
			throw new EOFException();

		int b2 = input.read();
		if(b2 < 0)
			throw new EOFException();
		return b1 << 8 | b2;
	}

	static short readUInt8(InputStream input) throws IOException
	{
		int b = input.read();
		if(b < 0)
			throw new EOFException();
		return (short)b;
	}

	/**
	 * The byte is reinterpreted as signed, so glyph spacing can be negative and the terminator
	 * byte reads as -1, equal to END_OF_BITMAP_COMMAND.
	 */
	static byte readInt8(InputStream input) throws IOException
	{
		int b = input.read();
		if(b < 0)
			throw new EOFException();
		return (byte)b;
	}
}
