package com.fenlerel.tdict.server;

/**
 * Index positions from a word lookup: the exact match and the nearest entry.
 */
public class FindWordResult {
	public FindWordResult(long nFoundPos, long nNearPos) {
		_nFoundPos = nFoundPos;
		_nNearestPos = nNearPos;
	}

	long _nFoundPos; // position of the found word
	long _nNearestPos; // the nearest position in index
}
