/*
 * Shows a randomly chosen dictionary entry on a home-screen widget: onUpdate only starts
 * UpdateService, which does all the work. The service makes sure the engine has a cache folder,
 * picks a random installed dictionary, and either loads a random phrase at once or first opens
 * that dictionary with engine.exec. While it works it installs itself as the app's current
 * MSDictApp.Callback and remembers the callback it replaced. The _selectingDictionary flag tells
 * operationCompleted whether a dictionary open or a word load has just finished. loadDocument
 * turns the received document into styled preview text, and updateContent pushes that text to
 * every widget instance; the service then clears the callback, lets the previous one resubmit its
 * work, and stops.
 */
package com.fenlerel.msdict.viewer;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.widget.RemoteViews;

import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.asnView.MSVStyle;
import com.fenlerel.msdict.dictionary.v2.url.Query;
import com.fenlerel.msdict.dictionary.v2.url.QueryBuilder;
import com.fenlerel.msdict.viewer.engine.LicenseManager;
import com.fenlerel.msdict.viewer.engine.MSDictEngine;
import com.fenlerel.tdict.base.MSTalkingDictionaryManager;

import java.io.InputStream;

public class FeaturedWordsWidget extends AppWidgetProvider
{
	@Override
	public void onUpdate(
			Context context,
			AppWidgetManager appWidgetManager,
			int[] appWidgetIds)
	{
		// appWidgetIds is not used, because updateContent updates every instance of this provider
		// through its ComponentName.
		Intent intent;
		
		// just start the service
		intent = new Intent(context, FeaturedWordsWidget.UpdateService.class);
		context.startService(intent);
	}
	
	/**
	 * The preview loops check this limit only after adding a whole node, so a node that crosses it
	 * is kept complete. For example, text at 190 characters plus a 30-character node gives 220.
	 */
	final static int MAX_PREVIEW_LENGTH = 200;
	
	
	public static class UpdateService extends Service implements MSDictApp.Callback
	{
		/**
		 * Created when the service is constructed, so posted runnables run on the service's main
		 * thread rather than inside the engine callback that posts them.
		 */
		Handler _handler = new Handler();
		/**
		 * The callback that was current before this service took over. It is not reinstalled;
		 * operationCompleted only calls its canResubmitOperation.
		 */
		MSDictApp.Callback _oldCallback = null;
		/**
		 * True only between exec(dictId) and the next operationCompleted, so that completion is
		 * read as "dictionary opened" and not as "word loaded".
		 */
		boolean _selectingDictionary = false;
		String _lastOpenDictionaryId = null; 
		
		@Override
		public IBinder onBind(Intent intent)
		{
			return null;
		}
		
		/**
		 * Every start runs a new selection, including taps on the widget's refresh button, whose
		 * PendingIntent targets this service.
		 */
		public void onStart(
				Intent intent,
				int startId)
		{
			selectDictionary();
		}
		
		void selectDictionary()
		{
			MSDictEngine engine;
			int selectedCache;
			int rand;
			String dictId;
			
			engine = MSDictApp.getEngine();
			
			// The cache folder is chosen only once, while the engine has none. A missing
			// preference or any value other than "phone" or "sdcard" leaves selectedCache at -1.
			if (engine.getCacheFolder() == null)
			{
				SharedPreferences sp;
				String str;
				
				sp = PreferenceManager.getDefaultSharedPreferences(this);
				str = sp.getString("cache_location", null);
				
				// 1 = phone memory, 0 = sd card
				selectedCache = -1;
				if (str != null)
				{
					if (str.equals("phone"))
						selectedCache = MSDictEngine.CACHE_LOCATION_PHONE;
					else if (str.equals("sdcard"))
						selectedCache = MSDictEngine.CACHE_LOCATION_CARD;
				}
				
				if (selectedCache < 0)
				{
					String status = Environment.getExternalStorageState();
					
					// With a mounted card the choice is left to the user: the prompt has a null
					// url, so tapping it opens ListActivity, and no dictionary is selected on this
					// start.
					if (status.equals(Environment.MEDIA_MOUNTED))
					{
						// we have sdcard, ask the user if this is ok
						updateContent(
								new SpannableString(
										MSDictApp.getApp().getString(R.string.msg_press_to_configure)),
								null);
						return;
					}
					else
					{
						// we have no sdcard, use the phone memory
						selectedCache = MSDictEngine.CACHE_LOCATION_PHONE;
					}
				}
				
				engine.setCacheFolder(selectedCache);
			}
			
			// With no dictionary installed there is no word to show, and the update ends here.
			if (engine.getDictionaries().length == 0)
			{
				updateContent(new SpannableString(MSDictApp.getApp().getString(R.string.msg_widget_error)), null);
				stopSelf();
				return;
			}
			
			// Math.random() is below 1, so the index lies in 0..n-1. With 3 dictionaries and 0.7,
			// floor(2.1) gives 2.
			rand = (int)Math.floor(Math.random() * engine.getDictionaries().length);
			dictId = engine.getDictionaries()[rand].getId();
			// If the chosen dictionary is already open there is nothing to wait for, so the word
			// is loaded straight away.
			if (engine.getDictionaryId() != null && dictId.compareTo(engine.getDictionaryId()) == 0)
				loadRandomWord(engine.getDictionaryId(), engine.phraseCount());
			else
			{
				// setCurrentCallback returns the previous callback. When the service is started
				// again while it is still current, the returned value is the service itself, and
				// it is not stored: operationCompleted would otherwise have it call its own
				// canResubmitOperation and restart selection.
				MSDictApp.Callback act = MSDictApp.setCurrentCallback(this);
				if (!this.equals(act))
					_oldCallback = act;
				_selectingDictionary = true;
				engine.exec(dictId);
			}
		}
		
