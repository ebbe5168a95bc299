/*
 * A single server connection: open it with a URL, read the content type and input stream, then
 * close it.
 */
package com.fenlerel.tdict.base;

import java.io.IOException;
import java.io.InputStream;

public interface TDictServerConnection
{
	public void openConnection(String szURL) throws IOException; 
	public String getContentType() throws IOException;
	public InputStream getInputStream() throws IOException;
	public void closeConnection() throws IOException;
};
