/*
 * Stores a byte blob in a fixed-name file inside a given directory: set overwrites the file, get
 * reads all of it back, and reset deletes it.
 */
package com.fenlerel.tdict.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

class StrCmpData
{
	private static final String STRCMP_FILE_NAME = "MSDictAudioStrCmp.dat";
	
  StrCmpData(String szDir)
	{
		_theFile = new File(szDir, STRCMP_FILE_NAME);		
	}
  		
	byte[] get() throws IOException
	{
		FileInputStream fis = new FileInputStream(_theFile);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte buff[] = new byte[4096];
		int nRead = 0;
		try
		{
			// Reads in 4096-byte chunks until read returns -1 at end of file; the stream is closed
			// even if a read throws.
			for (; nRead != -1;)
			{
				nRead = fis.read(buff);
				if (nRead != -1)
					baos.write(buff, 0, nRead);
			}
		}
		finally
		{
			fis.close();
		}
		return baos.toByteArray();
	}

	void reset()
	{
		_theFile.delete();
	}
	
	void set(byte abData[]) throws IOException
	{
		FileOutputStream fos = new FileOutputStream(_theFile);
		try
		{
			fos.write(abData);
		}
		finally
		{
			fos.close();
		}
	}
	
	private File _theFile;
}
