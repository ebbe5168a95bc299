/*
 * Signals dictionary data that is malformed or ends too early.
 */
package com.fenlerel.msdict.dictionary;

public class DictionaryCorruptedException extends DictionaryException
{	
	public DictionaryCorruptedException ()
		{
		}
	
	public DictionaryCorruptedException (final Throwable ex)
		{
		super(ex);
		}
}
