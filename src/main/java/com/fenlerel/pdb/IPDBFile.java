package com.fenlerel.pdb;

import java.io.IOException;

/** Interface for PalmDB file parser
 * 
 * */
public interface IPDBFile 
{
    /**
     * Record indexes passed to the methods below are expected to lie below this count.
     */
    public int RecordCount() throws IOException;
    public int RecordLength(int iRecordIndex) throws IOException;
    
    /** Read record data */
    public int Read(int iRecordIndex, int iRecordOffset, byte [] data) throws IOException;
    
    /** Closes the file. */
    public void close() throws IOException;
}
