/*
 * Speech back end: setPlayer picks the sound output, and sayWord speaks a word form for the
 * engine.
 */
package com.fenlerel.tdict.base;

import com.fenlerel.msdict.viewer.engine.MSDictEngineBase;

public interface TDictInterface
{
	public void setPlayer(MSPlayerInterface player);
	public void sayWord(final MSDictEngineBase dictEngine, String szWordForm) throws TDictException;
};
