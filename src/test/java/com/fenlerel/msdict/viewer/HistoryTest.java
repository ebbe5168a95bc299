/*
 * Exercises the history screen through the user interface. open(row) taps a row of the word list
 * and builds the article activity from the intent this starts, waiting until its title holds " -
 * ", which marks a loaded article. history(from) clicks the history menu item on any activity and
 * builds HistoryActivity from the resulting intent. rows then reads back the text of each laid-out
 * child of its list. Every test first starts the app through Host.start.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * History jobs from the app's start: rows 0 and 2 of the first sample dictionary are apple and bread.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
	/**
	 * open reads the word list from this field, so each test assigns it through Host.start before
	 * calling the helpers.
	 */
	ListActivity _list;

	@Test
	public void openedArticleEntersOnceNewestFirst() throws Exception {
		_list = Host.start();
		open(0);
		open(2);
		open(0);
		// Opening apple, bread and apple again moves apple to the front rather than adding a
		// second apple.
		assertEquals(Arrays.asList("apple", "bread"), rows(history(_list)));
	}

	@Test
	public void historyMenuListsOpenedArticles() throws Exception {
		_list = Host.start();
		// Before any article is opened, the list is empty and the empty view shows no_history.
		HistoryActivity empty = history(_list);
		assertEquals(0, rows(empty).size());
		TextView none = empty.findViewById(android.R.id.empty);
		assertEquals(View.VISIBLE, none.getVisibility());
		assertEquals(empty.getString(R.string.no_history), none.getText().toString());
		open(0);
		// The history is opened from the article screen this time, so its menu reaches the history
		// as well.
		HistoryActivity listed = history(open(2));
		assertEquals(Arrays.asList("bread", "apple"), rows(listed));
		assertNotEquals(View.VISIBLE, listed.findViewById(android.R.id.empty).getVisibility());
	}

	@Test
	public void tapOpensArticleAgain() throws Exception {
		HistoryActivity history = historyOfTwo();
		ListView rows = history.findViewById(android.R.id.list);
		// Newest first, row 1 is apple; tapping it finishes the history and reopening it moves
		// apple ahead of bread.
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		assertTrue(history.isFinishing());
		ArticleActivity article = show(shadowOf(history).getNextStartedActivity());
		assertEquals("apple - English-German", article.getTitle().toString());
		assertEquals(Arrays.asList("apple", "bread"), rows(history(_list)));
	}

	@Test
	public void removeFromHistoryRemovesOne() throws Exception {
		HistoryActivity history = historyOfTwo();
		ListView rows = history.findViewById(android.R.id.list);
		// A long press on row 0, which is bread, brings up a dialog whose first item is the remove
		// entry.
		rows.getChildAt(0).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(history.getString(R.string.menu_remove_from_history), menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);
		// Idling runs the removal's posted work before the rows are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("apple"), rows(history));
		// A new history screen shows the same row, so the removal reached the stored history and
		// not just this screen's adapter.
		assertEquals(Arrays.asList("apple"), rows(history(_list)));
	}

	@Test
	public void clearHistoryEmptiesIt() throws Exception {
		HistoryActivity history = historyOfTwo();
		shadowOf(history).clickMenuItem(R.id.clear_history);
		// Idling lets the clear run before the empty view is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, rows(history).size());
		assertEquals(View.VISIBLE, history.findViewById(android.R.id.empty).getVisibility());
		assertEquals(0, rows(history(_list)).size());
	}

	@Test
	public void historySurvivesRestart() throws Exception {
		_list = Host.start();
		open(0);
		MSDictApp app = MSDictApp.getApp();
		// Terminating and creating the same application object starts it afresh, so the history
		// must come back from storage.
		app.onTerminate();
		app.onCreate();
		_list = Robolectric.buildActivity(ListActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		// The history is read only once the engine has a dictionary open again.
		Host.waitFor(() -> MSDictApp.getEngine().hasOpenDictionary());
		assertEquals(Arrays.asList("apple"), rows(history(_list)));
	}

	/** Starts the app, opens apple and bread, and shows the history. */
	private HistoryActivity historyOfTwo() throws IOException {
		_list = Host.start();
		open(0);
		open(2);
		return history(_list);
	}

	private ArticleActivity open(int row) {
		ListView rows = _list.findViewById(R.id.list);
		// The row must already be laid out for getChildAt to return it, and both position and id
		// are the row number.
		rows.performItemClick(rows.getChildAt(row), row, row);
		return show(shadowOf(_list).getNextStartedActivity());
	}

	private static ArticleActivity show(Intent intent) {
		ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class, intent).setup().get();
		Host.waitFor(() -> article.getTitle().toString().contains(" - "));
		return article;
	}

	private static HistoryActivity history(Activity from) {
		shadowOf(from).clickMenuItem(R.id.history);
		// getNextStartedActivity consumes the started intent, so a later call sees only newer
		// starts.
		return Robolectric.buildActivity(HistoryActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
	}

	private static List<String> rows(HistoryActivity history) {
		ListView rows = history.findViewById(android.R.id.list);
		List<String> texts = new ArrayList<>();
		// Only laid-out children are counted, and each row view is assumed to be a TextView.
		for (int i = 0; i < rows.getChildCount(); i++)
			texts.add(((TextView) rows.getChildAt(i)).getText().toString());
		return texts;
	}
}
