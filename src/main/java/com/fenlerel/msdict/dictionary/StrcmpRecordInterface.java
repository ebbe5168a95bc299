package com.fenlerel.msdict.dictionary;

import java.util.Vector;

/**
 * Flag values are single bits combined in one flags word and tested by masking.
 */
interface StrcmpRecordInterface
{
	public final static int REMOVE_BRACKETS			=	1;	// remove brackets in string pattern
	public final static int LETTER_CHECK			= 	2;	// display warning if input string contain a non-latin letter
	public final static int SWITCH_LETTER_PLACES	= 	4;	// switch places for every two characters in the string pattern (if convert is with phase)
	public final static int EVALUATE_SUFFIX			= 	8;	// don't pay attention to the string suffixes
	public final static int INDEX_IN_FRONT			= 	16;	// first word of the string pattern is always indexed
	/**
	 * When set, table characters are read as 2-byte values instead of single bytes.
	 */
	public final static int UTF8ENCODED				=	32;
	/**
	 * When set, weight tables cover listed code segments instead of codes 0 to 255.
	 */
	public final static int SEGMENTED				= 	64;

	public int getNonStrictPhases();
	public int getStrictPhases();
	public int getFlags();
	public TCharWeightSegment[] getCharWeightSegments();
	public Suffix[] getSuffixEvaluateTable();
	public Vector getReplacePhases();	// of TReplacement []
	public Vector getWeightPhases();
}
