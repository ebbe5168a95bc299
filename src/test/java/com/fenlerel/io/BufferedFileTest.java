/*
 * Tests BufferedFile over MemoryFile, an in-memory File whose byte array grows when a write goes
 * past its end. The tests check that buffered bytes reach the wrapped file on Flush and on Close,
 * and that Close also closes it. They also check that writing a whole buffer moves Tell, and that
 * seeking to the end counts bytes still held in the buffer.
 */
package com.fenlerel.io;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class BufferedFileTest {
	/** The wrapped file: bytes in memory. */
	static class MemoryFile implements File {
		byte[] data = new byte[0];
		int pos;
		boolean open = true;

		public void CancelOperation() {}
		public void Close() { open = false; }
		public void Flush() {}
		public boolean IsOpen() { return open; }
		public boolean IsReadOnly() { return false; }
		public void Open(String uri, int flags) {}
		public int Read(byte[] buf, int len) { return Read(buf, 0, len); }
		public int Read(byte[] buf, int off, int len) {
			// Clamps the count to the bytes left after pos, so a read at or past the end copies
			// nothing and returns 0.
			len = Math.max(0, Math.min(len, data.length - pos));
			System.arraycopy(data, pos, buf, off, len);
			pos += len;
			return len;
		}
		public void Reset() { pos = 0; }
		/**
		 * Ignores whence and takes offset as the absolute position.
		 */
		public int Seek(int offset, int whence) { return pos = offset; }
		public int Size() { return data.length; }
		public int Tell() { return pos; }
		public int Write(byte[] buf, int len) { return Write(buf, 0, len); }
		public int Write(byte[] buf, int off, int len) {
			// Grows the array to exactly pos + len, so data.length is the file size that the
			// assertions check.
			if (pos + len > data.length)
				data = Arrays.copyOf(data, pos + len);
			System.arraycopy(buf, off, data, pos, len);
			pos += len;
			return len;
		}
	}

	@Test
	public void flushAndCloseWriteBufferedBytes() throws Exception {
		MemoryFile memory = new MemoryFile();
		BufferedFile file = new BufferedFile(memory);
		file.Write("ab".getBytes(), 2);
		file.Flush();
		assertEquals("ab", new String(memory.data));
		file.Write("cd".getBytes(), 2);
		file.Close();
		assertEquals("abcd", new String(memory.data));
		assertFalse(memory.IsOpen());
	}

	@Test
	public void largeWriteMovesPosition() throws Exception {
		MemoryFile memory = new MemoryFile();
		BufferedFile file = new BufferedFile(memory);
		// Exactly BUFFER_SIZE bytes, then one more byte, so the file must end BUFFER_SIZE + 1 long
		// with 'x' at index BUFFER_SIZE.
		byte[] block = new byte[BufferedFile.BUFFER_SIZE];
		Arrays.fill(block, (byte)'a');
		file.Write(block, block.length);
		assertEquals(block.length, file.Tell());
		file.Write("x".getBytes(), 1);
		file.Close();
		assertEquals(block.length + 1, memory.data.length);
		assertEquals('a', memory.data[0]);
		assertEquals('x', memory.data[block.length]);
	}

	@Test
	public void seekFromEndCountsBufferedBytes() throws Exception {
		MemoryFile memory = new MemoryFile();
		BufferedFile file = new BufferedFile(memory);
		file.Write("abc".getBytes(), 3);
		// The three bytes may still be only in the buffer, yet the end position must already be 3.
		assertEquals(3, file.Seek(0, File.SEEK_END));
		file.Write("d".getBytes(), 1);
		file.Close();
		assertEquals("abcd", new String(memory.data));
	}
}