		/**
		 * The refresh button restarts the service. Tapping the text opens ArticleActivity on url,
		 * or ListActivity when url is null, as it is for status and error messages.
		 */
		void updateContent(Spannable text, String url)
		{
			RemoteViews updateViews;
			Intent ai;
			
			ai = new Intent(this, FeaturedWordsWidget.UpdateService.class);
			
			updateViews = new RemoteViews(getPackageName(), R.layout.featured_words_widget);
			updateViews.setTextViewText(R.id.featured_word, text);
			updateViews.setOnClickPendingIntent(
					R.id.button_update,
					PendingIntent.getService(this, 0, ai, PendingIntent.FLAG_IMMUTABLE));
			updateViews.setOnClickPendingIntent(
					R.id.featured_word,
					PendingIntent.getActivity(
							this,
							0,
							url == null ?
									new Intent(
											getApplicationContext(),
											com.fenlerel.msdict.viewer.ListActivity.class) :
												new Intent(
														Intent.ACTION_VIEW,
														Uri.parse(url),
														getApplicationContext(),
														com.fenlerel.msdict.viewer.ArticleActivity.class),
							PendingIntent.FLAG_IMMUTABLE));
			
			ComponentName me = new ComponentName(this, FeaturedWordsWidget.class);
		    AppWidgetManager.getInstance(this).updateAppWidget(me, updateViews);
		}
		
		@Override
		public void handleError(Throwable ex)
		{
	    	// Errors show a fixed message with no link; the service is not stopped here.
	    	String s = MSDictApp.getApp().getString(R.string.msg_widget_error);
	    	updateContent(new SpannableString(s), null);
		}
		
		public void operationCompleted()
		{
			// A finished dictionary open leads to a word load, read from the engine's now-open
			// dictionary. The load is posted, so the next exec starts after this callback has
			// returned.
			if (_selectingDictionary)
			{
				_selectingDictionary = false;
				
				MSDictEngine engine = MSDictApp.getEngine();
				if (engine.hasOpenDictionary())
				{
					// Captures the id and phrase count at posting time, so the later load uses the
					// values from this completion.
					class LoadRandomWord implements Runnable
					{
						String _id;
						int _count;
						LoadRandomWord(String id, int count) {_id = id; _count = count;}
						
						@Override
						public void run()
						{
							loadRandomWord(_id, _count);
						}
					}
					
					_handler.post(new LoadRandomWord(engine.getDictionaryId(), engine.phraseCount()));
					return;
				}
			}
			
			// revert the call back
			MSDictApp.setCurrentCallback(null);
			if (_oldCallback != null)
			{
				_oldCallback.canResubmitOperation();
		    	_oldCallback = null;
			}
			
			Runnable stopSelf = new Runnable()
			{
				@Override
				public void run()
				{
					stopSelf();
				}
			};
			// Posted rather than called directly, so the service stops after this callback has
			// returned.
			_handler.post(stopSelf);
		}
		
