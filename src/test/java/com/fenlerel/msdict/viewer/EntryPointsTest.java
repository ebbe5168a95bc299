/*
 * Drives the platform-facing entry points under Robolectric: the featured-word widget, the search
 * suggestions content provider and the ACTION_SEARCH intent. Widget tests register a widget id
 * with the shadow AppWidgetManager and broadcast an update for it. They then run the UpdateService
 * that the broadcast starts until it stops itself, and read the remote views back. Most tests
 * begin with Host.start or Host.startServers, which clear the app's registered callback and bring
 * up the local dictionary server. Host.waitFor turns the main looper so that results posted from
 * background threads arrive before assertions run.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.SearchManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.engine.MSDictEngine;
import com.fenlerel.msdict.viewer.engine.MSDictEngineBase;

import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

import stubandroid.ShadowWidgetHost;

/**
 * The entry points the platform calls: the word-of-the-day widget, the search suggestions
 * provider and the system search.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWidgetHost.class)
public class EntryPointsTest {
	/**
	 * JUnit builds a new instance for each test, so each test gets its own application and
	 * widget-manager shadow from these initializers.
	 */
	Application app = RuntimeEnvironment.getApplication();
	ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

	/** Adds the widget to the home screen; the platform then sends it its first update. */
	View addWidget() {
		int id = widgets.createWidget(FeaturedWordsWidget.class, R.layout.featured_words_widget);
		// EXTRA_APPWIDGET_IDS carries only the new id, so the provider updates just this widget.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, FeaturedWordsWidget.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
		// The broadcast only leads to a service start, so reading the view before runUpdate would
		// show the widget before the service has filled it.
		runUpdate();
		return widgets.getViewFor(id);
	}

	/** Runs the update service the widget asked for until it stops. */
	void runUpdate() {
		// The broadcast is delivered through the main looper, so the service start is recorded
		// only after waitFor has turned it.
		Host.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		// getNextStartedService consumes the start request, unlike peek, so a later runUpdate
		// waits for a new request instead of reusing this one; startCommand passes flags 0 and
		// start id 1.
		ServiceController<FeaturedWordsWidget.UpdateService> service = Robolectric.buildService(
				FeaturedWordsWidget.UpdateService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// The service stops itself once its work ends, so after this wait the remote views hold
		// their final text.
		Host.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
	}

	static String text(View widget) {
		// The featured_word view holds the headword, a newline and the rest of the entry; the
		// error cases hold only the error message.
		return ((TextView) widget.findViewById(R.id.featured_word)).getText().toString();
	}

	Intent tap(View widget) {
		// The click fires the view's pending intent, and the activity intent it starts is handed
		// back for the test to build.
		widget.findViewById(R.id.featured_word).performClick();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void widgetShowsRandomWordAndOpensItInTrialOnly() throws Exception {
		Host.start();
		View widget = addWidget();
		// A limit of 2 keeps any further newlines in word[1]; without a newline the text would
		// give one part and word[1] would throw.
		String[] word = text(widget).split("\n", 2);
		assertTrue(word[1].length() > 0);
		ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class, tap(widget)).setup().get();
		// An article title has the form headword, " - ", dictionary name, so the prefix check
		// shows the tapped word was opened.
		Host.waitFor(() -> article.getTitle().toString().startsWith(word[0] + " - "));

		// the trial ends (first day 1970-01-02); the update button loads a word that opens the list
		try (DataOutputStream out = new DataOutputStream(app.openFileOutput(".reginfo", 0))) {
			// The try block closes the stream before the update button is pressed, so the service
			// reads the whole record; the product and site ids come from the engine in use.
			out.writeInt(1);
			out.writeInt(MSDictApp.getEngine().getDictProductId());
			out.writeInt(MSDictApp.getEngine().getDictSiteId());
			out.writeBoolean(false);
			out.writeInt(1);
		}
		// The update button starts the service again, and runUpdate picks up this new request
		// because the first one was consumed.
		widget.findViewById(R.id.button_update).performClick();
		runUpdate();
		assertTrue(text(widget).contains("\n"));
		assertEquals(ListActivity.class.getName(), tap(widget).getComponent().getClassName());
	}

	@Test
	public void widgetShowsErrorWhenNoDictionaryCanBeRead() throws Exception {
		// Only the servers are started, so no dictionary is opened through the screens before the
		// widget's own update.
		Host.startServers();
		// the cache folder can't be made under a file
		File file = new File(app.getCacheDir(), "file");
		// createNewFile leaves a regular file at this path, which then serves as the engine's
		// cache folder.
		file.createNewFile();
		MSDictApp.getEngine().setCacheFolder(file.getPath());
		assertEquals(app.getString(R.string.msg_widget_error), text(addWidget()));
	}

	@Test
	public void widgetSaysNoWordWhenNoDictionaryIsInstalled() throws Exception {
		Host.startServers();
		// The cache folder is valid here, so only the empty dictionary list separates this case
		// from the working one.
		MSDictApp.getEngine().setCacheFolder(MSDictEngine.CACHE_LOCATION_PHONE);
		// dictionary.xml lists none
		Field dictionaries = MSDictEngineBase.class.getDeclaredField("_dictionaries");
		// The field is private to MSDictEngineBase, so reflection must be made accessible before
		// the empty array can replace the list.
		dictionaries.setAccessible(true);
		dictionaries.set(MSDictApp.getEngine(), new DictDescriptor[0]);
		assertEquals(app.getString(R.string.msg_widget_error), text(addWidget()));
	}

	@Test
	public void widgetHandsTheEngineBackToTheDisplacedCallback() throws Exception {
		Host.start();
		// A one-element array lets the lambda change the flag, since captured locals must be
		// effectively final.
		boolean[] resubmitted = { false };
		// Each call to the proxy returns the current flag, so canResubmitOperation answers true
		// once it has been asked; setting it as current makes it the callback the widget takes the
		// engine from.
		MSDictApp.setCurrentCallback((MSDictApp.Callback) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { MSDictApp.Callback.class },
				(proxy, method, args) -> resubmitted[0] |= method.getName().equals("canResubmitOperation")));
		FeaturedWordsWidget.UpdateService service =
				Robolectric.buildService(FeaturedWordsWidget.UpdateService.class).create().get();
		// Calling loadRandomWord directly skips the broadcast, and the current dictionary id and
		// phrase count are passed in.
		service.loadRandomWord(MSDictApp.getEngine().getDictionaryId(), MSDictApp.getEngine().phraseCount());
		Host.waitFor(() -> shadowOf(service).isStoppedBySelf());
		assertTrue(resubmitted[0]);
	}

	@Test
	public void suggestionsGivePrefixRunOfEachDictionaryThatOpensArticle() throws Exception {
		Host.start();
		Uri uri = Uri.parse("content://com.fenlerel.msdict.viewer.suggestions/search_suggest_query/b");
		// The query runs on its own thread so the test thread can keep turning the main looper,
		// which the provider's results come through.
		FutureTask<Cursor> query = new FutureTask<>(() -> app.getContentResolver().query(uri, null, null, null, null));
		new Thread(query).start();
		Host.waitFor(query::isDone);
		StringBuilder rows = new StringBuilder();
		try (Cursor c = query.get()) {
			// moveToPosition(-1) sets the cursor before the first row so moveToNext visits every
			// row; columns 1 to 3 hold the word, the dictionary name and the data url.
			for (c.moveToPosition(-1); c.moveToNext();)
				rows.append(c.getString(1) + " " + c.getString(2) + " " + c.getString(3) + "\n");
		}
		// Rows are grouped by dictionary, English-German first, each group in list order and
		// holding only words starting with b.
		assertEquals("book English-German localhost.dict.en-de?idx=1\n"
				+ "bread English-German localhost.dict.en-de?idx=2\n"
				+ "baum German-English localhost.dict.de-en?idx=1\n"
				+ "bild German-English localhost.dict.de-en?idx=2\n"
				+ "brot German-English localhost.dict.de-en?idx=3\n"
				+ "buch German-English localhost.dict.de-en?idx=4\n", rows.toString());
		// The data url of the second German-English row opens Bild, so each row's idx addresses a
		// word in its own dictionary.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("localhost.dict.de-en?idx=2"), app, ArticleActivity.class);
		ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class, view).setup().get();
		Host.waitFor(() -> article.getTitle().toString().equals("Bild - German-English"));
	}

	@Test
	public void suggestionsLeaveTheEngineToTheCallbackThatTookIt() throws Exception {
		Host.startServers();
		// another search took the engine while the first dictionary was searched
		SearchSugguestionsProvider.Sugguestions other = new SearchSugguestionsProvider.Sugguestions("c");
		MSDictApp.setCurrentCallback(other);
		// This search finishes after other became current, and setCurrentCallback(null) returns
		// the previous callback, which shows the current callback was kept.
		new SearchSugguestionsProvider.Sugguestions("b").operationCompleted();
		assertSame(other, MSDictApp.setCurrentCallback(null));
	}

	@Test
	public void systemSearchOpensListOnWord() throws Exception {
		ListActivity list = Host.start();
		Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "cat");
		ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class, search).setup().get();
		// The search activity only starts another activity, whose intent is handed to the running
		// list through onNewIntent.
		list.onNewIntent(shadowOf(article).getNextStartedActivity());
		ListView rows = list.findViewById(R.id.list);
		// Rows fill in asynchronously, so the wait lasts until the first row reads cat.
		Host.waitFor(() -> rows.getChildCount() > 0
				&& ((TextView) rows.getChildAt(0).findViewById(R.id.text)).getText().toString().equals("cat"));
		assertEquals("cat", ((EditText) list.findViewById(R.id.edit)).getText().toString());
	}
}
