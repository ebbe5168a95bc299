package com.fenlerel.msdict.dictionary.v2;

import com.fenlerel.msdict.dictionary.DictionaryException;

/*
 * This exception is thrown when the Dictionary has been changed.
 */
public class DictionaryChangedException extends DictionaryException
{
	public DictionaryChangedException()
	{
		super();
	}
	/**
	 * The message is passed unchanged to DictionaryException.
	 */
	public DictionaryChangedException(String message)
	{
		super(message);
	}
}
