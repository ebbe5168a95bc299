/*
 * Routes talking-dictionary requests for the active main dictionary. mainDictionaryChanged finds a
 * speaking back end through CGITalkingDict and initialises the word list for the same server, and
 * then sayWord, setPlayer and hasWord delegate to them. With no back end found, sayWord and
 * setPlayer do nothing.
 */
package com.fenlerel.tdict.base;

import com.fenlerel.msdict.viewer.engine.MSDictEngineBase;
import com.fenlerel.tdict.server.CGITalkingDict;
import com.fenlerel.tdict.server.TDictWordList;

public class MSTalkingDictionaryManager 
{
    /**
     * Result codes that hasWord returns.
     */
    public class EWordState
		{
		public static final int EWordState =    	0;
			
	    public static final int E_WordMissing =		1;
	    public static final int E_WordSingle =		2;
	    public static final int E_WordMultiple =	3;
	};

    protected TDictInterface _talkingDictionary;
    protected TDictWordList _wordList;
    
    public MSTalkingDictionaryManager()
    {
		_wordList = new TDictWordList();
    }
    
    public void mainDictionaryChanged(final MSDictEngineBase dictEngine, String szServerURI) throws Exception
    {
    	// Read before the field is replaced, so it tells whether a dictionary was set earlier;
    	// only then is the word list queried once after initialising.
    	boolean bDownload = (_talkingDictionary != null);
    	_talkingDictionary = CGITalkingDict.searchForDictionary(dictEngine, szServerURI);
    	_wordList.initialize(dictEngine, szServerURI);
    	if(bDownload)
    	{
    		this.hasWord("absurdalny");
    	}
    }
    
    public void mainDictionaryChanged(final MSDictEngineBase dictEngine, String szServerURI, 
    		short pubId, short prodId, short siteId, short bundleId, 
    		int version, String languageId) throws Exception
    {
 	   // Cleared first so that a failed search leaves no earlier dictionary in place.
 	   _talkingDictionary = null;
 	   CGITalkingDict cgi = CGITalkingDict.searchForDictionary(dictEngine, szServerURI, pubId, prodId, siteId, bundleId, version, languageId);
 	   if(cgi != null)
 	   {
 		   _talkingDictionary = cgi;
 	   }	    	
 	   
 	   _wordList.initialize(dictEngine, szServerURI, pubId, prodId, siteId, bundleId, version, languageId);
    }
    
    public void sayWord(final MSDictEngineBase dictEngine, String szWordForm)
    {
    	if(_talkingDictionary != null)
    		try
			{
    			_talkingDictionary.sayWord(dictEngine, szWordForm);
			}
			catch (TDictException e)
			{
				// Playback errors reach the engine through audioPlayingFinished instead of being
				// thrown.
				dictEngine.audioPlayingFinished(e);
			}
    }
    
    public void setPlayer(MSPlayerInterface player)
    {
    	if(_talkingDictionary != null)
    		_talkingDictionary.setPlayer(player);
    }
    
    public int hasWord(String szWord)
    {
    	int nRet;
    	if(_wordList != null)
    		nRet = _wordList.hasWord(szWord);
    	else
    		nRet = EWordState.E_WordMissing;

    	return nRet;
    }
    
    public void downloadDictionary()
    {
    }

};
