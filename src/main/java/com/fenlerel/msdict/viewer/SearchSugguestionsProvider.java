/*
 * Serves Android search suggestions for the dictionary by running a variant-list lookup through
 * the shared dictionary engine and returning the matches as a cursor. query checks the URI and
 * arguments and takes the typed text from the last path segment. getSuggestions then posts a
 * Sugguestions task to the main looper and blocks until that task signals. The task installs
 * itself as the engine's current callback, runs the lookup on each dictionary in turn, and gathers
 * rows from loadDocument and scrollList into one MatrixCursor. When the last dictionary finishes
 * or the engine releases it, it wakes the waiting thread and gives the callback slot back to the
 * callback it replaced.
 */
package com.fenlerel.msdict.viewer;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.msdict.dictionary.v2.url.Query;
import com.fenlerel.msdict.dictionary.v2.url.QueryBuilder;
import com.fenlerel.msdict.viewer.engine.MSDictEngine;
import com.fenlerel.tdict.base.MSTalkingDictionaryManager;

import java.io.InputStream;

public class SearchSugguestionsProvider extends ContentProvider {

  /**
   * URI match codes that getType and query switch on.
   */
  private static final int SEARCH_SUGGEST = 0;

  private static final int SHORTCUT_REFRESH = 1;

  /**
   * The column order is fixed because addSugguestion fills rows by position: index 0 is the id, 1
   * the title, 2 the dictionary name and 3 the intent data.
   */
  private static final String[] COLUMNS = {BaseColumns._ID,
      SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2,
      SearchManager.SUGGEST_COLUMN_INTENT_DATA};

  /**
   * One suggestion search, used once: run starts it on the main thread, engine callbacks fill
   * _cursor, and the waiting query thread is woken through notify() on this object.
   */
  static class Sugguestions implements Runnable, MSDictApp.Callback {
    String _query;
    String _searchText;
    MatrixCursor _cursor = new MatrixCursor(COLUMNS);
    /**
     * Index into the engine's dictionary array of the dictionary being searched; loadDocument and
     * scrollList use it to prefix each row's intent data with that dictionary's id.
     */
    int _idxDictionary = 0;
    /**
     * Callback that held the engine slot before run; it gets canResubmitOperation once this search
     * ends and is then cleared so it is told only once.
     */
    MSDictApp.Callback _oldCallback = null;

    public Sugguestions(String searchText) {
      QueryBuilder qb;
      // The lowercased copy is only for the prefix test in scrollList; the engine query keeps the
      // text as typed.
      _searchText = searchText.toLowerCase();

      qb = new QueryBuilder();
      qb.setOperation(Query.OPERATION_VARIANT_LIST);
      qb.setText(searchText);
      _query = qb.toString();
    }

    @Override
    public void canResubmitOperation() {
      synchronized (this) {
        notify();
      }
      MSDictApp.setCurrentCallback(null);
      if (_oldCallback != null) {
        _oldCallback.canResubmitOperation();
        _oldCallback = null;
      }
    }

    @Override
    public void handleError(Throwable th) {
    }

    @Override
    public void networkOperationStarted() {
    }

    @Override
    public void networkOperationFinnished() {
    }

    @Override
    public void listUpdated() {
    }

    @Override
    public void operationCompleted() {
      MSDictEngine engine = MSDictApp.getEngine();
      DictDescriptor[] dictionaries = engine.getDictionaries();

      // We have ended with the current dictionary, now we must go to the next
      _idxDictionary++;
      if (_idxDictionary < dictionaries.length) {
        MSDictApp.Callback callback = MSDictApp.setCurrentCallback(this);
        if (callback == this) {
          engine.exec(dictionaries[_idxDictionary].getId() + "?" + _query);
          return;
        }
        MSDictApp.setCurrentCallback(callback);
      }

      synchronized (this) {
        notify();
      }
      // Only a slot this search still holds is cleared; another holder's callback stays.
      MSDictApp.Callback holder = MSDictApp.setCurrentCallback(null);
      if (holder != this)
        MSDictApp.setCurrentCallback(holder);
      if (_oldCallback != null) {
        _oldCallback.canResubmitOperation();
        _oldCallback = null;
      }
    }

    @Override
    public void documentNotFound(String id) {
    }

    @Override
    public void loadDocument(String id, MSVDocumentNode documentNode, String anchor) {
      MSVDocumentNode curParagraph;
      String href, extra;
      for (curParagraph = documentNode; curParagraph != null; curParagraph = curParagraph
          .NextInFlow()) {
        // Collect linked entries as suggestions
        if (curParagraph.Type() == MSVDocumentNode.EAnchor) {
          href = curParagraph.Attribute(MSVDocumentNode.EAttrHref);
          extra = MSDictApp.getEngine().getDictionaries()[_idxDictionary].getId() + href;
          addSugguestion(curParagraph.FirstChild().toString(), extra);
        }
      }
    }

    @Override
    public void setSearchText(String text) {
    }

    public void audioStateLoaded(String audioName, MSTalkingDictionaryManager.EWordState state) {
    }

    @Override
    public void scrollList(int position) {
      MSDictEngine engine = MSDictApp.getEngine();
      DictDescriptor[] dictionaries = engine.getDictionaries();
      int count;
      int added = 0;
      String phrase;

      count = _cursor.getCount() + 5;

      for (; position < engine.phraseCount() && added < count; position++) {
        phrase = engine.getPhraseText(position);
        if (phrase == null)
          break;
        phrase = phrase.toLowerCase();
        if (!phrase.startsWith(_searchText))
          break;

        if (addSugguestion(
            phrase,
            dictionaries[_idxDictionary].getId() + "?idx="
                + Integer.toString(position)))
          added++;
      }
    }

