/*
 * Decodes and draws one glyph stored as a byte command stream. load reads three spacing values and
 * then the commands through the 0xFF terminator. draw replays the commands starting at x plus the
 * first value, and returns to that column on each new row.
 */
package com.fenlerel.msBitmapFont;

import java.io.IOException;
import java.io.InputStream;

public class MBFFontSymbolBitmap
{
	short _A;
	short _B;
	short _C;

	byte _commands[];

	// Blends text and background colors; alpha ranges 0..64
	private int calcColor(int alpha, int textColor, int backColor)
	{
		// Channels stay in their bit positions, so shifting the weighted sum right by 6 divides it
		// by 64; alpha 32 with text 0xFF0000 over black gives 0x7F8000, which the mask turns into
		// 0x7F0000.
		int R1 = backColor & 0xFF0000;
		int G1 = backColor & 0x00FF00;
		int B1 = backColor & 0x0000FF;
		
		int R2 = textColor & 0xFF0000;
		int G2 = textColor & 0x00FF00;
		int B2 = textColor & 0x0000FF;
		int R = (alpha * R2 + (64 - alpha) * R1) >> 6;
		int G = (alpha * G2 + (64 - alpha) * G1) >> 6;
		int B = (alpha * B2 + (64 - alpha) * B1) >> 6;
		
		return (R & 0xFF0000) | (G & 0x00FF00) | (B & 0x0000FF);
	}
	
	public void draw(MBFCharDrawingInterface drawing, int x, int y)
	{
		int startX = x + _A;
		int currX = startX;
		int currY = y;
		int colorForBackground;
		boolean queueBackGradient;
		int textColor;
		textColor = drawing.getTextColor();
		colorForBackground = drawing.getBackColor();
		// A background color of 0xFFFFFFFF means the background is read per pixel instead.
		queueBackGradient = (colorForBackground == 0xFFFFFFFF);
		for(int i = 0; i < _commands.length; ++i)
		{
			int k = _commands[i];
			k = k & 0xFF;
			// Codes 0..63 blend one pixel at that alpha, 64..127 skip k-63 pixels, 128..195 paint
			// k-127 solid pixels and 196 starts a new row; larger codes, including the terminator,
			// do nothing.
			if(k < 64)
			{
				if(queueBackGradient)
				{
					colorForBackground = drawing.getBackColor(currX, currY); 
				}
				
				int calculatedColor = calcColor(k, textColor, colorForBackground);
				drawing.putPixel(currX, currY, calculatedColor);
				++currX;
			}
			else if(k < 128)
			{
				currX = currX + k - 63;
			}
			else if(k < 196)
			{
				int k1 = k - 127;
				for(int j = 0; j < k1; ++j)
				{
					drawing.putPixel(currX + j, currY, textColor);
				}
				currX = currX + k1;
			}
			else if(k == 196)
			{
				currX = startX;
				++currY;
			}
		}
	}

	public int charAdvance()
	{
		return _A + _B + _C;
	}

	void load(InputStream input) throws IOException
	{
		_A = MsBitmapFont.readInt8(input);
		_B = MsBitmapFont.readUInt8(input);
		_C = MsBitmapFont.readInt8(input);

		int c = 0;

		byte tmpBuffer[] = new byte[1000];
		c = MsBitmapFont.readInt8(input);

		int i = 0;

		while(c != END_OF_BITMAP_COMMAND)
		{
			// One slot stays free for the terminator, so at most 999 commands fit.
			if(i + 1 >= tmpBuffer.length)
				throw new IOException("Invalid symbol bitmap.");
			tmpBuffer[i] = (byte)c;
			c = MsBitmapFont.readInt8(input);
			++i;
		}
		tmpBuffer[i] = (byte)c;

		_commands = new byte[i + 1];
		System.arraycopy(tmpBuffer, 0, _commands, 0, i + 1);
	}

	MBFFontSymbolBitmap()
	{
	}

	private final static byte END_OF_BITMAP_COMMAND = (byte)0xFF;
}
