/*
 * Byte window over an array: offset marks its start, capacity its length counted from offset, and
 * position the next unread byte. The converter advances position as it consumes bytes.
 */
package com.fenlerel.msdict.MSVDocumentFactory;

public class MSVByteBuffer
{
	int m_nOffset = 0;
	int m_nPosition = 0;
	int m_nCapacity = 0;

	public byte[] array() 
	{
		return m_array;
	}
	public void attach(byte[] array, int offset, int capacity)
	{
		m_array = array;
		m_nOffset = offset;
		m_nCapacity = capacity;
		// Reading restarts at the window's start on each attach.
		m_nPosition = offset;
	}
	byte[] m_array = null;
	static MSVByteBuffer alloc(int size)
	{
		MSVByteBuffer b = new MSVByteBuffer();
		b.attach(new byte[size], 0, size);
		return b;
	}
	public int capacity() 
	{
		return m_nCapacity;
	}
	public int offset() 
	{
		return m_nOffset;
	}
	public int position() 
	{
		return m_nPosition;
	}
	public void position(int position) 
	{
		m_nPosition = position;
	}
	@Override
	public String toString()
	{
		// Renders the consumed bytes from offset up to position with the platform default charset.
		return new String(m_array, m_nOffset, m_nPosition - m_nOffset);
	}
}
