/*
 * Mutable long holder; StringUtils.readInt reads its start index from value and stores the end
 * there.
 */
package com.fenlerel;

public class IntRef {
	public long value;
	public IntRef() {};
	public IntRef(long value) {
		this.value = value;
	}
}
