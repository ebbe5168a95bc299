package com.fenlerel.io;

/** Base interface for accessing files. */
public interface File
{
    /* -- Definitions ------------------------------------------------------- */
    /** <p>Defines the current file position as base position when file
    position is moved using the <tt>Seek</tt> method.</p>
    @see File#Seek
    @see File#Tell */
    public static int SEEK_CURRENT = 0;
    /** <p>Defines the beginning of the file as base position when file
    position is moved using the <tt>Seek</tt> method.</p>
    @see File#Seek
    @see File#Tell */
    public static int SEEK_BEGIN = 1;
    /** <p>Defines the end of the file as base position when file
    position is moved using the <tt>Seek</tt> method.</p>
    @see File#Seek
    @see File#Tell */
    public static int SEEK_END = 2;

    /* -- Virtual Methods --------------------------------------------------- */
    /** <p>Cancels an ongoing read or write operation.</p>
    @see File#Read
    @see File#Write
    @see FileCancelOperationException */   
     public void CancelOperation();

     /** <p>Closes the file.</p>
     @see File#Open */
     public void Close() throws Exception;

     /**
      * Pushes out pending writes. BufferedFile writes its buffer, then forwards this call to the
      * file it wraps.
      */
     public void Flush() throws Exception;

     /** <p>Returns whether the file is open.</p>
     @return Returns <tt>true</tt> if the file is open and <tt>false</tt> if it
     is closed.
     @see File#Open
     @see File#Close */
     public boolean IsOpen();

    /** <p>Returns the read-only flag of the file.</p>
    @return Returns <tt>true</tt> on a read-only files and <tt>false</tt> on
    others.  */
    public boolean IsReadOnly();

    public void Open( String uri, int flags ) throws Exception;
    /**
     * Reads return the count of bytes read. BufferedFile treats 0 as no more data. The
     * two-argument form fills from index 0.
     */
    public int Read( byte[] chars, int len ) throws Exception;
    public int Read( byte[] chars, int offset, int len ) throws Exception;
    /**
     * In BufferedFile this drops the buffer and returns the position to 0.
     */
    public void Reset();

    /** <p>Moves the file position (seeks).</p>
    <p><b>Remarks:</b> The 'from' parameter defines either the current file
      position, the beginning of the file or the end of the file as base position. The
      'pos' parameter is the number of bytes relative to this base position.</p>
    @param pos Defines the new file position in bytes.
    @param from Defines the base position.
    @see File#SEEK_BEGIN
    @see File#SEEK_CURRENT
    @see File#SEEK_END
    @see File#Tell */
    public int Seek(int pos, int from) throws Exception;

    /** <p>Gets the size of the file.</p>
    @return Number of bytes of the file.
    @see File#Tell */
    public int Size();

    /** <p>Gets the file position.</p>
    @see File#Seek
    @see File#Size */
    public int Tell();

    /**
     * Writes return the count of bytes written. BufferedFile treats a count below the requested
     * length as a full file.
     */
    public int Write( byte[] chars, int len ) throws Exception;
    public int Write( byte[] chars, int offset, int len ) throws Exception;
}
