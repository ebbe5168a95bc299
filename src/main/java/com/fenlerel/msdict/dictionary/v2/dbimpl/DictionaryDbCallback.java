/*
 * Notified when a background caching run ends; exception is null when the run finished without
 * error.
 */
package com.fenlerel.msdict.dictionary.v2.dbimpl;

import com.fenlerel.msdict.dictionary.v2.IDictionaryDb;

public interface DictionaryDbCallback
{
void cachingCompleted( IDictionaryDb source, Throwable exception );
}
