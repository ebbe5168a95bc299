package com.fenlerel.msdict.dictionary.v2;

import com.fenlerel.msdict.dictionary.DictionaryException;

/*
 * This exception is thrown when an operation cannot be performed because an
 * asynchronous operation is in progress.
 */
public class DictionaryInProgressException extends DictionaryException
{

}
