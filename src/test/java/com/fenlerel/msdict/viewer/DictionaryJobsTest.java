/*
 * Exercises the word list, article, menu and filter flows of the app under Robolectric, starting
 * from Host.start(). Helpers wait through Host.waitFor for rows or article text to appear, pick
 * options-menu items the way a tap does, and build the next activity from the intent the previous
 * one recorded. Tests that pass results back call receiveResult themselves. Server failure is
 * forced by routing connections through an HTTP proxy at localhost port 9, and an engine with no
 * dictionary by replacing its private dictionary array.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlerel.msdict.dictionary.v2.dbimpl.FileSystemCache;
import com.fenlerel.msdict.viewer.engine.MSDictEngine;
import com.fenlerel.msdict.viewer.engine.MSDictEngineBase;
import com.fenlerel.msdict.viewer.views.ArticleView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * The word list and article jobs, from the app's start against the stand-in dictionary server.
 */
@RunWith(RobolectricTestRunner.class)
public class DictionaryJobsTest {
	/**
	 * Id of the dictionary opened at start, as it appears at the head of list and article URIs.
	 */
	static final String EN_DE = "localhost.dict.en-de";

	static MSDictEngine engine() {
		return MSDictApp.getEngine();
	}

	static List<String> rows(ListView list) {
		return rows(list, R.id.text);
	}

	static ListView list(Activity activity) {
		ListView list = activity.findViewById(R.id.list);
		// Waits until at least one row exists and no row's text is empty.
		Host.waitFor(() -> list.getChildCount() > 0 && !rows(list).contains(""));
		return list;
	}

