/*
 * Hands out a lazily created shared factory that makes a fresh ServerConnectionAndroid on each
 * createConnection call; ReleaseFactory drops the instance so the next GetFactory builds a new
 * one.
 */
package com.fenlerel.tdict.local;

import com.fenlerel.tdict.base.TDictServerConnection;
import com.fenlerel.tdict.base.TDictServerConnectionFactory;

public class ServerConnectionFactoryAndroid implements TDictServerConnectionFactory {

	private static ServerConnectionFactoryAndroid _factory;

	private ServerConnectionFactoryAndroid()
	{
	}
	
	public static ServerConnectionFactoryAndroid GetFactory() 
	{
		if ( _factory == null )
			_factory = new ServerConnectionFactoryAndroid();
		
		return _factory;
	}

	public static void ReleaseFactory() 
	{
		_factory = null;
	}
	
	@Override
	public TDictServerConnection createConnection() 
	{
		return new ServerConnectionAndroid();
	}

}
