/*
 * Maps a dictionary key to a cache folder under the engine's audio storage path and creates or
 * opens the files kept there: the word list, the compare data and a wav subfolder. Every key-based
 * method derives the folder through getCacheFolder, so all of them share one layout. One shared
 * instance is handed out by GetFactory and dropped by ReleaseFactory.
 */
package com.fenlerel.tdict.local;

import com.fenlerel.msdict.dictionary.v2.dbimpl.FileSystemCache;
import com.fenlerel.msdict.viewer.engine.MSDictEngine;
import com.fenlerel.tdict.base.TDictCacheFactory;
import com.fenlerel.tdict.base.TDictCmpDataStorageBase;
import com.fenlerel.tdict.base.TDictException;
import com.fenlerel.tdict.base.TDictWordListStorageBase;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class CacheFactoryAndroid implements TDictCacheFactory
{
    @Override
    public void createEmptyCache(String strDictKey) throws IOException, TDictException
    {
        String strCacheFolder = getCacheFolder(strDictKey);
        
        // Leaves a header with a word count of zero, so a later openExistingWordListStorage finds
        // a valid empty list.
        FileWordListStorage.WriteEmptyFile(strCacheFolder);
    }
    
    @Override
    public TDictWordListStorageBase createWordListStorage(String strDictKey,	InputStream data) throws IOException, TDictException
    {
        String strCacheFolder = getCacheFolder(strDictKey);
        
        return new FileWordListStorage(strCacheFolder, data);
    }
    
    @Override
    public TDictCmpDataStorageBase openExistingStrCmpDataStorage(String strDictKey) throws IOException
    {
        String strCacheFolder = getCacheFolder(strDictKey);
        
        return new FileCmpDataStorage(strCacheFolder);
    }

    @Override
    public TDictWordListStorageBase openExistingWordListStorage(String strDictKey) throws IOException, TDictException 
    {
        String strCacheFolder = getCacheFolder(strDictKey);
        
        // Returns null, not an exception, when the folder holds no word list file.
        return FileWordListStorage.ReadFromFolder(strCacheFolder);
    }
    
    @Override
    public String getWavCachePath(String strDictKey)
    {
        return getCacheFolder(strDictKey) + "wav/";
    }
    
    @Override
    public void initWavCache(String strDictKey) throws IOException
    {
        String strWavFolder = getCacheFolder(strDictKey) + "wav/";
        
        File file = new File(strWavFolder);
        
        file.mkdirs();
    }

    @Override
    public boolean wavCacheExists(String strWavFile)
    {
        // The argument is a full file path, such as one built from getWavCachePath, not a
        // dictionary key.
        File fileCache = new File(strWavFile);
        
        return fileCache.exists();
    }

    private String getCacheFolder(String strDictKey)
    {
    	// Collapses each non-overlapping pair of dots into one, so a segment "/../" becomes "/./".
    	return (_engine.getStoragePathForAudio() + FileSystemCache.cacheFolder(strDictKey)).replace("..", ".");
    }
    
    public static CacheFactoryAndroid GetFactory(MSDictEngine engine)
    {
        // Only the first call's engine is used; later arguments are ignored until ReleaseFactory
        // clears the shared instance.
        if (_factory == null)
        	_factory = new CacheFactoryAndroid(engine);
        
        return _factory;
    }
    
    public static void ReleaseFactory()
    {
        _factory = null;
    }
    
    public CacheFactoryAndroid(MSDictEngine engine)
    {
        _engine = engine;
    }
    
    private static CacheFactoryAndroid _factory;
    
    TDictCmpDataStorageBase _cmpDataStorage;
    TDictWordListStorageBase _wordListStorage;
    
    private MSDictEngine _engine;
}
