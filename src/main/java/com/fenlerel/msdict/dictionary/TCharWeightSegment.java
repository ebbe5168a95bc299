/*
 * Character code range whose weights sit contiguously in the weight table.
 */
package com.fenlerel.msdict.dictionary;

public class TCharWeightSegment
{
    public int _CharCount;
    public int _FirstCharCode;
}
