package com.fenlerel.io;

/** 
 Implements <tt>File</tt> interface. Allows buffered file access 
 to speed up the reading and writing processes. The
 decorator design pattern is used meaning that object of this
 class relies on other class, also implementing <tt>File</tt>
 interface. This class does the buffering and the underlying
 implementation of the <tt>File</tt> interface does the file
 operations. This permits the developer to exchange the underlying
 file implementation, e.g. to replace local file operations by server
 based ones and so on. */
public class BufferedFile implements File
{
    /**
     * Writes of at least 8 * 1024 = 8192 bytes bypass the buffer and go straight to the wrapped
     * file.
     */
    static final int BUFFER_SIZE = 8 * 1024;

    boolean bReading = false;
    boolean bufferChanged;
    /**
     * Invariant: 0 <= posInBuffer <= bytesInBuffer <= BUFFER_SIZE. The buffer's first byte sits at
     * file offset filePos - posInBuffer.
     */
    int posInBuffer, bytesInBuffer;
    int filePos;
    byte[] fileBuffer;
    File file;

    public BufferedFile(
            File file)
    {
        this.file = file;
        filePos = 0;
        posInBuffer = 0;
        bytesInBuffer = 0;
        fileBuffer = new byte[BUFFER_SIZE];
        bufferChanged = false;
    }

    public void CancelOperation()
    {
        if (file!=null) file.CancelOperation();
        // Clearing the flag under the lock lets a Read looping in another thread see it and throw
        // FileCancelOperationException.
        synchronized(this){
            bReading = false;
        }
    }

    public void Close() throws Exception
    {
        if (file != null)
        {
            flushBuffer ();
            file.Close ();
        }
        file = null;
    }

    public void Flush() throws Exception
    {
        flushBuffer ();
        file.Flush();
    }

    public boolean IsOpen()
    {
        return file != null && file.IsOpen();
    }

    public boolean IsReadOnly()
    {
        return file.IsReadOnly();
    }

    public void Open(String uri, int flags) throws Exception
    {
        file.Open(uri,flags);
    }

    public int Read(
            byte[] bytes,
            int len) throws Exception
    {
        return Read(bytes, 0, len);
    }

    public int Read(
            byte[] buf,
            int off,
            int len) throws Exception
    {
        // i starts at 1 so the loop runs at least once. It then holds the size of the last copy,
        // so a 0-byte copy at end of data stops the loop.
        int i=1;
        int bytesCopy;
        int totalRead = 0;

        synchronized(this){
            bReading = true;
        }
        // Stops when the requested amount is read or the underlying file yields no more data
        while (totalRead < len && i > 0 )
        {
            synchronized(this){
                if (!bReading){
                    throw new FileCancelOperationException();
                }
            }
            if (posInBuffer == bytesInBuffer)
                loadBuffer();

            bytesCopy = Math.min(len - totalRead,
                    bytesInBuffer - posInBuffer);

            System.arraycopy(fileBuffer, posInBuffer, buf, totalRead + off,
                    bytesCopy);

            i = bytesCopy;
            totalRead += bytesCopy;
            posInBuffer += bytesCopy;
            filePos += bytesCopy;
        }
        synchronized(this){
            bReading = false;
        }
        return totalRead;
    }

    public void Reset()
    {
        bytesInBuffer = 0;
        posInBuffer = 0;
        filePos = 0;
        file.Reset();
    }

    public int Seek(
            int offset,
            int whence) throws Exception
    {
        int newPos = 0;
        // A whence matching none of the three constants leaves newPos at 0.
        if ( whence == SEEK_BEGIN )
        {
            newPos = Math.max ( 0, offset );
        }
        if ( whence == SEEK_CURRENT )
        {
            newPos = filePos + offset;
            if ( newPos < 0 )
                newPos = 0;
        }
        if ( whence == SEEK_END )
        {
            // SEEK_END subtracts the offset, so a positive offset moves back from the end. For
            // example, Size 100 and offset 10 give 90. The size counts buffered bytes past the
            // wrapped file's end.
            newPos = Size () - offset;
            if ( newPos < 0 )
                newPos = 0;
        }
        // Keep the buffer if the new position lies inside it
        if ( newPos >= (filePos - posInBuffer) && newPos < ( filePos - posInBuffer
           + bytesInBuffer ) )
        {
            // For example, a buffer starting at 4096 holding 1000 bytes serves positions
            // 4096..5095. Only posInBuffer changes.
            int startBuffer = (filePos - posInBuffer);
            filePos = newPos;
            posInBuffer = filePos - startBuffer;
        }
        else
        {
            // Pending writes go out and the buffer empties, so the next Read loads it again at
            // newPos.
            flushBuffer ();
            filePos = newPos;
        }
        return filePos;
    }

    public int Size()
    {
        // Counts buffered bytes that extend past the wrapped file's current end.
        return Math.max ( file.Size (), (filePos - posInBuffer) + bytesInBuffer );
    }

    public int Tell()
    {
        return filePos;
    }

    public int Write(
            byte[] bytes,
            int len) throws Exception
    {
        return Write(bytes, 0, len);
    }

    public int Write(
            byte[] buf,
            int off,
            int len) throws Exception
    {
        int fileInc =0;
        int bytesCopy;
        int i;

        // Large writes bypass the buffer
        if ( len >= BUFFER_SIZE )
        {
            // Buffered data is written first so it cannot overwrite this direct write later. The
            // seek is needed because the wrapped file's position may differ from filePos.
            flushBuffer ();
            file.Seek ( filePos, SEEK_BEGIN );
            fileInc =  file.Write ( buf, off, len );
            filePos += fileInc;
        }
        else
        {
            i = 0;
            while (i < len)
            {
                // flushBuffer resets posInBuffer to 0, so the refilled buffer starts at the
                // current filePos.
                if ( posInBuffer == fileBuffer.length )
                    flushBuffer ();

                bytesCopy = Math.min(len - i, fileBuffer.length -
                        posInBuffer);
                System.arraycopy(buf, i + off, fileBuffer, posInBuffer, bytesCopy);

                i += bytesCopy;
                posInBuffer += bytesCopy;
                filePos += bytesCopy;
                // The buffer only grows when writing past its old end, so a write into the middle
                // of loaded data keeps the rest of that data.
                bytesInBuffer = Math.max( bytesInBuffer, posInBuffer);
                bufferChanged = true;
            }
            fileInc = i;
        }
          return fileInc;
    }

    /**
     * Writes the whole valid range at the buffer's start offset. A short write throws
     * FileFullException. Afterwards the buffer is empty and starts at filePos.
     */
    void flushBuffer() throws Exception
    {
        if (bufferChanged)
        {
            file.Seek ((filePos - posInBuffer), SEEK_BEGIN );
            int i = file.Write ( fileBuffer, bytesInBuffer );
            if (i !=  bytesInBuffer)
                throw new FileFullException ();
            bufferChanged = false;
        }
        bytesInBuffer = 0;
        posInBuffer = 0;
    }

    void loadBuffer() throws Exception
    {
        // Pending writes must go out before the buffer is overwritten with file data.
        flushBuffer ();

        file.Seek (filePos, SEEK_BEGIN);

        bytesInBuffer =  file.Read (fileBuffer, fileBuffer.length);
    }


}
