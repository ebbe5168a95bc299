/*
 * Keeps one byte array in a file named ASC.dat inside a cache folder: set overwrites the whole
 * file, get reads it back, and reset deletes it.
 */
package com.fenlerel.tdict.local;

import com.fenlerel.tdict.base.TDictCmpDataStorageBase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileCmpDataStorage extends TDictCmpDataStorageBase 
{
    public FileCmpDataStorage(String cacheFolder) throws IOException
    {
        File folder = new File(cacheFolder);
        // Creates any missing parent folders and then an empty file, so get on a new cache returns
        // an empty array.
        folder.mkdirs();
        
        _theFile = new File(cacheFolder, "ASC.dat");
        
        if (!_theFile.exists())
        	_theFile.createNewFile();
    }
    
    @Override
    public void clear() throws IOException
    {
    }
    
    @Override
    public byte[] get() throws IOException 
    {
        
        FileInputStream in = new FileInputStream(_theFile);
        
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        byte[] tmp_buf = new byte[4096];
        
        try
        {
            // The loop ends when read returns -1 at end of file; chunks of up to 4096 bytes are
            // appended in order.
            for (int i = 0; i != -1; )
            {
            	i = in.read(tmp_buf);
            	
            	if (i != -1)
            	{
            		out.write(tmp_buf, 0, i);
            	}
            }
        }
        finally
        {
            in.close();
        }
        
        return out.toByteArray();
    }

    @Override
    public void reset() throws IOException 
    {
    	// After this, get fails until set writes the file again, since FileInputStream cannot open
    	// a missing file.
    	_theFile.delete();
    }

    @Override
    public void set(byte[] buf) throws IOException 
    {
    	FileOutputStream out = new FileOutputStream(_theFile);
    	try
    	{
    		out.write(buf);
    	}
    	finally
    	{
    		out.close();
    	}
    }
    
    private File _theFile;
}
