package com.fenlerel.msdict.dictionary.v2;

import com.fenlerel.msdict.dictionary.DictionaryException;

/**
 * Unchecked wrapper that carries a DictionaryException out of inner code,
 * to be rethrown later.
 */
class DictionaryExceptionWrapper extends RuntimeException 
{

	protected DictionaryException exception;
	
	public DictionaryExceptionWrapper(DictionaryException e) 
	{
		exception = e;
	}
	
	/**
	 * Throws the wrapped exception itself, not this wrapper, so callers catch the original type.
	 */
	void rethrow() throws DictionaryException
	{
		throw exception; 
	}

}
