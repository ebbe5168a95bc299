/*
 * Holds the glyphs of one font size. load reads height and descent bytes, then one symbol bitmap
 * per symbol in the parent font's symbol order, so indices from the symbol table address this
 * array directly.
 */
package com.fenlerel.msBitmapFont;

import java.io.IOException;
import java.io.InputStream;

public class MBFFont
{
	/**
	 * symbolsCount must equal the parent font's symbol table length.
	 */
	void load(InputStream input, int symbolsCount) throws IOException
	{
		_height = MsBitmapFont.readUInt8(input);
		_descent = MsBitmapFont.readUInt8(input);
		_symbolBitmaps = new MBFFontSymbolBitmap[symbolsCount];
		for(int i = 0; i < symbolsCount; ++i)
		{
			_symbolBitmaps[i] = new MBFFontSymbolBitmap();
			_symbolBitmaps[i].load(input);
		}
	}

	public int charAdvance(int symbolIdx)
	{
		return _symbolBitmaps[symbolIdx].charAdvance();
	}

	public void drawChar(MBFCharDrawingInterface drawing, int symbolIdx, int x, int y)
	{
		_symbolBitmaps[symbolIdx].draw(drawing, x, y);
	}

	MBFFont(short size)
	{
		_size = size;
	}

	MBFFontSymbolBitmap _symbolBitmaps[];
	short _size;

	public int textHeight()
	{
		return _height;
	}

	public int textDescent()
	{
		return _descent;
	}

	short _descent;
	short _height;
}
