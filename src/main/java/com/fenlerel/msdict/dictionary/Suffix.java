/*
 * Suffix table entry: str is matched at a word's end, and ch orders the matches.
 */
package com.fenlerel.msdict.dictionary;

public class Suffix
{
    public byte ch = 0;
    public byte[] str = null;

}
