/*
 * Keeps the latest elements in a fixed-size ring and drops the oldest when it is full; logical
 * index 0 is the oldest. first is the physical slot of index 0, or -1 when the ring is empty, and
 * next is the slot the next append writes. next equal to a set first means the ring is full.
 * Indexes outside 0..size-1 give null or do nothing.
 */
package com.fenlerel;

/**
 * Indexes from 0 to length - 1
 */
public class CircularArray {
	private Object[] buffer;
	private int first = -1, next;
	
	public CircularArray(int size) {
		if (size < 0)
			size = 0;
		// Writing starts at the last slot; a negative size becomes 0, leaving next at -1 so that
		// append does nothing.
		next = size - 1;
		buffer = new Object[size];
	}
	
	public void append(Object o) {
		if (next < 0)
			return;
		buffer[next] = o;
		// Example with size 3: appends a, b, c fill slots 2, 0, 1; appending d overwrites a in
		// slot 2 and moves first to 0, so index 0 gives b.
		if (first < 0)
			first = next;
		else if (next == first)
			first = incIndex(first, 1);
		next = incIndex(next, 1);
	}

	public Object elementAt(int i) {
		int index = indexOf(i);
		return index < 0 ? null : buffer[index];
	}

	protected int incIndex(int v, int inc) {
		if (v < 0)
			return v;
		if (inc < -buffer.length || inc > buffer.length)
			return -1;
		v += inc;
		if (v >= buffer.length)
			v -= buffer.length;
		else if (v < 0)
			v += buffer.length;
		return v;
	}

	protected int indexOf(int i) {
		if (i < 0)
			return i;
		i = incIndex(first, i);
		if (i < 0)
			return i;
		if (next > first) {
			if (!(i >= first && i < next))
				return -1;
		}
		else if (!(i >= first || i < next))
			return -1;
		return i;
	}
	
	public void removeAfter(int i) {
		for (int index = size() - 1; index >= i; index--)
			removeAt(index);
	}

	public Object removeAt(int i) {
		int index = indexOf(i);
		if (index < 0)
			return null;
		Object o = buffer[index];
		// Shifts whichever side is nearer: later elements move back one slot, or earlier ones move
		// forward one slot.
		if (i > (size() / 2))
			for (;;) {
				int nextIndex = incIndex(index, 1);
				if (nextIndex == next) {
					buffer[next = index] = null;
					break;
				}
				buffer[index] = buffer[nextIndex];
				index = nextIndex;
			}
		else {
			for (int firstIndex = first; index != firstIndex;) {
				int nextIndex = index;
				index = incIndex(index, -1);
				buffer[nextIndex] = buffer[index];
			}
			buffer[first] = null;
			first = incIndex(first, 1);
		}
		// A removal cannot make the ring full, so next meeting first means it became empty.
		if (next == first)
			first = -1;
		return o;
	}

	public void removeBefore(int i) {
		// each removal shifts the remaining elements down by one
		for (int index = 0; index < i; index++)
			removeAt(0);
	}
	
	public Object setAt(int i, Object o) {
		int index = indexOf(i);
		if (index < 0)
			return null;
		Object result = buffer[index];
		buffer[index] = o;
		return result;
	}

	public int size() {
		if (first < 0)
			return 0;
		int i = next - first;
		if (i <= 0)
			i += buffer.length;
		return i;
	}

}
