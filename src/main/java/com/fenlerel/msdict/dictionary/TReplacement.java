/*
 * Maps one character to the bytes that TCharStream emits in its place.
 */
package com.fenlerel.msdict.dictionary;

public class TReplacement
{
    public char _Character;
    public byte[] _Replacement;
}