    @Override
    public void imageLoaded(String imageId, InputStream imageBody) {

    }

    @Override
    public void dictionaryChanged() {

    }

    boolean addSugguestion(String title, int idx) {
      return false;
    }

    /**
     * Rejects a title already present under the engine's current name by scanning every row, so
     * the same word may appear once per dictionary name. The new row's id is the row count before
     * adding, giving ids 0, 1, 2 in insertion order.
     */
    boolean addSugguestion(String title, String extra) {
      if (_cursor.moveToFirst()) {
        int idx_title = _cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
        int idx_dic = _cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2);

        String oldTitle, dicName;
        do {
          oldTitle = _cursor.getString(idx_title);
          if (oldTitle.equals(title)) {
            dicName = _cursor.getString(idx_dic);
            if (dicName.equals(MSDictApp.getEngine().getName()))
              return false;
          }

        } while (_cursor.moveToNext());
      }

      Object row[];
      row = new Object[COLUMNS.length];

      row[0] = Long.toString(_cursor.getCount()); // BaseColumns._ID
      row[1] = title; // SUGGEST_COLUMN_TEXT_1
      row[2] = MSDictApp.getEngine().getName(); // SUGGEST_COLUMN_TEXT_2
      row[3] = extra; // SUGGEST_COLUMN_INTENT_DATA
      _cursor.addRow(row);

      return true;
    }

    Cursor getCursor() {
      return _cursor;
    }

    @Override
    public void run() {
      MSDictEngine engine;
      DictDescriptor dictionaries[];

      // Start with the first dictionary
      _idxDictionary = 0;

      engine = MSDictApp.getEngine();
      dictionaries = engine.getDictionaries();
      if (dictionaries == null || dictionaries.length == 0) {
        synchronized (this) {
          notify();
          return;
        }
      }

      _oldCallback = MSDictApp.setCurrentCallback(this);
      engine.exec(dictionaries[_idxDictionary].getId() + "?" + _query);
    }
  }

  private UriMatcher _URIMatcher;

  /**
   * Registers each suggestion path both bare and with one trailing segment, which query reads as
   * the search text; any other URI gets NO_MATCH.
   */
  private static UriMatcher buildUriMatcher(String authority) {
    Log.d("MSDict", "buildUriMatcher(" + authority + ")");

    UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    matcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
    matcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);
    matcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_SHORTCUT, SHORTCUT_REFRESH);
    matcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*", SHORTCUT_REFRESH);

    return matcher;
  }

  @Override
  public void attachInfo(Context context, ProviderInfo info) {
    // The matcher is built before super.attachInfo, which triggers onCreate, so it exists before
    // any request; the authority comes from a string resource and must match the one the provider
    // is declared with.
    _URIMatcher = buildUriMatcher(context.getString(R.string.sugguest_autority));
    super.attachInfo(context, info);
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getType(Uri uri) {
    String result;

    switch (_URIMatcher.match(uri)) {
    case SEARCH_SUGGEST:
      result = SearchManager.SUGGEST_MIME_TYPE;
      break;
    case SHORTCUT_REFRESH:
      result = SearchManager.SHORTCUT_MIME_TYPE;
      break;
    default:
      result = null;
      break;
    }

    return result;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    Cursor result = null;
    String query;

    if (!TextUtils.isEmpty(selection))
      throw new IllegalArgumentException("selection not allowed for " + uri);
    if (selectionArgs != null && selectionArgs.length != 0)
      throw new IllegalArgumentException("selectionArgs not allowed for " + uri);

    if (!TextUtils.isEmpty(sortOrder))
      throw new IllegalArgumentException("sortOrder not allowed for " + uri);

    switch (_URIMatcher.match(uri)) {
    case SEARCH_SUGGEST:
      query = (uri.getPathSegments().size() > 1) ? uri.getLastPathSegment() : null;
      result = getSuggestions(query, projection);
      break;

    case SHORTCUT_REFRESH:
      query = (uri.getPathSegments().size() > 1) ? uri.getLastPathSegment() : null;
      result = refreshShortcut(query, projection);
      break;

    default:
      throw new IllegalArgumentException("Unknown URL " + uri);
    }

    return result;
  }

  private Cursor getSuggestions(String query, String[] projection) {
    Log.d("MSDict", "getSuggestions");

    Cursor result = null;
    Sugguestions suges;
    Handler handler;
    MSDictApp app = MSDictApp.getApp();
    // Returns null rather than an empty cursor when there is no text, no application object, or
    // the engine has no cache folder.
    if (query == null)
      return null;

    if (MSDictApp.getApp() == null) {
      Log.w("MSDict", "MSDictApp.getApp()==null");
      return null;
    }

    MSDictEngine engine = MSDictApp.getEngine();
    if (engine.getCacheFolder() == null)
      return null;

    suges = new Sugguestions(query);
    handler = new Handler(app.getMainLooper());
    // The search runs on the main looper while this thread blocks until Sugguestions calls
    // notify(). So this must be called off the main thread, because the main looper runs the task
    // that ends the wait. It is posted while holding the lock, so its notify() can't come before the wait.
    try {
      synchronized (suges) {
        handler.post(suges);
        suges.wait();
      }
      // If the wait is interrupted this line is skipped and null is returned.
      result = suges.getCursor();

    } catch (InterruptedException e) {
    }

    return result;
  }

  private Cursor refreshShortcut(String query, String[] projection) {
    return null;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }
}
