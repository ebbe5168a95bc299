/*
 * Names fourteen distinct byte codes, 0 to 13, for the rule tags (ETag) and attributes (EAttr).
 * The interface is package-private, and its fields are implicitly static constants.
 */
package com.fenlerel.msdict.dictionary.v2;

/**
 * Tag and attribute identifiers of the BER-encoded string comparison rules.
 */
interface StrcmpBER
{
	final byte ETagStrcmp = 0;
	final byte EAttrFlags = 1;
	final byte ETagPhase = 2;
	final byte ETagBrackets = 3;
	final byte EAttrOpening = 4;
	final byte EAttrClosing = 5;
	final byte ETagReplace = 6;
	final byte EAttrStr = 7;
	final byte EAttrWith = 8;
	final byte ETagWeightSeg = 9;
	final byte EAttrChar = 10;
	final byte EAttrWeight = 11;
	final byte EAttrCount = 12;	
	final byte EAttrSearchStrength = 13;
}
