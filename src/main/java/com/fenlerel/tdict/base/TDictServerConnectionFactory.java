/*
 * Supplies a new server connection on each createConnection call.
 */
package com.fenlerel.tdict.base;

public interface TDictServerConnectionFactory
{
	public TDictServerConnection createConnection();
};
