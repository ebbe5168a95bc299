/*
 * Keeps recent entries in a CircularArray created with maxSize, newest last. Subclasses decide
 * through eq which entries count as equal. Public indices count back from the newest entry, so
 * index 0 is always the last appended item.
 */
package com.fenlerel.msdict.viewer.history;

import com.fenlerel.CircularArray;

public abstract class History {
	protected History(int maxSize) {
		recent = new CircularArray(maxSize);
	}

	protected void add(Object item) {
		// Drop an equal existing entry so the item becomes the most recent one
		int size = recent.size();
		int item_index;
		// Scans from the newest entry and removes only the first equal entry it finds.
		for (item_index = size; --item_index >= 0;) {
			Object existing = recent.elementAt(item_index);
			if (eq(item, existing)) {
				recent.removeAt(item_index);
				break;
			}
		}
		recent.append(item);
	}

	public void delete(int i) {
		recent.removeAt(indexOf(i));
	}

	// Clears the history
	public void deleteAll() {
		while (recent.size() > 0)
			recent.removeAt(indexOf(0));
	}

	protected Object entryAt(int i) {
		return recent.elementAt(indexOf(i));
	}

	protected abstract boolean eq(Object item, Object existing);

	/**
	 * Turns a newest-first index into an array index: with 5 entries, i = 0 gives 4 and i = 4
	 * gives 0.
	 */
	protected int indexOf(int i) {
		return recent.size() - 1 - i;
	}

	/**
	 * Unlike entryAt, this removes the entry it returns.
	 */
	protected Object open(int i) {
		return recent.removeAt(indexOf(i));
	}

	public int size() {
		return recent.size();
	}

	private CircularArray recent;
}