	/** Selects a visible menu item of the activity's options menu, as a tap on it does. */
	static void select(Activity activity, int itemId) {
		Menu menu = shadowOf(activity).getOptionsMenu();
		// Calls onPrepareOptionsMenu first, so that visibility and enabled state match the
		// activity before the item is checked.
		activity.onPrepareOptionsMenu(menu);
		MenuItem item = menu.findItem(itemId);
		assertTrue(item.isVisible() && item.isEnabled());
		activity.onOptionsItemSelected(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the activity that the given one started, as the platform does. */
	static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// getNextStartedActivity removes the intent it returns, so each call consumes one start.
		return Robolectric.buildActivity(cls, new Intent(intent)).setup().get();
	}

	static ArticleView article(ArticleActivity activity) {
		ArticleView view = activity.findViewById(R.id.article);
		Host.waitFor(() -> view.getDocumnetLength() > 0);
		return view;
	}

	static ArticleActivity openRow(ListActivity activity, int row) {
		ListView list = list(activity);
		// Passes the row as both position and id; here row numbers equal phrase indexes, so row 12
		// is 'house'.
		list.performItemClick(null, row, row);
		return next(activity, ArticleActivity.class);
	}

	@Test
	public void firstRunKeepsTheChosenCacheStorage() throws Exception {
		ListActivity activity = Host.start();
		// On first run the cache location is saved as 'phone', and the engine caches in the app's
		// cache directory.
		assertEquals("phone", PreferenceManager.getDefaultSharedPreferences(activity).getString("cache_location", null));
		assertEquals(activity.getCacheDir().getAbsolutePath(), engine().getCacheFolder());
		assertTrue(engine().hasOpenDictionary());
	}

	@Test
	public void listShowsThePhrasesInOrder() throws Exception {
		ListView list = list(Host.start());
		assertEquals(List.of("apple", "book", "bread", "cat"), rows(list).subList(0, 4));
		// The adapter counts all 18 phrases, while only some rows are laid out.
		assertEquals(18, list.getAdapter().getCount());
	}

	@Test
	public void typingScrollsToTheNearestPhrase() throws Exception {
		ListActivity activity = Host.start();
		ListView list = list(activity);
		((EditText) activity.findViewById(R.id.edit)).setText("hous");
		// 'hous' scrolls to the nearest phrase, 'house', so 'apple' at the top leaves the visible
		// rows.
		Host.waitFor(() -> rows(list).contains("house") && !rows(list).contains("apple"));
	}

	@Test
	public void tappingAPhraseShowsItsArticle() throws Exception {
		ArticleActivity activity = openRow(Host.start(), 12);
		assertTrue(article(activity).getText().contains("das Haus"));
		// The title joins the headword and the dictionary name.
		assertEquals("house - English-German", activity.getTitle().toString());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // measures the article's text as a device does
	public void aFlingStopsAtTheEndOfTheArticle() throws Exception {
		ArticleView view = article(openRow(Host.start(), 12));
		view.setZoomEnabled(false); // Robolectric builds no zoom controls for the zoom buttons shown on touch
		int x = view.getWidth() / 2, y = view.getHeight() / 2;
		long t = SystemClock.uptimeMillis();
		// a quick upward swipe of the finger
		for (int i = 0; i <= 4; i++) {
			// Event 0 is the press, event 4 the release and the rest are moves, each 10 ms later
			// and 40 px higher: 160 px upward in 40 ms.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, action, x, y - 40 * i, 0));
		}
		// Runs 5 s of main-looper time so the fling can run out.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// Scrolling must stop at document height minus view height, or at 0 when the article is
		// shorter than the view.
		assertEquals(Math.max(0, view.getDocView().DocHeightInPixels() - view.getHeight()), view.getScrollY());
	}

	/** Selects the link "home" in the house article and follows it, as a tap on it does. */
	static void followHome(ArticleActivity house) {
		ArticleView view = article(house);
		int home = view.getText().indexOf("home");
		// Selects the span of the four letters of 'home', so that the selected link is the one
		// under that word.
		view.getDocView().SetSelection(home + 4, home, false);
		house.onLink(view.getSelectedLink());
	}

	@Test
	public void aLinkOpensTheOtherEntry() throws Exception {
		ArticleActivity house = openRow(Host.start(), 12);
		followHome(house);
		assertTrue(article(next(house, ArticleActivity.class)).getText().contains("das Zuhause"));
	}

	@Test
	public void articleMenuGoesBackForwardAndToTheList() throws Exception {
		ArticleActivity house = openRow(Host.start(), 12);
		followHome(house);
		// Peeks without removing, so next() can still start the activity while the request is kept
		// for receiveResult.
		Intent request = shadowOf(house).peekNextStartedActivity();
		ArticleActivity homeArticle = next(house, ArticleActivity.class);
		article(homeArticle);

		// Back finishes the home article, and its result is then handed to house by hand before
		// Forward is tried.
		select(homeArticle, R.id.back);
		assertTrue(homeArticle.isFinishing());
		shadowOf(house).receiveResult(request, shadowOf(homeArticle).getResultCode(), shadowOf(homeArticle).getResultIntent());
		select(house, R.id.forward);
		assertTrue(article(next(house, ArticleActivity.class)).getText().contains("das Zuhause"));

		// the list opens on the word of the article read last
		select(house, R.id.list);
		Intent list = shadowOf(house).getNextStartedActivity();
		assertEquals(ListActivity.class.getName(), list.getComponent().getClassName());
		assertEquals(EN_DE + "?article&locate&txt=home", list.getData().toString());
	}

	@Test
	public void changeDictionaryOpensTheChosenOne() throws Exception {
		// the menu offers it while no dictionary is open; with two related ones it offers Switch direction
		ListActivity activity = startWithServerDown();
		// Dismisses the error dialog that startWithServerDown waited for.
		Host.press(R.string.error_title, AlertDialog.BUTTON_POSITIVE);
		select(activity, R.id.change_dictionary);
		Intent request = shadowOf(activity).peekNextStartedActivity();
		ChangeDictionaryActivity change = next(activity, ChangeDictionaryActivity.class);
		// The dictionary list is the first child of the content view.
		ListView dictionaries = (ListView) ((android.view.ViewGroup) change.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(List.of("English-German", "German-English"), rows(dictionaries, android.R.id.text1));
		dictionaries.performItemClick(null, 1, 1);
		// Hands the chooser's result to the list activity, the way the platform does when an
		// activity returns.
		shadowOf(activity).receiveResult(request, shadowOf(change).getResultCode(), shadowOf(change).getResultIntent());
		Host.waitFor(() -> engine().hasOpenDictionary());
		// Opening this dictionary shows a licence agreement that must be accepted.
		Host.press(R.string.license_agreement_title, AlertDialog.BUTTON_POSITIVE);
		assertEquals("German-English", activity.getTitle().toString());
		// 'Apfel' in the first row shows that the German-English list has loaded.
		assertEquals("Apfel", rows(list(activity)).get(0));
	}

	static List<String> rows(ListView list, int textId) {
		List<String> rows = new ArrayList<String>();
		// Reads the view with textId in each laid-out child, so rows scrolled out of view are not
		// included.
		for (int i = 0; i < list.getChildCount(); i++)
			rows.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
		return rows;
	}

	@Test
	public void switchDirectionOpensThePartnerDictionary() throws Exception {
		ListActivity activity = Host.start();
		select(activity, R.id.switch_direction);
		Host.waitFor(() -> "localhost.dict.de-en".equals(engine().getDictionaryId()));
		assertEquals("Apfel", rows(list(activity)).get(0));
	}

	@Test
	public void filtersNarrowTheListAndOffRestoresIt() throws Exception {
		ListActivity activity = Host.start();
		ListView list = list(activity);
		EditText edit = activity.findViewById(R.id.edit);
		// Each pair is the typed text and a phrase the filter must keep: fuzzy 'gardn' keeps
		// garden, wildcard 'ch*' keeps chair, keyword 'window' keeps window.
		String[][] filters = { { "gardn", "garden" }, { "ch*", "chair" }, { "window", "window" } };
		int[] items = { R.id.filter_fuzzy, R.id.filter_wildcard, R.id.filter_keyword };
		for (int i = 0; i < items.length; i++) {
			edit.setText(filters[i][0]);
			select(activity, items[i]);
			String expected = filters[i][1];
			// A count below 18 shows the list was narrowed, not just scrolled.
			Host.waitFor(() -> list.getAdapter().getCount() < 18 && rows(list).contains(expected));
			assertFalse(rows(list).contains("apple"));
			// the indicator stops turning once the filter has scanned the list to its end
			Host.waitFor(() -> !(activity._filterIndicator.getDrawable() instanceof AnimationDrawable));
		}
		select(activity, R.id.filter_off);
		// Turning the filter off brings back all 18 phrases.
		Host.waitFor(() -> list.getAdapter().getCount() == 18);
	}

	@Test
	public void aListAskedForAnotherDictionaryDropsTheFilter() throws Exception {
		ListActivity activity = Host.start();
		ListView list = list(activity);
		((EditText) activity.findViewById(R.id.edit)).setText("window");
		select(activity, R.id.filter_keyword);
		Host.waitFor(() -> list.getAdapter().getCount() == 1);
		// an article of the other dictionary goes back to its list, as its List menu item does
		Intent other = new Intent(activity, ListActivity.class).setData(Uri.parse("localhost.dict.de-en"))
				.putExtra(ListActivity.CALLED_FROM_OUTERSPACE, false);
		// Pause, then the new intent, then resume, is the order the platform uses to hand an
		// intent to a running activity.
		Instrumentation platform = ShadowInstrumentation.getInstrumentation();
		platform.callActivityOnPause(activity);
		platform.callActivityOnNewIntent(activity, other);
		platform.callActivityOnResume(activity);
		// 'Apfel' shows the de-en list, and a count above 1 shows the keyword filter was dropped.
		Host.waitFor(() -> rows(list).contains("Apfel"));
		assertTrue(list.getAdapter().getCount() > 1);
	}

	@Test
	public void aWordNotInTheDictionaryShowsWordNotFound() throws Exception {
		Host.start();
		// An article intent for a word the dictionary lacks, sent straight to ArticleActivity.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(EN_DE + "?article&variants&txt=zebra"),
				RuntimeEnvironment.getApplication(), ArticleActivity.class);
		ArticleActivity activity = Robolectric.buildActivity(ArticleActivity.class, intent).setup().get();
		assertEquals(activity.getString(R.string.word_not_found), article(activity).getText().trim());
	}

	@Test
	public void downloadWholeDictionaryCachesEveryRecord() throws Exception {
		ListActivity activity = Host.start();
		select(activity, R.id.download_whole_dict);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		Host.waitFor(() -> !progress.isShowing());
		// Reads the cache folder the engine used; every record must be stored once the progress
		// dialog has closed.
		FileSystemCache cache = new FileSystemCache("http://localhost/dict?en-de", engine().getCacheFolder());
		assertEquals(cache.getRecordsCount(), cache.getChachedRecordsCount());
	}

	/** Starts the app while the dictionary server can't be reached, until the error dialog shows. */
	static ListActivity startWithServerDown() throws IOException {
		// The previous selector is restored in finally, so later tests connect directly again.
		ProxySelector direct = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				// Every URI goes through an HTTP proxy at localhost port 9, so the start ends in
				// the error dialog instead of an open dictionary.
				return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", 9)));
			}

			// Does nothing on failure; what the test watches is the app's own error handling.
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		try {
			// The activity is built here, after the servers start and while the proxy is set, so
			// its first connection goes through the proxy.
			Host.startServers();
			ListActivity activity = Robolectric.buildActivity(ListActivity.class).setup().get();
			Host.waitFor(() -> Host.alert(R.string.error_title) != null);
			return activity;
		} finally {
			ProxySelector.setDefault(direct);
		}
	}

	@Test
	public void withNoDictionaryTheListOpensEmpty() throws Exception {
		Host.startServers();
		// Done before the list activity is built, so it starts with no dictionary known.
		Field known = MSDictEngineBase.class.getDeclaredField("_dictionaries");
		known.setAccessible(true);
		known.set(engine(), new DictDescriptor[0]); // an engine that knows no dictionary
		ActivityController<ListActivity> start = Robolectric.buildActivity(ListActivity.class).setup();
		ListActivity activity = start.get();
		((EditText) activity.findViewById(R.id.edit)).setText("a");
		// Typing and then pausing must neither fill the list nor finish the activity.
		start.pause();
		assertEquals(0, ((ListView) activity.findViewById(R.id.list)).getAdapter().getCount());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void aServerThatIsDownShowsAnErrorDialog() throws Exception {
		startWithServerDown();
		// The failed start leaves no dictionary open.
		assertFalse(engine().hasOpenDictionary());
	}
}
