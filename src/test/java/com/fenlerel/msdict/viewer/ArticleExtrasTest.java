/*
 * Drives the running app under Robolectric from Host.start(), and builds each activity the tests
 * cause to start from the intent that was recorded for it. Options-menu items are chosen through
 * menu(), context-menu items through choose(), and the article selection moves by D-pad keys. Each
 * step idles the main looper so posted work runs before the next check. Image checks capture
 * bitmaps by drawing a view onto a Canvas that records drawBitmap calls instead of painting them.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.views.ArticleView;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The article screen's extras from the app's start: table of contents, images, the context menu's
 * word search and copy, About, More dictionaries and the user guide.
 */
@RunWith(RobolectricTestRunner.class)
public class ArticleExtrasTest {
	@Test
	public void tableOfContents() throws Exception {
		ListActivity list = Host.start();
		// menu() returns false for a hidden item, so this also checks that the first dictionary
		// offers contents.
		assertTrue(menu(list, R.id.open_toc));
		ArticleActivity toc = follow(list, ArticleActivity.class);
		Host.waitFor(() -> view(toc).getText().contains("Nouns"));
		select(view(toc), "Nouns");
		// The centre key opens the selected entry, which must start another ArticleActivity.
		key(view(toc), KeyEvent.KEYCODE_DPAD_CENTER);
		ArticleActivity topic = follow(toc, ArticleActivity.class);
		Host.waitFor(() -> view(topic).getText().startsWith("German nouns are shown"));
	}

