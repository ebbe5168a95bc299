package com.fenlerel.msdict.viewer;

import static org.junit.Assert.*;

import android.view.KeyEvent;
import android.widget.ListView;

import com.fenlerel.asnView.MSVDocumentNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The table-of-contents list screen, started on its own (no other screen starts it). */
@RunWith(RobolectricTestRunner.class)
public class TOCActivityTest {
	/** Contents of two entries: "Grammar", which holds "Nouns", and "Abbreviations". */
	static MSVDocumentNode contents() {
		MSVDocumentNode root = MSVDocumentNode.Create(0);
		MSVDocumentNode items = root.AppendChild(8);
		MSVDocumentNode grammar = items.AppendChild(9);
		grammar.AppendChild(1).SetText("Grammar");
		grammar.AppendChild(8).AppendChild(9).AppendChild(1).SetText("Nouns");
		items.AppendChild(9).AppendChild(1).SetText("Abbreviations");
		return root;
	}

	/** Starts the screen up to resumed; not made visible, as it has no options menu of its own. */
	static TOCActivity start() {
		return Robolectric.buildActivity(TOCActivity.class).create().start().resume().get();
	}

	/** Presses Back; true when the screen or the platform takes it. */
	static boolean back(TOCActivity toc) {
		return toc.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void anEntryOpensAndBackClosesIt() {
		TOCActivity toc = start();
		toc.new LoadTOCInList(contents()).run();
		ListView list = toc._myListView;
		assertEquals(2, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		assertEquals("Grammar", toc.getTitle().toString());
		assertEquals("Nouns", toc._toc.ItemText(0));
		assertTrue(back(toc));
		assertEquals(toc.getString(R.string.toc_main_title), toc.getTitle().toString());
		assertEquals(2, list.getAdapter().getCount());
		assertFalse(toc.isFinishing());
	}

	@Test
	public void backBeforeTheContentsArriveIsLeftToThePlatform() {
		TOCActivity toc = start();
		assertTrue(back(toc));
	}
}
