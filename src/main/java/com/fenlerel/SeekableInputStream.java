package com.fenlerel;

import java.io.InputStream;

/**
 * Input stream with support to get current offset and set current offset in bytes from the beginning of the stream.
 */
public abstract class SeekableInputStream extends InputStream
{
    /**
     * Get the current offset in the input stream.
     *
     * @return Offset in bytes from the beginning of the stream.
     */
    public abstract int getCurrentOffset();

    /**
     * Set the current offset in the input stream in bytes from the beginning of the stream.
     *
     * @param offset The offset in bytes from the beginning of the stream.
     * @return The set value.
     */
    public abstract int seekBeg(int offset);
}
