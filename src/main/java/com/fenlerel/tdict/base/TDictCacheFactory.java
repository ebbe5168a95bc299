/*
 * Creates and opens cache storage for each dictionary key: a word list storage, a comparison data
 * storage and a WAV file cache whose existence, setup and path it reports; createWordListStorage
 * fills a new word list from a stream.
 */
package com.fenlerel.tdict.base;

import java.io.IOException;
import java.io.InputStream;

public interface TDictCacheFactory
{
	public TDictWordListStorageBase openExistingWordListStorage(String szDictKey) throws TDictException, IOException;
	public TDictCmpDataStorageBase openExistingStrCmpDataStorage(String szDictKey) throws IOException;

	public boolean wavCacheExists(String szFileName);
	public void initWavCache(String szDictKey) throws IOException;
	public String getWavCachePath(String szDictKey);
		
	public void createEmptyCache(String szDictKey) throws IOException, TDictException;
	public TDictWordListStorageBase createWordListStorage(String szDictKey, InputStream dataStream) throws IOException, TDictException;
}
