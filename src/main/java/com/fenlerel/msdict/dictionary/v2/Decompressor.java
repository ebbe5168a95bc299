/*
 * Inflates a raw deflate stream (Inflater(true), no zlib wrapper) that begins in a caller's buffer
 * and continues in an article array at a bit offset of vacantBits. start must come first: it
 * completes the buffer's last byte with the low vacantBits bits of the first article byte and
 * hands the buffer to the inflater. get inflates, and when output is still wanted it realigns and
 * feeds the next article bytes through provideInputToInflater.
 */
package com.fenlerel.msdict.dictionary.v2;

import com.fenlerel.msdict.dictionary.DictionaryCorruptedException;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

class Decompressor {
	
	protected	Inflater	inflater = new Inflater(true);
	private 	byte[]		article;
	private 	int			articleOffset;
	private 	byte		vacantBits;
	
	public	boolean	finished()
	{
		return inflater.finished();
	}
	
	public	int	get(byte[] buf) throws DictionaryCorruptedException
	{
		return get(buf, 0, buf.length);
	}
	
	public	int	get(byte[] buf, int offset, int size) throws DictionaryCorruptedException
	{
		try { 
		int inflaterResult = 0;
		while (true) {
			int chunkSize = inflater.inflate(buf, offset, size);
			inflaterResult += chunkSize;
			offset += chunkSize;
			size -= chunkSize;
			if (size <= 0 || inflater.finished()) {
				return inflaterResult;
			}
			// the article is used up before the stream's end: a truncated record
			if (articleOffset >= article.length)
				throw new DictionaryCorruptedException();
			provideInputToInflater();
		}
		}catch (DataFormatException e) { 
			throw new DictionaryCorruptedException(e); 
		}
	}
	
	protected	byte	mask()
	{
		// With vacantBits 3 the mask is 0x07; with 0 it is 0, so start leaves the last byte
		// unchanged.
		return (byte)((1 << vacantBits) - 1);
	}
	
	protected	void	provideInputToInflater()
	{
		//shift all data by vacantBits bits
		byte mask = mask();
		
		//feed the inflater at most 64 bytes at a time
		int articleNext = articleOffset + 64;
		if(articleNext > article.length) {
			articleNext = article.length;
		}
		for (int i = articleOffset; i < articleNext; i++) {
			short val = (short)(article[i] & 0xff);
			// Example with vacantBits 3: 0xA8 becomes 0x15, and the low three bits of the next,
			// still unshifted byte fill its top three bits. The array is overwritten in place, so
			// each byte may be fed only once.
			article[i] = (byte)(val >>> vacantBits);
			if(i + 1 < article.length) {
				article[i] |= (byte)((article[i + 1] & mask) << (8 - vacantBits));
			}
		}
		inflater.setInput(article, articleOffset, articleNext - articleOffset);
		articleOffset = articleNext;
	}
	
	public	void	start(byte[] buf, int offset, int size, byte vacantBits_, byte[] article_, int articleOffset_)
	{
		vacantBits = vacantBits_;
		article = article_;
		articleOffset = articleOffset_;
		
		inflater.reset();
		byte mask = mask();
		byte tail = (byte) (article[articleOffset] & mask);
		buf[offset + size - 1] |= tail << (8 - vacantBits);
		
		inflater.setInput(buf, offset, size);
	}
}