	@Test
	public void otherDictionaryHasNoContentsAndItsOwnAbout() throws Exception {
		ListActivity list = Host.start();
		assertTrue(menu(list, R.id.switch_direction));
		Host.waitFor(() -> "German-English".equals(MSDictApp.getEngine().getName()));
		// After the switch, German-English hides the contents item.
		assertFalse(menu(list, R.id.open_toc));
		assertTrue(menu(list, R.id.about_this_dictionary));
		ArticleView about = ShadowDialog.getLatestDialog().findViewById(R.id.about_dict);
		assertTrue(about.getText().contains("Deutsch–Englisch Beispielwörterbuch"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes pictures as a device does
	public void image() throws Exception {
		ArticleActivity flag = article(Host.start(), "flag");
		// Waits until drawing the article puts a 30 by 18 bitmap on the canvas, the size of the
		// flag picture.
		Host.waitFor(() -> drawn(view(flag)).stream().anyMatch(b -> b.getWidth() == 30 && b.getHeight() == 18));
		// the picture fetched again replaces the one held
		flag.processURL("?data&idx=0");
		Host.waitFor(() -> !flag.isWaitingResult());
		assertNotNull(flag._images.getCachedImage("?data&idx=0").getImage());
		// data that is no picture leaves it as it is
		flag.imageLoaded("?data&idx=0", new ByteArrayInputStream("no picture".getBytes()));
		assertNotNull(flag._images.getCachedImage("?data&idx=0").getImage());
	}

	@Test
	public void searchWord() throws Exception {
		ArticleActivity apple = article(Host.start(), "apple");
		select(view(apple), "Apfel");
		choose(view(apple), R.string.menu_find_word);
		ArticleActivity found = follow(apple, ArticleActivity.class);
		// Searching 'Apfel' opens its entry in the German-English dictionary, as the title
		// confirms.
		Host.waitFor(() -> view(found).getText().startsWith("Apfel\napple"));
		assertEquals("Apfel - German-English", found.getTitle());
		// 'see' matches no German-English entry, so the search ends on the word-not-found text.
		select(view(found), "see");
		choose(view(found), R.string.menu_find_word);
		ArticleActivity missing = follow(found, ArticleActivity.class);
		Host.waitFor(() -> view(missing).getText().startsWith(missing.getString(R.string.word_not_found)));
	}

	@Test
	public void copy() throws Exception {
		ArticleActivity apple = article(Host.start(), "apple");
		ClipboardManager clipboard = (ClipboardManager) apple.getSystemService(Context.CLIPBOARD_SERVICE);
		select(view(apple), "Apfel");
		choose(view(apple), R.string.menu_copy);
		assertEquals("Apfel", clipboard.getText().toString());
		// Copy all takes the whole article, headword line and translation line, each ending in a
		// newline.
		choose(view(apple), R.string.menu_copy_all);
		assertEquals("apple\nder Apfel; see also tree.\n", clipboard.getText().toString());
	}

	@Test
	public void about() throws Exception {
		ListActivity list = Host.start();
		assertTrue(menu(list, R.id.about_this_dictionary));
		ArticleView about = ShadowDialog.getLatestDialog().findViewById(R.id.about_dict);
		assertTrue(about.getText().contains("English–German Sample Dictionary"));
		assertTrue(about.getText().contains("© Sample Press. Sample data for testing only."));
		// drawn() lists bitmaps in draw order, so index 0 is the first one the About view draws.
		assertEquals(32, drawn(about).get(0).getWidth()); // the default publisher logo, res/drawable/about.png
		assertTrue(menu(list, R.id.about_viewer));
		TextView version = ShadowDialog.getLatestDialog().findViewById(R.id.version);
		assertEquals("Version 1.0", version.getText().toString());
	}

	/**
	 * The dictionary's About, also the registration dialog's body, drawn as on a device: below the
	 * publisher logo its text stands out from the background it is drawn on (contrast of 4.5 or more).
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aboutTextIsReadable() throws Exception {
		ListActivity list = Host.start();
		assertTrue(menu(list, R.id.about_this_dictionary));
		Dialog dialog = ShadowDialog.getLatestDialog();
		ArticleView about = dialog.findViewById(R.id.about_dict);
		// Waits for layout, since until the view has a height there is nothing to sample.
		Host.waitFor(() -> about.getHeight() > 0);
		View window = dialog.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screen));
		int[] at = new int[2];
		about.getLocationInWindow(at);
		Map<Integer, Integer> colours = new HashMap<>();
		// Samples only the lower two thirds of the view, leaving out the top third where the logo
		// is drawn.
		for (int y = at[1] + about.getHeight() / 3; y < at[1] + about.getHeight(); y++)
			for (int x = at[0]; x < at[0] + about.getWidth(); x++)
				colours.merge(screen.getPixel(x, y), 1, Integer::sum);
		// The most frequent colour is taken as the background.
		int background = Collections.max(colours.entrySet(), Map.Entry.comparingByValue()).getKey();
		double most = 0;
		for (int colour : colours.keySet()) {
			double[] l = { luminance(colour), luminance(background) };
			// Contrast ratio (lighter + 0.05) / (darker + 0.05); for example, black on white gives
			// 1.05 / 0.05 = 21.
			most = Math.max(most, (Math.max(l[0], l[1]) + 0.05) / (Math.min(l[0], l[1]) + 0.05));
		}
		// Passes if at least one sampled colour reaches 4.5 against the background; a region that
		// is only background gives 1.
		assertTrue("contrast " + most, most >= 4.5);
	}

	/** Relative luminance (WCAG 2). */
	private static double luminance(int colour) {
		double l = 0;
		double[] weights = { 0.2126, 0.7152, 0.0722 };
		for (int i = 0; i < 3; i++) {
			// For i = 0, 1 and 2 the shift is 16, 8 and 0, which extracts red, green and blue from
			// an ARGB int.
			double c = (colour >> (16 - 8 * i) & 0xff) / 255.0;
			// sRGB linearisation: channels up to 0.03928 scale linearly and brighter ones follow
			// the 2.4 power curve; for example, 255 gives 1.0.
			l += weights[i] * (c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4));
		}
		return l;
	}

	@Test
	public void moreDictionaries() throws Exception {
		ArticleActivity apple = article(Host.start(), "apple");
		// Makes startActivity fail unless some activity resolves the intent.
		shadowOf(apple.getApplication()).checkActivities(true);
		Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(BuildConfiguration.MORE_PRODUCTS_URLS[1]));
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = info.activityInfo.name = "browser";
		shadowOf(apple.getPackageManager()).addResolveInfoForIntent(browser, info); // only a browser: no market app
		assertTrue(menu(apple, R.id.more_dictionaries));
		// The started intent must carry the web URL at index 1 of MORE_PRODUCTS_URLS.
		assertEquals(browser.getData(), shadowOf(apple).getNextStartedActivity().getData());
	}

	@Test
	public void userGuide() throws Exception {
		ListActivity list = Host.start();
		assertTrue(menu(list, R.id.userguide));
		UserGuideActivity guide = follow(list, UserGuideActivity.class);
		WebView page = (WebView) ((ViewGroup) guide.findViewById(android.R.id.content)).getChildAt(0);
		// The guide's WebView is the first child of the content view and must load the bundled
		// HTML asset.
		assertEquals("file:///android_asset/userguide/userguide.html", shadowOf(page).getLastLoadedUrl());
	}

	private static ArticleView view(Activity a) {
		return a.findViewById(R.id.article);
	}

	private static <T extends Activity> T follow(Activity from, Class<T> cls) {
		// Takes and removes the next intent the activity started, then builds the target activity
		// from it through setup()'s create, start and resume.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Opens the word's article from the list and waits until it shows. */
	private static ArticleActivity article(ListActivity list, String word) {
		ListView rows = DictionaryJobsTest.list(list);
		int pos = 0;
		// Scans phrase positions from 0 until the engine's text equals word, so the word must be
		// in the dictionary.
		while (!word.equals(MSDictApp.getEngine().getPhraseText(pos)))
			pos++;
		// The row index is taken to equal the phrase position.
		rows.performItemClick(null, pos, pos);
		ArticleActivity a = follow(list, ArticleActivity.class);
		Host.waitFor(() -> view(a).getDocumnetLength() > 0);
		return a;
	}

	/** Moves the selection word by word with the D-pad until it is on the word. */
	private static void select(ArticleView v, String word) {
		// Makes at most 20 moves; String.valueOf turns a null selection into "null", so trim
		// cannot fail.
		for (int i = 0; i < 20 && !word.equals(String.valueOf(v.getSelectedText()).trim()); i++)
			key(v, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(word, v.getSelectedText().trim());
	}

	private static void key(ArticleView v, int code) {
		((Activity) v.getContext()).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
	}

	/** Opens the view's context menu, as a long press does, and picks the item with that title. */
	private static void choose(ArticleView v, int title) {
		((Activity) v.getContext()).openContextMenu(v);
		// Idles the main looper so the menu dialog exists before its list is read.
		shadowOf(Looper.getMainLooper()).idle();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < items.getCount(); i++)
			titles.add(items.getItemAtPosition(i).toString());
		// Matches the title in the current locale; if none matches, the assertion message lists
		// the titles found.
		int i = titles.indexOf(v.getContext().getString(title));
		assertTrue(titles.toString(), i >= 0);
		items.performItemClick(null, i, i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the window build the options menu and selects the item if it is visible. */
	private static boolean menu(Activity a, int id) {
		// Rebuilds the menu so item visibility reflects the current dictionary.
		a.invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		Menu menu = shadowOf(a).getOptionsMenu();
		// Because && short-circuits, a hidden item is never performed and false is returned.
		boolean shown = menu.findItem(id).isVisible() && menu.performIdentifierAction(id, 0);
		shadowOf(Looper.getMainLooper()).idle();
		return shown;
	}

	/** The bitmaps that drawing the view puts on the screen. */
	private static List<Bitmap> drawn(View v) {
		List<Bitmap> bitmaps = new ArrayList<>();
		// Each side is at least 1 pixel, because a bitmap of zero size cannot be created before
		// layout.
		v.draw(new Canvas(Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawBitmap(Bitmap b, float x, float y, Paint p) {
				// Records the bitmap instead of drawing it; only this drawBitmap overload is
				// captured.
				bitmaps.add(b);
			}
		});
		return bitmaps;
	}
}
