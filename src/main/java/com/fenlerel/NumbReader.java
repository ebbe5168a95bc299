/*
 * Reads fixed-width integers from an InputStream in a chosen byte order. The static read fetches
 * the bytes and wraps them in a LittleEndianByteArray. Its index mapper presents the bytes least
 * significant first: StraightMapper for little-endian input, ReverseMapper for big-endian.
 * read2Unsigned and read4Signed then build the value from element 0 upward. The instance methods
 * use the byte order and stream fixed at construction.
 */
package com.fenlerel;

import java.io.IOException;
import java.io.InputStream;

/**
 * Read non-string values, such as integers, floats, etc., from an InputStream in  a platform independent
 * way. Note that, although reading from a stream with a Reader objects  is _buffered_ reading from a stream with
 * NumbReader objects _isn't_.
 */
public class NumbReader {
	public static final byte LITTLE_ENDIAN = 0;
	public static final byte BIG_ENDIAN = 1;
	protected byte endian;
	InputStream stream;

	protected interface ArrayIndexMapper {
		public int map(int index);
	}

	protected static class StraightMapper implements ArrayIndexMapper {
		public int map(int index) {
			return index;
		}
	}

	protected static class ReverseMapper implements ArrayIndexMapper {
		protected int length;

		public ReverseMapper(int length) {
			this.length = length;
		}
		public int map(int index) {
			return length - 1 - index;
		}
	}

	protected static class LittleEndianByteArray {
		protected byte[] array;
		ArrayIndexMapper indexMapper;

		public LittleEndianByteArray(byte[] array, byte endian) {
			if (array == null)
				throw new IllegalArgumentException();
			switch (endian) {
			case LITTLE_ENDIAN:
				indexMapper = new StraightMapper();
				break;
			case BIG_ENDIAN:
				// Example: the big-endian bytes 12 34 give element 0 = 0x34 and element 1 = 0x12,
				// so read2Unsigned returns 0x1234.
				indexMapper = new ReverseMapper(array.length);
				break;
			default:
				throw new IllegalArgumentException();
			}
			this.array = array;
		}

		public byte getElement(int index) {
			return array[indexMapper.map(index)];
		}
	}

	public static class NumbReaderException extends Exception {
	}

	public static class NumbReaderStreamEndException extends NumbReaderException {
	}

	protected static LittleEndianByteArray read(InputStream inS, int length, byte endian)
		throws IOException, NumbReaderStreamEndException
	{
		if (length <= 0)
			throw new IllegalArgumentException();
		byte[] buf = new byte[length];
		// A single read call must return the full length; a short read, as at end of stream,
		// throws NumbReaderStreamEndException.
		if (inS.read(buf) != length)
			throw new NumbReaderStreamEndException();
		return new LittleEndianByteArray(buf, endian);
	}

	public static int read2Unsigned(InputStream inS, byte endian)
		throws NumbReaderStreamEndException, IOException
	{
		LittleEndianByteArray array = read(inS, 2, endian);
		// The result lies in 0..65535 because each byte is masked to eight bits.
		return ((array.getElement(0) & 0xFF) << 0 | (array.getElement(1) & 0xFF) << 8);
	}

	public static int read4Signed(InputStream stream, byte endian)
		throws NumbReaderStreamEndException, IOException
	{
		LittleEndianByteArray array = read(stream, 4, endian);
		// The top byte, shifted by 24, carries the sign, so the bytes FF FF FF FF give -1.
		return (array.getElement(0) & 0xFF) << 0 | (array.getElement(1) & 0xFF) << 8 | (array.getElement(2) & 0xFF) << 16
				| (array.getElement(3) & 0xFF) << 24;
	}
	
	public NumbReader(InputStream stream, byte endian) {
		switch (endian) {
		case LITTLE_ENDIAN:	case BIG_ENDIAN:
			break;
		default:
			throw new IllegalArgumentException();
		}
		if (stream == null)
			throw new IllegalArgumentException();
		this.endian = endian;
		this.stream = stream;
	}

	/**
	 * Replaces the stream without the constructor's null check; later reads use the new stream.
	 */
	public void SetStream(InputStream stream) {
		this.stream = stream;
	}

	public int read2Unsigned() throws NumbReaderStreamEndException, IOException {
		return read2Unsigned(stream, endian);
	}

	public int read4Signed() throws NumbReaderStreamEndException, IOException {
		return read4Signed(stream, endian);
	}
	
}
