/*
 * Holds one word and its integer state, the element that getWords fills.
 */
package com.fenlerel.tdict.base;

public class TDictCachedWord 
{
	public String _word;
	public int _state;
}
