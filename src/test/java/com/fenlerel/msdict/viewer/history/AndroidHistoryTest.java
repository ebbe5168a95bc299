/*
 * Checks that AndroidHistory holds at most MAX_SIZE entries with the newest at index 0, and that a
 * list written to SharedPreferences reads back with the same text and open() result at each index.
 */
package com.fenlerel.msdict.viewer.history;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidHistoryTest {
	static AndroidHistory filled(int count) {
		AndroidHistory history = new AndroidHistory();
		for (int i = 0; i < count; i++)
			history.add(Uri.parse("d?idx=" + i), "w" + i);
		return history;
	}

	@Test
	public void capacityDropsOldest() {
		// Two adds past capacity drop w0 and w1, leaving w(MAX_SIZE + 1) first and w2 last.
		AndroidHistory history = filled(AndroidHistory.MAX_SIZE + 2);
		assertEquals(AndroidHistory.MAX_SIZE, history.size());
		assertEquals("w" + (AndroidHistory.MAX_SIZE + 1), history.displayTextAt(0));
		assertEquals("w2", history.displayTextAt(AndroidHistory.MAX_SIZE - 1));
		// Re-adding w10, already held once MAX_SIZE + 1 reaches 10, moves it to the front without
		// dropping w2.
		history.add(Uri.parse("d?idx=10"), "w10");
		assertEquals(AndroidHistory.MAX_SIZE, history.size());
		assertEquals("w10", history.displayTextAt(0));
		assertEquals("w2", history.displayTextAt(AndroidHistory.MAX_SIZE - 1));
	}

	@Test
	public void storedHistoryReadsBackEqual() {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("h", Context.MODE_PRIVATE);
		// Nothing stored under the key reads as null; delete(5) leaves a gap before the list is
		// written.
		assertNull(AndroidHistory.readFromPrefs(prefs, ""));
		AndroidHistory history = filled(AndroidHistory.MAX_SIZE + 2);
		history.delete(5);
		SharedPreferences.Editor editor = prefs.edit();
		history.writeToPrefs(editor, "");
		editor.commit();
		AndroidHistory read = AndroidHistory.readFromPrefs(prefs, "");
		assertEquals(history.size(), read.size());
		for (int i = read.size(); --i >= 0;) {
			assertEquals(history.displayTextAt(i), read.displayTextAt(i));
			assertEquals(history.open(i), read.open(i));
		}
	}
}
