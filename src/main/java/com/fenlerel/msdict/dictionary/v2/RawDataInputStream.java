/*
 * Adapts a DictionaryV2.IRawDataReader to InputStream. Reads go to the reader's Read, its 0 result
 * becomes the -1 end of stream, and a DictionaryException is rethrown as
 * DictionaryExceptionWrapper. close releases the reader once; later closes do nothing.
 */
package com.fenlerel.msdict.dictionary.v2;

import com.fenlerel.msdict.dictionary.DictionaryException;

import java.io.IOException;
import java.io.InputStream;

public class RawDataInputStream extends InputStream {

	DictionaryV2.IRawDataReader _rawData;
	
	public RawDataInputStream(DictionaryV2.IRawDataReader rawData) {
		this._rawData = rawData;
	}

	@Override
	public int available() throws IOException {
		return super.available();
	}

	@Override
	public void close() throws IOException {
		if (_rawData == null)
			return;
		_rawData.Release();
		_rawData = null;
		super.close();
	}

	@Override
	public void mark(int readlimit) {
		super.mark(readlimit);
	}

	@Override
	public boolean markSupported() {
		return false;
	}

	@Override
	public int read() throws IOException {
		byte[] buffer = new byte[1];
		try {
			// The 0xFF mask returns a byte of -1 as 255, so it is not taken for end of stream.
			if (_rawData.Read(buffer, 1) == 1)
				return buffer[0] & 0xFF;
			
			return -1;
		} catch (DictionaryException e) {
			throw new DictionaryExceptionWrapper(e);
		}
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		try {
			int size = _rawData.Read(buffer, buffer.length);
			if (size == 0)
				size = -1;
			return size;
		} catch (DictionaryException e) {
			throw new DictionaryExceptionWrapper(e);
		}
	}

	@Override
	public int read(byte[] buffer, int byteOffset, int byteCount)
			throws IOException {
		
		int size;
		
		// Only a zero offset goes to the reader, which fills from index 0. Other offsets use
		// InputStream's default, which calls read() once per byte.
		if (byteOffset == 0) {
			try {
				size = _rawData.Read(buffer, byteCount);
			} catch (DictionaryException e) {
				throw new DictionaryExceptionWrapper(e);
			}
			
			if (size == 0)
				size = -1;
		} else
			size = super.read(buffer, byteOffset, byteCount);
		
		return size;
	}

	@Override
	public synchronized void reset() throws IOException {
		super.reset();
	}

	@Override
	public long skip(long byteCount) throws IOException {
			return super.skip(byteCount);
	}
}
