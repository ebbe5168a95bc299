/*
 * Base class for stored comparison data, which is read and written as one byte array; GetName
 * gives its file name, and clear does nothing unless a subclass overrides it.
 */
package com.fenlerel.tdict.base;

import java.io.IOException;

public abstract class TDictCmpDataStorageBase
{
	// name of the cmp data storage file.
	protected static final String STRCMP_FILE_NAME = "ASC.dat";
	public static String GetName()
	{
		return STRCMP_FILE_NAME;
	}

	public abstract void set(byte[] data) throws IOException;
	public void clear() throws IOException
	{
	}
	public abstract byte[] get() throws IOException;
	public abstract void reset() throws IOException;
}