		/**
		 * Walks the NextInFlow chain twice: once to build the plain text, and once to place spans
		 * at the same offsets. Both passes count a non-text node with content as one character,
		 * matching the "\n" appended. For example, "cat" (bold), a block and "noun" (italic) give
		 * "cat\nnoun", with bold on 0–3 and italic on 4–8. Span ends use ContentLength, so this
		 * relies on Text() having that length.
		 */
		public void loadDocument(
				String key,
				MSVDocumentNode doc,
				String url)
		{
			{
				StringBuffer buf;
				MSVDocumentNode p;
				MSVStyle style;
				
				style = new MSVStyle();
				
				buf = new StringBuffer();
				p = doc;
				while (p != null)
				{
					if (p.Type() == MSVDocumentNode.EText)
					{
						style.Empty();
						p.GetMergedStyle(style, MSVStyle.EFlgFontTypeface);
						switch (style.fontTypeface)
						{
						}
						buf.append(p.Text());
					}
					else if (p.ContentLength() > 0)
						buf.append("\n");
					if (buf.length() > MAX_PREVIEW_LENGTH)
						break;
					p = p.NextInFlow();
				}
				Spannable spannable = new SpannableString(buf.toString());
				p = doc;
				{
					int pos;
					pos = 0;
					while (p != null)
					{
						if (p.Type() == MSVDocumentNode.EText)
						{
							style.Empty();
							p.GetMergedStyle(style, 4160);
							if ((style.fontStyle & MSVStyle.EBold) != 0) 
								spannable.setSpan(new StyleSpan(Typeface.BOLD), pos, pos + p.ContentLength(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							if ((style.fontStyle & MSVStyle.EItalic) != 0)
								spannable.setSpan(new StyleSpan(Typeface.ITALIC), pos, pos + p.ContentLength(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							switch (getVAlign(p))
							{
							case VA_SUPERSCRIPT:
								spannable.setSpan(new SuperscriptSpan(), pos, pos + p.ContentLength(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
								break;
							case VA_SUBSCRIPT:
								spannable.setSpan(new SubscriptSpan(), pos, pos + p.ContentLength(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
								break;
							}
							pos += p.ContentLength();
						}
						else if (p.ContentLength() > 0)
							pos++;
						// pos follows the buffer length from the first pass, so this stops at the
						// same node and no span runs past the built string.
						if (pos > MAX_PREVIEW_LENGTH)
							break;
						p = p.NextInFlow();
					}
				}
				// The article link is kept only when the open dictionary's product is registered
				// or still has a validity period; otherwise tapping opens ListActivity.
				LicenseManager lm = new LicenseManager(MSDictApp.getApp());
				lm.load();
				short productId = MSDictApp.getEngine().getDictProductId();
				short siteId = MSDictApp.getEngine().getDictSiteId();
				boolean registered = lm.isRegistered(productId, siteId);
				updateContent(spannable, (registered || lm.getValidityPeriod(productId, siteId) > 0) ? url : null);
			}
		}
		
		/**
		 * Takes the callback slot the same way selectDictionary does, and clears the flag so the
		 * completion that follows ends the service. The index is uniform in 0..count-1. The URL
		 * has the form "<id>?<query>", asking the dictionary to open the phrase-definition article
		 * at that index.
		 */
		public void loadRandomWord(String id, int count)
		{
			MSDictApp.Callback act = MSDictApp.setCurrentCallback(this);
			if (!this.equals(act))
				_oldCallback = act;
			
			_selectingDictionary = false;
			String url;
			
			// get random word
			int rand = (int)Math.floor(Math.random() * count);
			QueryBuilder qb = new QueryBuilder();
			qb.setIndex(rand);
			qb.setArticleType(Query.ARTICLE_TYPE_PHRASE_DEFINITION);
			qb.setOperation(Query.OPERATION_OPEN);
			MSDictEngine engine = MSDictApp.getEngine();
			url = id + "?" + qb.toString();
			engine.exec(url);
		}
		
		public void documentNotFound(String url)
		{
		}
		
		public void networkOperationFinnished()
		{
		}
		
		/**
		 * Network work can take a while, so a loading message replaces the old word until the
		 * document arrives.
		 */
		public void networkOperationStarted()
		{
			String s = MSDictApp.getApp().getString(R.string.msg_loading);
	    	updateContent(new SpannableString(s), null);
		}
		
		public void imageLoaded(
				String name,
				InputStream img)
		{
		}
		
		public void setSearchText(String text)
		{
		}
		
		public void listUpdated()
		{
		}
		
		public void scrollList(int pos)
		{
		}
		
		@Override
		public void onDestroy()
		{
		}
		
		static final int VA_BASELINE = 0;
		static final int VA_SUPERSCRIPT = 1;
		static final int VA_SUBSCRIPT = 2;

		/**
		 * Searches from the node up through its parents. The nearest style with the vertical-align
		 * mask bit decides; any value other than subscript or superscript counts as baseline. With
		 * no such style the result is baseline.
		 */
		static int getVAlign(MSVDocumentNode node)
		{
			MSVDocumentNode p;
			p = node;
			while (p != null)
			{
				MSVStyle s = p.GetStyle();
				if (s != null && (s.mask & MSVStyle.EFlgVerticalAlign) != 0)
				{
					if (s.verticalAlign == MSVStyle.EPosSubscript)
						return VA_SUBSCRIPT;
					if (s.verticalAlign == MSVStyle.EPosSuperscript)
						return VA_SUPERSCRIPT;
					return VA_BASELINE;
				}
				p = p.Parent();
			}
			return VA_BASELINE;
		}

		
		public void audioStateLoaded(String url, MSTalkingDictionaryManager.EWordState state)
		{
		}

		@Override
		public void dictionaryChanged()
		{
		}

		/**
		 * A callback that was displaced in its turn asks this service to retry, which starts a new
		 * random selection.
		 */
		public void canResubmitOperation()
		{
			selectDictionary();
		}		
	}
}
