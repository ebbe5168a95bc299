package com.fenlerel.io;

import java.io.IOException;

/** <p>Base class for file exceptions. This is not used itself, just
as base class for real exceptions.</p> */
public class FileException extends IOException
{
    /**
     * Extending IOException lets callers catch file errors together with stream errors.
     */
    public FileException() { super(); }
    public FileException(String msg) { super(msg); }    
}
