/*
 * Shows one dictionary article in an ArticleView and handles what the user does with it: following
 * links, selecting words, copying text and moving back and forward between articles. Each time the
 * activity resumes, the intent's data URL is passed to the inherited processURL, which answers
 * through loadDocument or documentNotFound. The view asks for images through GetImage, which
 * answers from the ImageCache; raw-data images get a placeholder first, and imageLoaded later
 * stores the decoded bitmap and relays out the view. Each followed link opens a new
 * ArticleActivity for a result, and that child's result intent becomes the target of the Forward
 * menu item.
 */
package com.fenlerel.msdict.viewer;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.fenlerel.asnView.IMSVImage;
import com.fenlerel.asnView.IMSVImageLoader;
import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.asnView.MSVStyle;
import com.fenlerel.msdict.dictionary.v2.url.Query;
import com.fenlerel.msdict.dictionary.v2.url.QueryBuilder;
import com.fenlerel.msdict.dictionary.v2.url.QueryParser;
import com.fenlerel.msdict.viewer.history.AndroidHistory;
import com.fenlerel.msdict.viewer.views.ArticleView;
import com.fenlerel.tdict.base.MSTalkingDictionaryManager;

import java.io.InputStream;

public class ArticleActivity extends DictionaryActivity implements ArticleView.OnLinkListener, IMSVImageLoader,
		ArticleView.ImageDrawer {
	final static int ID_MENU_OPEN = 0;
	final static int ID_MENU_SEARCH = 1;
	final static int ID_MENU_COPY = 2;
	final static int ID_MENU_COPY_ALL = 3;
	private final static String A_BULLET = "A";
	private final static String E_BULLET = "E";
	private final static String I_BULLET = "I";
	private final static String ARTICLE_SOUND = "Play";
	private final static String US_SOUND = "AUS";
	private final static String UK_SOUND = "AUK";

	protected static final String CURSOR_OFFSET = "com.fenlerel.msdict.viewer.CursorOffset";
	protected static final String FIRST_VISIBLE_CHAR_OFFSET = "com.fenlerel.msdict.viewer.FirstVisibleCharOffset";
	protected static final String ANCHOR_OFFSET = "com.fenlerel.msdict.viewer.AnchorOffset";

	/**
	 * Used as the request code for every child activity; onActivityResult ignores the code, so any
	 * activity that returns replaces _forwardIntent with its data, which may be null.
	 */
	protected static int REQUEST_FORWARD = 0;

	/**
	 * Holds the intent of the article the user last left with Back; while it is null,
	 * onPrepareOptionsMenu disables the Forward item.
	 */
	Intent _forwardIntent = null;

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		_forwardIntent = data;
	}

	/**
	 * The synchronous image path in getImageInt sets this to false so the next imageLoaded skips
	 * one relayout and resets it to true, because the caller is already drawing.
	 */
	private boolean _updateScreen = true;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.article);

		ArticleView view = (ArticleView) findViewById(R.id.article);
		view.setOnLinkListener(this);
		view.setImageLoader(this);
		view.setImageDrawer(this);

		view.setZoomEnabled(true);

		view.requestFocus();

		registerForContextMenu(view);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		Intent intent = getIntent();
		// A search intent shows no article here; its query is passed straight to the word list.
		if (intent.getAction().equals(Intent.ACTION_SEARCH)) {
			// search request; opens the word list for the query
			String searchText = intent.getStringExtra(SearchManager.QUERY);
			activateList(searchText);
		}
	}

	/**
	 * The missing-image bitmap is decoded only while no default exists, and CachedMSVImage keeps
	 * only the first default it is given.
	 */
	private void setDefaultBitmap() {
		if (CachedMSVImage.GetDefaultImage() == null) {
			Resources res = getResources();
			Bitmap img = BitmapFactory.decodeResource(res, R.drawable.missing_image);
			CachedMSVImage.SetDefaultImage(img, img.getWidth(), img.getHeight());
		}
	}

	/**
	 * getImage returns null only for an entry marked downloaded that holds no bitmap. Such an
	 * entry is loaded at once with inThread false and then read again from the cache. The stored
	 * query has no leading '?', so it is added back to match the cache key.
	 */
	public void DrawImage(Canvas canvas, Paint paint, int x, int y, IMSVImage image) {
		CachedMSVImage cMSVImage = (CachedMSVImage) image;

		Bitmap b = (Bitmap) cMSVImage.getImage();
		
		if (b == null && cMSVImage.isDownloaded() && cMSVImage.getQuery() != null) {
			// see if it was downloaded during the time we waited
            try {
                getImageInt("?" + cMSVImage.getQuery(), false);
                cMSVImage = _images.getCachedImage("?" + cMSVImage.getQuery());
                b = (Bitmap) cMSVImage.getImage();
            } catch (Exception e) {
                Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
            }
		}
		
		if (b != null) {
			canvas.drawBitmap(b, x, y, paint);
		}
	}

	/**
	 * Open is offered for a selected link. Find is offered for plain selected text unless the
	 * dictionary is specialized. Copy is offered for any selection, and Copy all whenever the
	 * document is not empty.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		ArticleView view = (ArticleView) v;
		final String word = view.getSelectedText();

		if (word != null) {
			menu.setHeaderTitle(word);
			if (view.getSelectedLink() != null) {
				menu.add(Menu.NONE, ID_MENU_OPEN, Menu.NONE, R.string.menu_open_article);
			} else {
				if (!isDictionarySpecialized()) {
					menu.add(Menu.NONE, ID_MENU_SEARCH, Menu.NONE, R.string.menu_find_word);
				}
			}
			menu.add(Menu.NONE, ID_MENU_COPY, Menu.NONE, R.string.menu_copy);
		} else {
			menu.setHeaderTitle(getTitle());
		}

		if (view.getDocumnetLength() > 0) {
			menu.add(Menu.NONE, ID_MENU_COPY_ALL, Menu.NONE, R.string.menu_copy_all);
		}
	}

	public boolean onContextItemSelected(MenuItem item) {
		ArticleView view = (ArticleView) findViewById(R.id.article);
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		switch (item.getItemId()) {
		case ID_MENU_OPEN:
			onLink(view.getSelectedLink());
			return true;
		case ID_MENU_SEARCH:
			onWord(view.getSelectedText(), view.getSelectedLanguage());
			return true;
		case ID_MENU_COPY:
			clipboard.setText(view.getSelectedText());
			return true;
		case ID_MENU_COPY_ALL:
			clipboard.setText(view.getText());
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Runs processURL as a later message on the posting thread, so GetImage can return its
	 * placeholder before loading starts.
	 */
	protected static class Executor implements Runnable {
		String _url;
		ArticleActivity _parent;

		public Executor(ArticleActivity parent, String url) {
			_url = url;
			_parent = parent;
		}

		public void run() {
			_parent.processURL(_url);
		}
	};

	/**
	 * Returns a new MSVStyle on each call, so a caller may change it without affecting other
	 * styles.
	 */
	MSVStyle GetRegistrationStyle() {
		MSVStyle registration_style = new MSVStyle();
		registration_style.leftMargin = 10;
		registration_style.rightMargin = 10;
		registration_style.topMargin = 10;
		registration_style.textColor = 0xFF0000;
		registration_style.mask = 514;
		return registration_style;
	}

	MSVStyle GetBuyOnlineStyle() {
		MSVStyle buy_on_line_style = new MSVStyle();
		buy_on_line_style.leftMargin = 10;
		buy_on_line_style.rightMargin = 10;
		buy_on_line_style.topMargin = 30;
		buy_on_line_style.textColor = 0x0000FF;
		buy_on_line_style.textDecoration = 0x1;
		buy_on_line_style.alignment = 0x02;
		buy_on_line_style.fontSize = 3;
		buy_on_line_style.mask = 8726;
		return buy_on_line_style;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.article_menu, menu);
		return true;		
	}
	
	/**
	 * Four cases, checked in this order. An msdict scheme goes to whichever activity handles
	 * ACTION_VIEW. A "#name" link scrolls within this article. An audio query is processed in
	 * place. Anything else opens a new ArticleActivity for a result, so Forward can return to it.
	 */
	public void onLink(String url) {
		Uri uri = Uri.parse(url);
		if (uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("msdict")) {
			// internal
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} else if (url.startsWith("#")) {
			// same article anchor
			ArticleView view = (ArticleView) findViewById(R.id.article);
			String anchor = null;
			try {
				// If unescaping throws, anchor stays null and the lookup that follows gets null.
				anchor = QueryParser.unescapeText(url.substring(1));
			} catch (Exception e) {
			}
			int pos = view.getDocView().getOffsetByAnchorName(anchor);
			// A negative offset means the anchor was not found, and the view does not move.
			if (pos >= 0)
				view.MoveTo(pos);
		} else if (Query.isAudioQuery(url)) {
			processURL(uri.toString());
		} else {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url),
					getApplicationContext(), ArticleActivity.class);

			startActivityForResult(intent, REQUEST_FORWARD);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.open_toc:
			// Builds a locate query for the special topic at index 0 and opens it in a new article
			// screen.
			QueryBuilder toc = new QueryBuilder();
			toc.setIndex(0);
			toc.setArticleType(Query.ARTICLE_TYPE_SPECIAL_TOPIC);
			toc.setOperation(Query.OPERATION_LOCATE);
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("?" + toc.toString()),
				getApplicationContext(), ArticleActivity.class);
			startActivityForResult(intent, REQUEST_FORWARD);
			return true;
		case R.id.list:
			activateList(MSDictApp.getSearchText());
			return true;
		case R.id.back:
			finish();
			return true;
		case R.id.forward:
			// Reachable only while _forwardIntent is non-null, because onPrepareOptionsMenu
			// disables the item otherwise.
			startActivityForResult(_forwardIntent, REQUEST_FORWARD);
			return true;
		case R.id.history:
			startActivityForResult(new Intent(this, HistoryActivity.class), REQUEST_FORWARD);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.forward).setEnabled(_forwardIntent != null);

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The budget is 4 * 1024 * 1024 = 4,194,304; entry sizes are given as rowBytes * height.
	 */
	ImageCache _images = new ImageCache(4 * 1024 * 1024);

	private CachedMSVImage getCachedMSVImage(int res_id) {
		Resources res = getResources();
		Bitmap bitmap = BitmapFactory.decodeResource(res, res_id);
		// The size is the bitmap's byte count; for example, rows of 800 bytes and 100 rows give
		// 80,000.
		return new CachedMSVImage(bitmap, bitmap.getWidth(), bitmap.getHeight(), bitmap.getRowBytes()
				* bitmap.getHeight(), null);
	}

	public IMSVImage GetImage(String url) throws Exception {
		return getImageInt(url, true);
	}

	/**
	 * A cache hit is returned if it holds a picture, or always when inThread is true, since a
	 * placeholder is acceptable there. Otherwise a "?" raw-data query gets a placeholder entry and
	 * is loaded now or later, the six bullet and sound names get built-in drawables, and every
	 * other url yields null.
	 */
	public IMSVImage getImageInt(String url, boolean inThread) throws Exception {
		CachedMSVImage res = null;
		if (_images.containsKey(url)) {
			CachedMSVImage cached = _images.getCachedImage(url);
			if (cached != null) {
				if (cached.getImage() != null || inThread) {
					return cached;
				}
			}
		}

		if (url.length() > 1 && url.charAt(0) == '?') { // image link
			QueryParser qp = new QueryParser();
			// Only a query that parses and asks for RAW_DATA is fetched; any other "?" url falls
			// through and returns null.
			if (qp.Parse(url.substring(1)) && qp.articleType() == Query.RAW_DATA) {
				setDefaultBitmap();

				res = _images.getCachedImage(url);
				if (res == null) {
					// The entry keeps the query without its leading '?', which is why DrawImage
					// adds it back.
					res = new CachedMSVImage(url.substring(1));
					_images.addImage(url, res);
				}

				// Called from GetImage, loading is posted for later so the view is not blocked.
				// Called from DrawImage, it runs now and suppresses the next relayout.
				if (inThread) {
					// load later on the UI thread
					Runnable r = new Executor(this, url);
					Handler h = new Handler();
					h.post(r);
				} else {
					_updateScreen = false;
					processURL(url);
				}
			}
		} else if (url.equals(A_BULLET)) {
			res = getCachedMSVImage(R.drawable.a);
			_images.addImage(url, res);
		} else if (url.equals(E_BULLET)) {
			res = getCachedMSVImage(R.drawable.e);
			_images.addImage(url, res);
		} else if (url.equals(I_BULLET)) {
			res = getCachedMSVImage(R.drawable.i);
			_images.addImage(url, res);
		} else if (url.equals(UK_SOUND)) {
			res = getCachedMSVImage(R.drawable.auk);
			_images.addImage(url, res);
		} else if (url.equals(US_SOUND)) {
			res = getCachedMSVImage(R.drawable.aus);
			_images.addImage(url, res);
		} else if (url.equals(ARTICLE_SOUND)) {
			res = getCachedMSVImage(R.drawable.play);
			_images.addImage(url, res);
		}
		return res;
	}

	protected void onStop() {
		super.onStop();

		ArticleView view = (ArticleView) findViewById(R.id.article);

		// The first visible offset is saved in this activity's own intent, so loadDocument can
		// scroll back to it when onResume reloads the article.
		int pos = view.getDocView().FirstVisibleCharOffset();
		Intent intent = getIntent();
		intent.putExtra(FIRST_VISIBLE_CHAR_OFFSET, pos);
		view.ClearContent();
	}

	/**
	 * Builds the list URL from the dictionary id, with a locate-phrase query appended when text is
	 * given. For example, id "d" and text "cat" give "d?" followed by the builder's encoded query.
	 * CLEAR_TOP brings back an existing list screen instead of stacking another one.
	 */
	void activateList(String text) {
		Intent intent = new Intent(this, ListActivity.class);
		String dictionaryId = getDictionaryId();
		if (text != null) {
			QueryBuilder builder = new QueryBuilder();
			builder.setText(text);
			builder.setOperation(Query.OPERATION_LOCATE);
			builder.setArticleType(Query.ARTICLE_TYPE_PHRASE_DEFINITION);
			dictionaryId += ("?" + builder.toString());
		}
		intent.setData(Uri.parse(dictionaryId));
		intent.putExtra("called_from_outer_space", false);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	protected void onResume() {
		super.onResume();

		// The article is reloaded on every resume, including after returning from a child.
		Uri data = getIntent().getData();
		if (data != null)
			processURL(data.toString());
	}

	public void imageLoaded(String url, InputStream data) {
		Bitmap image = BitmapFactory.decodeStream(data);
		// The key is rebuilt as "?" plus the encoded query so it matches the key getImageInt used
		// for the placeholder.
		url = "?" + Uri.parse(url).getEncodedQuery();

		// Data that does not decode leaves the entry waiting, so it keeps showing the default image.
		if (image != null) {
			_images.setData(url, image, image.getWidth(), image.getHeight(), image.getRowBytes() * image.getHeight());
			_images.removeEmpryImage();
		}
		if(_updateScreen){
			ArticleView view = (ArticleView) findViewById(R.id.article);
			view.relayout();
		} else {
			_updateScreen = true;
		}
	}

	public void audioStateLoaded(String url, MSTalkingDictionaryManager.EWordState s) {
	}

	public void listUpdated() {
	}

	public void setSearchText(String text) {
	}

	public void scrollList(int offset) {
	}

	/**
	 * Picks the dictionary related to the selection's language, keeping the current one if there
	 * is no language or no match, and opens a variants query for the text.
	 */
	public void onWord(String text, String language) {
		String dictionaryId = getDictionaryId();
		if (language != null) {
			DictDescriptor found = MSDictApp.getEngine().findRelatedDictionary(getDictionaryId(), language);
			if (found != null) {
				dictionaryId = found.getId();
			}
		}
		QueryBuilder builder = new QueryBuilder();
		builder.setText(text);
		builder.setOperation(Query.OPERATION_VARIANTS);
		String url = "?" + builder.toString();
		if (dictionaryId != null) {
			url = dictionaryId + url;
		}

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url),
				getApplicationContext(), ArticleActivity.class);
		startActivityForResult(intent, REQUEST_FORWARD);
	}

	public void canResubmitOperation() {
		// Repeats the load only while a result is still awaited.
		if (isWaitingResult()) {
			Uri data = getIntent().getData();
			if (data != null)
				processURL(data.toString());
		}
	}

	public void documentNotFound(String url) {

		MSVStyle s = new MSVStyle();
		s.rightMargin = 2;
		s.leftMargin = 2;
		s.topMargin = 2;
		s.bottomMargin = 2;
		s.textColor = 0x808080;
		s.mask = 514;

		// Replaces the article with a single body node that holds the not-found message.
		MSVDocumentNode root = MSVDocumentNode.Create(MSVDocumentNode.EBody);
		root.SetStyle(s);

		MSVDocumentNode text = root.AppendChild(MSVDocumentNode.EText);
		text.SetText(getString(R.string.word_not_found));
		((ArticleView) findViewById(R.id.article)).setDocument(root);
	}

	@Override
	public void loadDocument(String text, MSVDocumentNode root, String uri) {
		ArticleView view = (ArticleView) findViewById(R.id.article);
		view.enableWordScrolling(!isDictionarySpecialized());
		view.setDocument(root);

		Uri currentUri = Uri.parse(uri);
		Intent intent = getIntent();
		intent.setData(currentUri);
		// Returns this article's URI to the parent, which keeps it as its Forward target.
		setResult(RESULT_OK, intent);

		// -1 means nothing was saved, so this is the first display and the URI fragment is used. 0
		// means the user was at the top, so no scroll happens.
		int firstCharOffset = intent.getIntExtra(FIRST_VISIBLE_CHAR_OFFSET, -1);
		if (firstCharOffset > 0) {
			view.MoveTo(firstCharOffset);
		} else if (firstCharOffset < 0) { // first time
			String anchor = currentUri.getFragment();
			if (anchor != null) {
				// The decoded fragment is tried first, then the encoded form, so anchors whose
				// names contain escaped characters are still found.
				int offset = view.getDocView().getOffsetByAnchorName(anchor);
				if (offset < 0) {
					String eanchor = currentUri.getEncodedFragment();
					offset = view.getDocView().getOffsetByAnchorName(eanchor);
				}
				// Only a positive offset scrolls, so an anchor at offset 0 stays at the top
				// without a move.
				if (offset > 0) {
					view.MoveTo(offset);
				}
			}
		}

		// Only an article with a title is recorded in history. The title gets " - " and the engine
		// name appended, so "cat" becomes "cat - " followed by that name. With null text the title
		// is set to null.
		if (text != null) {
			MSDictApp.getApp().setSearchText(text);
			AndroidHistory history = MSDictApp.readHistory();

			history.add(Uri.parse(uri), text);

			MSDictApp.writeHistory(history);
			
			if (MSDictApp.getEngine().getName() != null) {
				text += " - " + MSDictApp.getEngine().getName();
			}
		}
		setTitle(text);
	}
}
