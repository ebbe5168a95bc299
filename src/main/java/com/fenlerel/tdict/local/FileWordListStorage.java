/*
 * Reads a word list from a file named AWL.dat: a header with a two-byte version, two reserved
 * bytes and a four-byte word count, then a table of four-byte offsets, then entries made of an
 * audio state followed by the word bytes. Both constructors open the file and call init, which
 * checks the version and loads the count the readers rely on. getWord and getWords locate entries
 * through the offset table, and entrySize checks each pair of offsets against the file length.
 * Multi-byte numbers are read little-endian.
 */
package com.fenlerel.tdict.local;

import com.fenlerel.debug.DebugUtils;
import com.fenlerel.tdict.base.MSTalkingDictionaryManager.EWordState;
import com.fenlerel.tdict.base.TDictCachedWord;
import com.fenlerel.tdict.base.TDictException;
import com.fenlerel.tdict.base.TDictWordListStorageBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class FileWordListStorage extends TDictWordListStorageBase 
{
    public static FileWordListStorage ReadFromFolder(String cacheFolder) throws IOException, TDictException
    {
    	// The folder is joined to the file name with no separator added, so it must already end
    	// with one.
    	String fileName = cacheFolder + "AWL.dat";
    	
    	File file = new File(fileName);
    	
    	if ( !file.exists() )
    		return null;
    	
    	return new FileWordListStorage(cacheFolder);
    }
    
    public static void WriteEmptyFile(String folder) throws IOException
    {
        String fileName = folder + "AWL.dat";
        RandomAccessFile out = new RandomAccessFile(fileName, "rw");

        out.seek(0);
        out.writeByte(FILE_VER); // format version, low byte
        out.writeByte(0); // format version, high byte
        out.writeShort(0); // reserved
        out.writeInt(0); // count of words
        out.close();
    }

    public FileWordListStorage(String cacheFolder) throws IOException, TDictException 
    {
        _fileName = cacheFolder + "AWL.dat";
        _theFile = new RandomAccessFile(_fileName, "rw");
        try
        {
            // Validates the header and loads the word count; on a wrong version init closes the
            // file itself.
            init();
        }
        catch (IOException e)
        {
            // A header that can't be read leaves no storage to close the file later.
            _theFile.close();
            throw e;
        }
    }
    
    public FileWordListStorage(String cacheFolder, InputStream data) throws IOException, TDictException	
    {           
        OutputStream out = null;
        try
        {
        	File file = new File(cacheFolder + "AWL.dat");
        	
        	if (!file.exists())
        		file.createNewFile();
        	
            // Overwrites any earlier content with the copied stream.
            out = new FileOutputStream(file);
            
            byte[] tmp_buf = new byte[4096];
            
            for (int i = data.read(tmp_buf); i > 0; i = data.read(tmp_buf))
            {
                out.write(tmp_buf, 0, i);
            }
            
            out.close();

            _fileName = file.getPath();
            _theFile = new RandomAccessFile(file, "rw");
            
            // init closes the file itself on a wrong version, so the TDictException thrown there
            // needs no cleanup here.
            init();
        }
        catch(IOException e)
        {
            DebugUtils.Assert(false);
            if (out != null)
                out.close();
            if (_theFile != null)
                _theFile.close();
            throw e;
        }
    }
    
    @Override
    protected byte[] getWord(long index) throws IOException 
    {
        DebugUtils.Assert(index >= 0 && index < _nWordsCount);

        // The table slot for index holds the entry's start offset, and the next slot holds its
        // end, which is where entry index+1 starts.
        _theFile.seek(SIZEOF_HEADER + SIZEOF_OFFSETS * index);

        long nStartOffset = readDWord();
        long nEndOffset = readDWord();
        // For offsets 100 and 112 the entry spans 12 bytes, of which SIZEOF_FLAGS hold the audio
        // state and the rest the word.
        int size = entrySize(nStartOffset, nEndOffset);

        byte[] buffer = new byte[size];

        _theFile.seek(nStartOffset + SIZEOF_FLAGS);
        _theFile.read(buffer, 0, size);

        return buffer;
    }

    @Override
    public void getWords(long firstIndex, int lenght, TDictCachedWord[] cache) throws IOException 
    {
        DebugUtils.Assert(firstIndex >= 0 && firstIndex + lenght < _nWordsCount);

        _theFile.seek(SIZEOF_HEADER + SIZEOF_OFFSETS * firstIndex);

        // Holds one more offset than there are words, since each entry ends where the next one
        // begins.
        long[] offsets = new long[lenght + 1];
        
        for (int i = 0; i < lenght + 1; ++i)
        {
            offsets[i] = readDWord();
        }

        // Entries are read back to back from the first one's start, which relies on them lying in
        // the file in table order with no gaps.
        _theFile.seek(offsets[0]);

        for (int i = 0; i < lenght; ++i) 
        {
            // cache must already hold lenght non-null elements; their fields are overwritten in
            // place.
            cache[i]._state = readAudioState();

            int size = entrySize(offsets[i], offsets[i + 1]);

            byte[] buffer = new byte[size];
            
            _theFile.read(buffer, 0, size);

            // Bytes are decoded with the platform default charset.
            cache[i]._word = new String(buffer, 0, size);
        }
    }

    private int entrySize(long nStartOffset, long nEndOffset) throws IOException
    {
        long size = nEndOffset - nStartOffset - SIZEOF_FLAGS/* audio state */;

        // Rejects a negative start, an end before the flags, a size too large for an array and an
        // end past the file's end, so a damaged table throws instead of reading unrelated bytes.
        if (nStartOffset < 0 || size < 0 || size > Integer.MAX_VALUE || nEndOffset > _theFile.length())
            throw new IOException("Invalid word list entry offsets");

        return (int) size;
    }

    private void init() throws IOException, TDictException
    {
        _theFile.seek(0);

        if (readWord() != FILE_VER) 
        {
            DebugUtils.Assert(false);
            _theFile.close();
            throw new TDictException(TDictErrorIds.ERR_INVALIDVERSION);
        }

        // Skips the two reserved bytes.
        readWord();
        _nWordsCount = readDWord();
    }

    protected int readWord() throws IOException
    {
        int t = 0;
        try 
        {
            // Little-endian, low byte first. Bytes 01 00 give 1. A read error is passed on.
            int b = _theFile.readByte() & 0xFF;
            t = b;

            b = _theFile.readByte() & 0xFF;
            b <<= 8;

            t |= b;

        } 
        catch (IOException e) 
        {
            DebugUtils.Assert(false);
            throw e;
        }

        return t;
    }

    protected long readDWord() throws IOException
    {
        long l = 0;
        try 
        {
            // Four bytes, little-endian, low byte first: bytes 10 00 00 00 give 16.
            int s = _theFile.readByte() & 0xFF;
            l = s;

            s = _theFile.readByte() & 0xFF;
            s <<= 8;

            l |= s;

            s = _theFile.readByte() & 0xFF;
            s <<= 16;
            l |= s;

            s = _theFile.readByte() & 0xFF;
            s <<= 24;
            l |= s;
        } 
        catch (IOException e) 
        {
            DebugUtils.Assert(false);
            throw e;
        }

        return l;
    }

    protected int readAudioState() throws IOException
    {
        int a = readWord();
        
        // A state of 0 means missing, 1 means single, and any other value means multiple.
        if (a == 0)
        {
            return EWordState.E_WordMissing;
        }
        
        if (a == 1)
        {
            return EWordState.E_WordSingle;
        }
        
        return EWordState.E_WordMultiple;
    }
    
    @Override
    public void close() throws IOException
    {
    	_theFile.close();
    }
    
    @Override
    public void clear() throws IOException
    {
    	File file = new File(_fileName);
    	
    	// Closes the file, then deletes it, so this storage can't be read afterwards.
    	_theFile.close();
    	file.delete();
    }
    
    protected RandomAccessFile _theFile;
    private String _fileName;
}
