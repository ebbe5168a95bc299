package com.fenlerel.tdict.base;

import java.io.IOException;
import java.io.InputStream;

/**
 * Creates and opens the disk caches: the word list storage, the string comparison data and the
 * per-word WAV files.
 */
public interface TDictCacheFactory
{
	public TDictWordListStorageBase openExistingWordListStorage(String szFileName) throws TDictException, IOException;
	public TDictCmpDataStorageBase openExistingStrCmpDataStorage(String szFileName) throws IOException;

	public boolean wavCacheExists(String szFileName);
	public void initWavCache(String cashePath) throws IOException;
	public String getWavCachePath(String szWordForm);
		
	public void createEmptyCache(String cashePath) throws IOException, TDictException;
	public TDictWordListStorageBase createWordListStorage(String szFileName, InputStream dataStream) throws IOException, TDictException;
}
