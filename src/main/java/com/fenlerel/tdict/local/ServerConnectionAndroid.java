package com.fenlerel.tdict.local;

import com.fenlerel.tdict.base.TDictServerConnection;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ServerConnectionAndroid implements TDictServerConnection {

	URLConnection _connection;
	
	@Override
	public void openConnection(String url) throws IOException 
	{
		_connection = new URL(url).openConnection();

		// Connect timeout of 3000 ms. A server that does not accept the connection in time causes
		// an exception.
		_connection.setConnectTimeout(3000);
		// Read timeout of 10000 ms: a server that sends nothing for that long, while the answer or
		// a part of it is awaited, causes an exception.
		_connection.setReadTimeout(10000);

		_connection.connect();
	}

	@Override
	public InputStream getInputStream() throws IOException 
	{
		return _connection.getInputStream();
	}

	@Override
	public String getContentType() throws IOException 
	{
		return _connection.getContentType();
	}

	@Override
	public void closeConnection() throws IOException
	{
		// Closing goes through the input stream, so openConnection must have succeeded first.
		_connection.getInputStream().close();
	}

}
