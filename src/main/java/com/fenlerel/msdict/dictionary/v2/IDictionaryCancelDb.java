package com.fenlerel.msdict.dictionary.v2;

/**
 * Interface for Dictionary databases with Cancel functionality.
 * 
 * @see IDictionaryDbBase
 */
public interface IDictionaryCancelDb extends IDictionaryDb {
	/**
	 * Adds cancellation to the cacheable database interface.
	 */
	public void Cancel();
}
