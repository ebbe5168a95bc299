/*
 * Checked exception base for dictionary errors, optionally carrying a message.
 */
package com.fenlerel.msdict.dictionary;

public class DictionaryException extends Exception
{	
	public DictionaryException ()
	{		
	}
	
	public DictionaryException (final String msg)
	{
		super (msg);
	}
	
	/**
	 * Keeps only the cause's toString text as the message; the cause itself is not attached.
	 */
	public DictionaryException (final Throwable ex)
	{
		super (ex.toString());
	}
}
