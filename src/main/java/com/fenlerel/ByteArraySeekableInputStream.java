package com.fenlerel;

public class ByteArraySeekableInputStream extends SeekableInputStream {
    /**
     * The current position within the stream, relative to bufOffset. This is
     * the index of the next byte to be read.
     * 
     */
    private int currentIndex = 0;
        
    /**
     * Position within the stream. Set by the mark() method.
     */
    private int markedIndex = 0;
    
    /**
     * The byte array containing the bytes to stream over.
     */
    private byte buf[];
    
    /**
     * The number of valid bytes in the buffer. 
     */
    private int bufLength;
    
    /**
     * The offset in the buffer of the first byte of the stream.
     */
    private int bufOffset;
    
    /**
     * Creates a stream that uses <code>buf</code> as its buffer array.
     * The buffer array is not copied.
     *  
     * @param   buf   the input buffer.
     */
    public ByteArraySeekableInputStream(byte[] buf) {
        if (buf == null)
        	throw new IllegalArgumentException();
        this.buf = buf;
        bufLength = buf.length;
        bufOffset = 0;
    }
    
    /**
     * Creates a stream over <code>length</code> bytes of <code>buf</code>
     * starting at <code>offset</code>. The buffer array is not copied.
     * Throws <code>IllegalArgumentException</code> if the range does not
     * lie within the buffer.
     *
     * @param   buf      the input buffer.
     * @param   offset   the offset in the buffer of the first byte to read.
     * @param   length   the number of bytes to read from the buffer.  
     */
    public ByteArraySeekableInputStream(byte buf[], int offset, int length) {
    	// The sum is widened to long so it cannot wrap. For example, offset 10 plus length
    	// Integer.MAX_VALUE would go negative as an int and pass the check.
    	if (buf == null || offset < 0 || length < 0 || offset + (long) length > buf.length)
    		throw new IllegalArgumentException();
        this.buf = buf;
        bufLength = length;
        bufOffset = offset;
    }
    
    /**
     * Returns the number of bytes that can be read from this input
     * stream without blocking. The value returned is
     * <code>bufLength&nbsp;- currentIndex</code>, which is the number of remaining bytes
     * that can be read from the input buffer.
     *
     * @return  the number of remaining bytes that can be read but without
     *          blocking.
     */
    public int available() {
        // All positions are relative to bufOffset, so this ranges from 0 to bufLength.
        return bufLength - currentIndex;
    }

    /**
     * Releases the buffer. The stream cannot be read after it has been closed.
     * 
     */
    public void close() {
        // Once buf is null, read fails with NullPointerException unless the position is already at
        // the end.
        buf = null;
    }
    
    /**
     * Get offset in the stream.
     * 
     * @return Offset in bytes from the beginning of the stream.
     */
    public int getCurrentOffset()
    {
        return currentIndex;
    }
    
    /**
     * Marks the current position in this input stream. A subsequent 
     * call to the <code>reset</code> method repositions this stream at the 
     * last marked position so that subsequent
     * reads re-read the same bytes.
     * <p>
     * The <code>readAheadLimit</code> argument is ignored. 
     *
     * @param   readAheadLimit   the maximum limit of bytes that can be read before
     *                           the mark position becomes invalid. The value of 
     *                           this parameter is ignored in this implementation.
     */
    public void mark(int readAheadLimit) {
        markedIndex = currentIndex;
    }

    /**
     * Tests if this <code>InputStream</code> supports mark/reset. This
     * implementation always returns <code>true</code>. 
     */
    public boolean markSupported() {
        return true;
    }

    /**
     * Reads the next byte of data from this input stream. The value 
     * byte is returned as an <code>int</code> in the range 
     * <code>0</code> to <code>255</code>. If no byte is available 
     * because the end of the stream has been reached, the value 
     * <code>-1</code> is returned. 
     * 
     * @return  the next byte of data, or <code>-1</code> if the end of the
     *             stream is reached.
     */
    public int read() {
        // The mask maps the signed byte to 0..255 (byte -1 becomes 255), so -1 only ever means end
        // of stream.
        return (currentIndex == bufLength) ? -1 : (buf[bufOffset + currentIndex++] & 0xff);
    }

    /**
     * Resets the buffer to the marked position.  The marked position
     * is 0 unless another position was marked.
     */
    public synchronized void reset() {
        currentIndex = markedIndex;
    }
    
    /**
     * Set stream offset in bytes from the beginning of the stream.
     * 
     * @param offset The offset in bytes from the beginning of the stream.
     *            If the value is less than zero then the offset will be set to zero. If the value is larger than the
     *            length of the stream then the offset will be set to the length of the stream.
     * @return The set value.
     */
    public int seekBeg(int offset)
    {
        // Clamped to 0..bufLength. With bufLength 8, seekBeg(12) gives 8 and seekBeg(-3) gives 0.
        if (offset > bufLength)
            currentIndex = bufLength;
        else if (offset < 0)
            currentIndex = 0;
        else
            currentIndex = offset;
        
        return currentIndex;
    }

    /**
     * Skips <code>n</code> bytes of input from this input stream, backwards
     * if <code>n</code> is negative. The position is kept between the
     * beginning and the end of the stream.
     *
     * @param   n   the number of bytes to be skipped.
     * @return  the actual number of bytes skipped.
     */
    public long skip(long n) {
    	int m;
    	// Counts beyond the int range clamp straight to the end or the start, without the int
    	// cast.
    	if (n > Integer.MAX_VALUE){
    		m = bufLength;
    	}
    	else if (n < Integer.MIN_VALUE){
    		m = 0;
    	}
    	else {
	    	m = currentIndex + (int)n;
	    	// A negative sum means the int addition wrapped. For example, currentIndex 10 plus n =
	    	// Integer.MAX_VALUE wraps. The sign of n tells which bound was meant.
	    	if (m < 0){
	    		if (n > 0){
	    			m = bufLength;
	    		}
	    		else {
	    			m = 0;
	    		}
	    	}
	    	else if (m > bufLength){
	    		m = bufLength;
	    	}
    	}
        // Negative when skipping backwards. From 5, skip(-8) clamps to 0 and returns -5.
        long k = m - currentIndex;
        currentIndex = m;
        return k;
    }
}
