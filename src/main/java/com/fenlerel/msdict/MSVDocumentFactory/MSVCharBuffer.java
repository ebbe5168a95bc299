/*
 * Char window mirroring the byte buffer: decoded chars are written from position onward, so
 * position marks the end of the output. alloc gives a fresh array starting at zero.
 */
package com.fenlerel.msdict.MSVDocumentFactory;

public class MSVCharBuffer 
{
	int m_nOffset = 0;
	int m_nPosition = 0;
	int m_nCapacity = 0;
	public void append(char ch)
	{
		
	}
	public char[] array() 
	{
		return m_array;
	}
	public void attach(char[] array, int offset, int capacity)
	{
		m_array = array;
		m_nOffset = offset;
		m_nCapacity = capacity;
		// Writing restarts at the window's start on each attach.
		m_nPosition = offset;

	}
	char[] m_array = null;
	static MSVCharBuffer alloc(int size)
	{
		MSVCharBuffer b = new MSVCharBuffer();
		b.attach(new char[size], 0, size);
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
		// With the zero offset alloc gives, position equals the count of chars written.
		return new String(m_array, m_nOffset, m_nPosition);
	}
}
