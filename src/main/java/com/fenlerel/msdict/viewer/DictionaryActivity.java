/*
 * Base screen that ties a dictionary view to the shared engine. processURL makes sure a cache
 * folder is chosen, asking the user if needed. It then takes the app's callback slot for this
 * activity and passes the URL to the engine. When the engine reports back through
 * operationCompleted or dictionaryChanged, the static dictionary state is refreshed. That state
 * (id, registration, trial days, about document) is shared by every subclass instance and read by
 * the menus and dialogs. The managed dialogs are keyed by the int constants. _delayDownload keeps
 * the download question from opening on top of the license or registration prompt. handleError
 * turns any failure into an alert posted on the UI thread.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.asnView.MSVStyle;
import com.fenlerel.debug.DebugUtils;
import com.fenlerel.msdict.dictionary.DictionaryCorruptedException;
import com.fenlerel.msdict.dictionary.v2.DictionaryChangedException;
import com.fenlerel.msdict.dictionary.v2.url.Query;
import com.fenlerel.msdict.dictionary.v2.url.QueryBuilder;
import com.fenlerel.msdict.viewer.MSDictApp.Callback;
import com.fenlerel.msdict.viewer.engine.LicenseManager;
import com.fenlerel.msdict.viewer.engine.MSDictEngine;
import com.fenlerel.msdict.viewer.engine.MSDictEngine.DownloadUI;
import com.fenlerel.msdict.viewer.views.ArticleView;
import com.fenlerel.registration.KeyDialog;
import com.fenlerel.tdict.base.TDictErrorIds;
import com.fenlerel.tdict.base.TDictException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Acts as the app's callback for engine operations and, between onResume and onPause, as the
 * engine's download UI. Subclasses supply the actual screen content.
 */
public abstract class DictionaryActivity extends Activity implements Callback
																	,DownloadUI
{
    /**
     * Ids for managed dialogs. onCreateDialog builds each one once, and showDialog reuses that
     * instance until removeDialog drops it, so a dialog built from changing state must be removed
     * before it is shown again.
     */
    protected static final int REGISTRATION_DIALOG					= 1;
    protected static final int ABOUT_VIEWER_DIALOG					= 3;
    protected static final int ABOUT_DICT_DIALOG					= 4;
    protected static final int KEY_INPUT_DIALOG						= 5;
    protected static final int SELECT_DICTIONARY_STORAGE_DIALOG		= 100;
    protected static final int DOWNLOAD_WHOLE_DICT_DIALOG			= 101;
    protected static final int DOWNLOAD_PROGRESS_DIALOG				= 102;
	
	/**
	 * These fields are static, so a dictionary loaded through one screen is seen by every other
	 * instance. updateDictionaryInfo writes all of them in both of its branches.
	 */
	private static String	_dictionaryId				= null;
	private static boolean	_hasSpecialTopics			= false;
	private static boolean	_isRegistered				= false;
	/**
	 * Only refreshed while the product is unregistered, so after registration it keeps its last
	 * value. The registration dialog reads it to decide whether the trial can still be continued.
	 */
	private static int _trialDays;
	private static MSVDocumentNode	_about				= null;
	private static String	_name						= null;
	private static boolean  _specialized				= true;
	private static boolean	_canDownloadDictionary		= false;
	/**
	 * Set once the agreement dialog has been shown in this process; processLicenseAgreement then
	 * returns true without showing it again. Accepting the agreement clears it.
	 */
	private static boolean  _licenseAgreementDialogShown= false;
	private static int _bundleId;
	private static int _productId;
	private static int _siteId;
	
	/**
	 * The callback that owned the app's callback slot before processURL took it. Static, so it
	 * outlives the instance that saved it. operationCompleted or onPause later calls
	 * canResubmitOperation on it.
	 */
	static Callback _oldCallback = null;
	/**
	 * True from the engine call in processURL until operationCompleted runs.
	 */
	boolean _waitingResult = false;
	boolean _delayDownload  = false;
	/**
	 * The progress dialog currently receiving updates, or null. setProgress ignores updates while
	 * this is null. The Pause and Hide buttons clear it, and onPrepareDialog sets it again when
	 * the dialog is reshown.
	 */
	ProgressDialog _progress = null;
	
	boolean canDownloadDictionary() {
		return _canDownloadDictionary;
	}
	
	@Override
	public
	boolean askForDownload() {
		// Set by dictionaryChanged while the license agreement or registration prompt is up, so
		// the download question is not stacked on top of them; cleared when they close. Returns
		// whether the prompt was shown.
		if( _delayDownload )
			return false;
		
		showDialog( DOWNLOAD_WHOLE_DICT_DIALOG );
		
		return true;
	}
    
	/**
	 * A Runnable so that code on any thread can show an alert through runOnUiThread. A text
	 * message takes priority over a resource id, and a title set through setTitle replaces the
	 * default error title.
	 */
	protected class ErrorExecutor implements Runnable {
		int 	 _errorMessageId;
		String 	 _errorMessage;
		String 	 _title		 = null;
		OnDismissListener _listener;
		
		public ErrorExecutor(int errorMessageId, OnDismissListener listener) {
			_errorMessageId = errorMessageId;
			_listener	    = listener;
		}
		
		public ErrorExecutor(String errorMessage, OnDismissListener listener) {
			_errorMessage   = errorMessage;
			_listener 		= listener;
		}
		
		public void run() {
			Builder builder = new AlertDialog.Builder(DictionaryActivity.this);

			// The int constructor leaves the string null, so the resource id is used only for
			// dialogs built that way.
			if( _errorMessage == null )
				builder.setMessage( _errorMessageId );
			else
				builder.setMessage( _errorMessage );
			
			if( _title != null )
				builder.setTitle( _title );
			else
				builder.setTitle(R.string.error_title);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setPositiveButton(
					android.R.string.ok, 
					null);
		    // The listener is attached to the dialog that show returns. With a null listener
		    // nothing extra runs on dismiss.
		    builder.show().setOnDismissListener(_listener);
		}
		
		public void setTitle(String title) {
			_title = title;
		}
	}
	
	MSVDocumentNode loadDictAbout() {
		
		MSVDocumentNode document = MSVDocumentNode.Create(MSVDocumentNode.EBody);

		MSDictEngine engine = MSDictApp.getEngine();

		MSVDocumentNode p;
		p = document.AppendChild(MSVDocumentNode.EDiv);
		MSVStyle style =  MSVStyle.BasicStyle();
		style.alignment = MSVStyle.ECentered;
		style.mask = MSVStyle.EFlgAlignment;
		p.SetStyle(style);

		MSVDocumentNode image = p.AppendChild(MSVDocumentNode.EImage);
		// The publisher string becomes the image source. createAboutDictView installs
		// PublisherLogoFactory as the image loader that resolves it.
		image.SetAttribute(MSVDocumentNode.EAttrSrc, engine.getPublisher());

		style =  MSVStyle.BasicStyle();
		style.fontStyle = MSVStyle.EBold;
		style.alignment = MSVStyle.ECentered;
		style.leftMargin = style.rightMargin = style.topMargin = style.bottomMargin = 2;
		style.mask = 70;
		try {
			MSVDocumentNode h1 = document.AppendChild(engine.getDictTitle());
			h1.SetStyle(style);
		} catch (DictionaryCorruptedException e) {
			handleError(e);
		}
		p = document.AppendChild(MSVDocumentNode.ELineBreak);

		style =  MSVStyle.BasicStyle();
		style.alignment = MSVStyle.ECentered;
		style.mask = MSVStyle.EFlgAlignment;

		p = document.AppendChild(MSVDocumentNode.EParagraph);
		p.SetStyle(style);

		MSVDocumentNode text;
		text = p.AppendChild(MSVDocumentNode.EText);
		// Registered gives the registered text. Otherwise a trial of 0 days or less gives the
		// no-trial text, and a positive count is formatted into the trial text; for example, 12
		// left fills the format argument with 12.
		text.SetText(
				_isRegistered
					? getString(R.string.about_registered_product)
					:  _trialDays <= 0
						? getString(R.string.about_no_trial)
						: String.format(
								getString(R.string.about_trial_period), 
								_trialDays));
		p = document.AppendChild(MSVDocumentNode.ELineBreak);

		style =  MSVStyle.BasicStyle();
		style.leftMargin = style.rightMargin = 2;
		style.bottomMargin = style.topMargin = 2;
		style.mask = MSVStyle.EFlgMargins;
		try {
			MSVDocumentNode span = document.AppendChild(engine.getDictCopyright());
			span.SetStyle(style);
		} catch (DictionaryCorruptedException e) {
			handleError(e);
		}
		p = document.AppendChild(MSVDocumentNode.ELineBreak);

        // Load the text color from the theme
        final int[] textColorAttr = new int[3];
        // Only slot 0 is filled, so index 0 of the typed array refers to the theme's textColor. If
        // the theme has no value, the fallback 0xffffff is used.
        textColorAttr[0] = android.R.attr.textColor;
        TypedArray a = getTheme().obtainStyledAttributes(textColorAttr);
        int index = a.getIndex(0);
        int textColor = a.getColor(index, 0xffffff);
        a.recycle();
		
		// set theme text color
		style = MSVStyle.BasicStyle();
		style.textColor = textColor;
		style.mask = MSVStyle.EFlgTextColor;
		// The colour style is applied to the body node, so it covers every node appended above.
		document.SetStyle(style);
		    
		return document;
	}

	/**
	 * Same layout as loadDictAbout, but with a fixed image key, fixed vendor text and the
	 * installed package version in place of the registration line.
	 */
	MSVDocumentNode loadHandmarkAbout() {
		
		MSVDocumentNode document = MSVDocumentNode.Create(MSVDocumentNode.EBody);

		MSDictEngine engine = MSDictApp.getEngine();

		MSVDocumentNode p;
		p = document.AppendChild(MSVDocumentNode.EDiv);
		MSVStyle style =  MSVStyle.BasicStyle();
		style.alignment = MSVStyle.ECentered;
		style.mask = MSVStyle.EFlgAlignment;
		p.SetStyle(style);

		MSVDocumentNode image = p.AppendChild(MSVDocumentNode.EImage);
		image.SetAttribute(MSVDocumentNode.EAttrSrc, "handmark");

		style =  MSVStyle.BasicStyle();
		style.fontStyle = MSVStyle.EBold;
		style.alignment = MSVStyle.ECentered;
		style.leftMargin = style.rightMargin = style.topMargin = style.bottomMargin = 2;
		style.mask = 70;
		try {
			MSVDocumentNode h1 = document.AppendChild(engine.getDictTitle());
			h1.SetStyle(style);
		} catch (DictionaryCorruptedException e) {
			handleError(e);
		}
		p = document.AppendChild(MSVDocumentNode.ELineBreak);

		style =  MSVStyle.BasicStyle();
		style.alignment = MSVStyle.ECentered;
		style.mask = MSVStyle.EFlgAlignment;

		p = document.AppendChild(MSVDocumentNode.EParagraph);
		p.SetStyle(style);

		MSVDocumentNode text;
		text = p.AppendChild(MSVDocumentNode.EText);
		text.SetText("Developed by Sample Vendor, Inc.");
		p.AppendChild(MSVDocumentNode.ELineBreak);
		
		String version = "";
		try {
			 // If the package lookup fails, version stays empty and the line reads "version " with
			 // nothing after it.
			 version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}catch(Exception ex) { }
		
		text = p.AppendChild(MSVDocumentNode.EText);
		text.SetText("version " + version);

		style =  MSVStyle.BasicStyle();
		style.leftMargin = style.rightMargin = 2;
		style.bottomMargin = style.topMargin = 2;
		style.mask = MSVStyle.EFlgMargins;
		try {
			p = document.AppendChild(MSVDocumentNode.EParagraph);
			p.SetStyle(style);
			
			text = p.AppendChild(MSVDocumentNode.EText);
			text.SetText("Sample Vendor and the distinctive hand design are registered trademarks of " +
					"Sample Vendor, Inc. in the U.S. and other territories.");

			document.AppendChild(engine.getDictCopyright());
		} catch (DictionaryCorruptedException e) {
			handleError(e);
		}
		
        // Load the text color from the theme
        final int[] textColorAttr = new int[3];
        textColorAttr[0] = android.R.attr.textColor;
        TypedArray a = getTheme().obtainStyledAttributes(textColorAttr);
        int index = a.getIndex(0);
        int textColor = a.getColor(index, 0xffffff);
        a.recycle();
		
		// set theme text color
		style = MSVStyle.BasicStyle();
		style.textColor = textColor;
		style.mask = MSVStyle.EFlgTextColor;
		document.SetStyle(style);
		    
		return document;
	}


	/**
	 * Maps an engine error id to the message resource shown to the user. Any id not listed
	 * triggers a debug assertion and returns 0.
	 */
	private int getResourceId( int errorId ) {
		int resourceId = 0;
		
		switch( errorId ) {
		case TDictErrorIds.ERR_MEDIAPLAYER_UNINITIALIZED:
			resourceId	= R.string.msg_audioplayer_notinitialized;
			break;
		case TDictErrorIds.ERR_CANNOTPLAYSOUND:
			resourceId	= R.string.msg_cannotplaysound;
			break;
		case TDictErrorIds.ERR_CONNECTION:
			resourceId	= R.string.msg_connection_error;
			break;	
		case TDictErrorIds.ERR_INVALIDRESPONSE:
			resourceId	= R.string.msg_invalidresponse;
			break;
		case TDictErrorIds.ERR_INVALIDVERSION:
			resourceId	= R.string.msg_invalidversion;
			break;
		case TDictErrorIds.ERR_MODULE_NOTLOADED:
			resourceId	= R.string.msg_module_notloaded;
			break;
		case TDictErrorIds.ERR_GETLISTFAILURE:
			resourceId  = R.string.msg_getlistfailure;
			break;
		case TDictErrorIds.ERR_SERVERERROR:
			resourceId  = R.string.msg_servererror;
			break;
		default:
			DebugUtils.Assert(false);
			break;
		}
		
		return resourceId;
	}
	
	/**
	 * Both overloads post the dialog through runOnUiThread, so they can be called from worker
	 * threads.
	 */
	protected void showError(int errorMessageId, OnDismissListener listener) 
	{
		runOnUiThread(new ErrorExecutor(errorMessageId, listener));
	}
	
	protected void showError(String errorMessage, OnDismissListener listener) 
	{
		runOnUiThread(new ErrorExecutor(errorMessage, listener));
	}
	
	/**
	 * Sorts failures into three groups. A dictionary change leads back to the list screen. An
	 * engine exception gets a localized message plus its own text. Anything else shows its
	 * message, except that I/O errors are first checked against SD card state.
	 */
	public void handleError(final Throwable exception) {
		// the dictionary has changed
		if( DictionaryChangedException.class.isInstance(exception) ) {
			
			// Runs only after the user dismisses the alert. FLAG_ACTIVITY_CLEAR_TOP closes any
			// activities above an existing ListActivity in the task.
			OnDismissListener listener = new OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					Intent openListIntent = new Intent(DictionaryActivity.this, ListActivity.class);
					openListIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(openListIntent);	
				}
			};

			ErrorExecutor executor = new ErrorExecutor( 
					R.string.msg_dictionary_changed, listener);
			executor.setTitle(getString(R.string.title_dictionary_changed));
			runOnUiThread(executor);
		} else if( TDictException.class.isInstance(exception)  ) {
			TDictException e = (TDictException)exception;
			
			String newMessage;
			// The localized text is joined to the exception text with a space, and a period is
			// added unless the result ends in '.' or '!'. For example, "Connection failed" plus
			// "timeout" gives "Connection failed timeout.", while a null message leaves the
			// localized text unchanged.
			int resourceId = getResourceId(e.getErrId());
			newMessage = getString(resourceId);
			String msg = e.getMessage();
			if( msg != null ) {
				newMessage = newMessage 
					+ " "
					+ msg;
				if( newMessage.charAt(newMessage.length()-1) != '.' && newMessage.charAt(newMessage.length()-1) != '!' )
					newMessage += ".";
			}

			showError(newMessage, null);
		} else {

			// input/output errors may be caused by an unavailable sd card
			if( IOException.class.isInstance(exception) ) {
				SharedPreferences settings = 
					PreferenceManager.getDefaultSharedPreferences(this);

				String cacheProperty = settings.getString("cache_location", null);
				if( cacheProperty != null && cacheProperty.equals("sdcard") ) {
					if( Environment.getExternalStorageState().equals(Environment.MEDIA_SHARED) ) {

						ErrorExecutor executor = new ErrorExecutor( 
								R.string.msg_sdcard_shared, null);
						executor.setTitle(getString(R.string.title_sdcard_not_available));
						runOnUiThread(executor);
						return;
					} else if( !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ) { 
						ErrorExecutor executor = new ErrorExecutor( 
								R.string.msg_sdcard_not_mounted, null);
						executor.setTitle(getString(R.string.title_sdcard_not_available));
						runOnUiThread(executor);
						return;						
					}
				}
			}
			
			// show the message of any other exception
			String msg = exception.getMessage();
			if( msg == null )
				msg = exception.toString();
			showError(msg, null);
		}
	}
	
	/**
	 * Starts with the dictionary's bundle and site ids, and uses the engine's bundle info instead
	 * when it exists. The ids are formatted into the purchase query along with a fixed version
	 * value, the platform name and this device's id.
	 */
	protected String getBuyOnlineLink()	{
		int productId = _bundleId;
		int siteId    = _siteId;
	
		MSDictEngine.BundleInfo bundleInfo = MSDictApp.getEngine().getBundleInfo();
		if (bundleInfo != null	) {
			productId = bundleInfo.getProductId(); 
			siteId    = bundleInfo.getSiteId();
		}
		
		String destination = String.format(
										"http://www.vendor.example/getproductname.asp?PID=%d&Version=%d&SiteID=%d&Platform=%s&IMEI=%s", 
										productId,
										(byte)7,
										siteId,
										"Android",
										LicenseManager.getDeviceId(this));
		
		return destination;
	}
	
	/**
	 * Cancelling closes the dialog and finishes the activity. The registration dialog uses this
	 * only when no trial days remain, so backing out leaves the screen.
	 */
	class FinishDialogListener implements DialogInterface.OnCancelListener {

		public void onCancel(DialogInterface dialog) {
			dialog.dismiss();
			DictionaryActivity.this.finish();
		}
	}
	
    @Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch(id) {
		// Its view comes from _about at build time. dictionaryChanged removes it before showing
		// it, so a newly opened dictionary gets fresh content.
		case REGISTRATION_DIALOG:
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView( 
					createAboutDictView(_about) );
			
			// With trial days left, a continue button just closes the prompt. Without them,
			// cancelling finishes the activity.
			if( _trialDays > 0 ) { 
				builder.setNegativeButton(
						R.string.continue_trial, 
						null);
			} else {
				builder.setOnCancelListener( new FinishDialogListener() );
			}
			if( "http://www.vendor.example/getproductname.asp?PID=%d&Version=%d&SiteID=%d&Platform=%s&IMEI=%s" != null ) {
				builder.setNeutralButton(
						R.string.btn_buy,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,	int which) {
								// Opens the purchase page for the current ids in whatever app
								// handles ACTION_VIEW.
								Uri destination = Uri.parse( getBuyOnlineLink() ); 
								
								Intent intent = new Intent(
													Intent.ACTION_VIEW,
													destination);
								startActivity(intent);

							    // Clicking a button closes the dialog, so the prompt is requested
							    // again straight away and once more from a runnable posted to this
							    // thread's queue.
							    Handler handler = new Handler();
							    showDialog( REGISTRATION_DIALOG );
							    // make sure the dialog is showed after the intent stuff is showed !!!
							    handler.post(new Runnable() {
							    	public void run() {
										showDialog( REGISTRATION_DIALOG );
							    	}
							    });
							}		
				});
			}
			builder.setPositiveButton(
					R.string.register, 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,	int which) {
							// The key dialog's KeyListener is built with true, so cancelling key
							// entry brings this prompt back.
							showDialog(KEY_INPUT_DIALOG);
						}		
			});
	
			dialog = builder.create();
			// Once the prompt is gone, the download question may come.
			dialog.setOnDismissListener(new OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					_delayDownload = false;
				}
			});
		}
			break;
		case ABOUT_VIEWER_DIALOG:
		{
			String version;
			try {
				// If the package cannot be found, the stack trace is printed and the version label
				// shows nothing after the prefix.
				version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				version = "";
				e.printStackTrace();
			}

			View view = LayoutInflater.from(this).inflate(R.layout.about, null);
			TextView versionView = (TextView) view.findViewById(R.id.version);
			versionView.setText(getString(R.string.about_version) + " " + version);

			// With no configured product URLs, both link lines are hidden. This matches
			// onPrepareOptionsMenu hiding the more_dictionaries item in the same case.
			if( BuildConfiguration.MORE_PRODUCTS_URLS == null ) {
				TextView textView = (TextView) view.findViewById(R.id.for_more_products);
				textView.setVisibility(View.GONE);
				textView = (TextView) view.findViewById(R.id.fenlerel_site);
				textView.setVisibility(View.GONE);
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setPositiveButton(
					R.string.close, 
					null);

			builder.setView(view);
			dialog = builder.create();
		}
			break;
		case ABOUT_DICT_DIALOG:
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView( 
					createAboutDictView(_about) );
			builder.setPositiveButton(
					R.string.close, 
					null);
	
			dialog = builder.create();
		}
			break;
		case KEY_INPUT_DIALOG:
			
			// Opened from the registration dialog as well as the menu. In both cases cancelling
			// returns to the registration prompt.
			KeyDialog.OnKeyDialogFinished onKeyDialogFinished = new KeyListener(true);
			dialog = new KeyDialog(this, LicenseManager.getDeviceId(this), onKeyDialogFinished);
			break;
		
		case DOWNLOAD_PROGRESS_DIALOG:
		{
			// The bar is fixed to a range of 0 to 100, and setProgress scales engine values into
			// it.
			_progress = new ProgressDialog(this);
			_progress.setMax(100);
			_progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			_progress.setIndeterminate(false);
			// Pause stops updating this dialog and asks the engine to stop the download.
			OnClickListener listener = 	new OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					_progress = null;
					MSDictApp.getEngine().stopDownloading();
				}
			};
			_progress.setButton
				(ProgressDialog.BUTTON_NEGATIVE, 
						getString(R.string.btn_download_pause),	
						listener );

			// Hide only detaches the dialog, so the download continues unseen until
			// onPrepareDialog attaches the dialog again.
			listener = 	new OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					_progress = null;
				}
			};
			_progress.setButton
				(ProgressDialog.BUTTON_NEUTRAL,	
						getString(R.string.btn_download_hide),	
						listener );
			
			_progress.setMessage( getString(R.string.msg_downloading) );
			dialog = _progress;
		}
			break;
			
		case DOWNLOAD_WHOLE_DICT_DIALOG:
		{
			Builder builder = new AlertDialog.Builder(this);
			
			builder.setMessage(
					R.string.download_whole_dict	                				
					);
			builder.setCancelable(true);
			
			builder.setPositiveButton(
						R.string.download_dict,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								DictionaryActivity dict = DictionaryActivity.this;
								// Starts downloading the dictionary currently recorded in the
								// shared state, then shows the progress dialog that the download
								// UI callbacks update.
								MSDictApp.getEngine().downloadDictionary(_dictionaryId);
								dict.showDialog(DOWNLOAD_PROGRESS_DIALOG);
							}});
			builder.setNegativeButton(
					R.string.download_dict_later, 
					null);

			dialog = builder.create();
		}
			break;

		case SELECT_DICTIONARY_STORAGE_DIALOG:
		{
			Builder builder = new AlertDialog.Builder(this);

			// The positive button means the card and the neutral button means the phone; any other
			// button throws. The dialog has no negative button, so cancelling picks nothing, and
			// processURL will ask again on its next run.
			OnClickListener listener = 	new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					int cacheFolderId;
					String cacheFolder;
					switch( which ) {
						case DialogInterface.BUTTON_POSITIVE:
							cacheFolderId = MSDictEngine.CACHE_LOCATION_CARD;
							cacheFolder   = "sdcard";
							break;
						case DialogInterface.BUTTON_NEUTRAL:
							cacheFolderId = MSDictEngine.CACHE_LOCATION_PHONE;
							cacheFolder   = "phone";
							break;
						default:
							throw new RuntimeException("Unexpected");
					}
					
					MSDictApp.getEngine().setCacheFolder( cacheFolderId );
					SharedPreferences settings = 
						PreferenceManager.getDefaultSharedPreferences(DictionaryActivity.this);
					SharedPreferences.Editor editor = settings.edit();
					// Stores "sdcard" or "phone", the same strings that processURL and handleError
					// read back.
					editor.putString( "cache_location", cacheFolder );
					editor.commit();

					// The URL that was waiting when the dialog opened is run again from the
					// intent.
					cacheFolderSelected();
				}
			};
			
			builder.setMessage(R.string.select_dictionary_storage);
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.dict_storage_card, listener);
			builder.setNeutralButton(R.string.dict_storage_phone, listener);			
			
			dialog = builder.create();
		}
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}
    
	/**
	 * Runs processURL again on the intent's data URI, so the activity must have been started with
	 * a data URI.
	 */
	void cacheFolderSelected() {
		// restart the intent  
		Uri uri = getIntent().getData();
		String strUri = uri.toString();
		processURL(strUri);
	}
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch( item.getItemId() ) {
		 	case R.id.register_menu:
		 		showDialog(KEY_INPUT_DIALOG);
		 		break;
		 		
		 	case R.id.more_dictionaries:
		 		startMarketSearch();
		 		break;
		 		
		 	case R.id.userguide:
		 	{
		 		Intent intent = new Intent(this, UserGuideActivity.class);
		 		startActivity(intent);
		 	}
		 		break;
		 		
		 	// Builds a locate query for special topic 0 and appends it after "?" to the current
		 	// dictionary id, which gives the URI ArticleActivity opens.
		 	case R.id.open_toc:
		 		QueryBuilder builder = new QueryBuilder();
		 		builder.setIndex(0);
		 		builder.setArticleType(Query.ARTICLE_TYPE_SPECIAL_TOPIC);
		 		builder.setOperation(Query.OPERATION_LOCATE);
		 		
		 		Intent intent = new Intent( Intent.ACTION_VIEW, 
	 									Uri.parse(_dictionaryId + "?" + builder.toString() ),
	 									getApplicationContext(), // context
	 									ArticleActivity.class);  // cls		 			
	 			startActivity(intent);
	 			break;

		 	case R.id.history:
	 			Intent historyIntent = new Intent( this, HistoryActivity.class );
	 			startActivity(historyIntent);
	 			break;
	 			
		 	case R.id.about_this_dictionary:
		 		showDialog(ABOUT_DICT_DIALOG);
		 		break;
		 		
		 	case R.id.about_viewer:
		 		showDialog(ABOUT_VIEWER_DIALOG);
		 		break;	 		
		 		
		 	case R.id.settings:
		 		Intent settingsIntent = new Intent( this, SettingsActivity.class );
	 			startActivity(settingsIntent);
		 		break;
		 		
		 	// Ids not handled here go to the superclass; every handled id returns true.
		 	default:
		 		return super.onOptionsItemSelected(item);
		}	 		
		 		
		return true;
	}

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    // open_toc, about_this_dictionary and userguide are used without a null check, so the menu
	    // resource must contain them. register_menu and more_dictionaries are checked and may be
	    // missing.
	    menu.findItem( R.id.open_toc ).setVisible( _hasSpecialTopics );
	    
	    menu.findItem( R.id.about_this_dictionary ).setVisible(_dictionaryId != null );

	    MenuItem item = menu.findItem(R.id.register_menu);
	    if( item != null ) {
	    	item.setVisible( _dictionaryId != null && !_isRegistered );
	    }

	    item = menu.findItem( R.id.more_dictionaries );
	    if( item != null )
	    	item.setVisible( BuildConfiguration.MORE_PRODUCTS_URLS != null );
	    
	    // disable user guide if userguide.html cannot be found in assets dir
	    AssetManager assets = getAssets();
  	  	boolean userguideAvailable = false;
  	  	String[] list = null;
		try {
			list = assets.list("userguide");
		} catch (IOException e) {
			handleError( e );
		} 
  	  	if( list != null ) {
  	  		for( int i = 0; i < list.length; i++ ) {
  	  			if( list[i].compareTo("userguide.html") == 0 )
  	  				userguideAvailable = true;
  	  		}
  	  	}
	    if( !userguideAvailable ) {
	    	menu.findItem( R.id.userguide ).setVisible( false );
	    }
	    
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Refreshes the shared info only when no dictionary is known or the engine now has a different
	 * one. It then frees the callback slot and tells the previous owner, if any, that it may
	 * resubmit its operation.
	 */
	public void operationCompleted() {
		_waitingResult = false;
		if ( _dictionaryId == null || 
			!_dictionaryId.equals( MSDictApp.getEngine().getDictionaryId() ) ) {
			updateDictionaryInfo();
		}
		
		MSDictApp.setCurrentCallback(null);
		Callback oldCallback = _oldCallback;
		_oldCallback = null;
		if( oldCallback != null )
			oldCallback.canResubmitOperation();		
	}

	public void canResubmitOperation() {
	}
	
	/**
	 * After refreshing info and title, an open dictionary's path is saved as LastOpenDict. The
	 * about dialog is dropped so it is rebuilt for the new dictionary, and then the license
	 * agreement or the registration prompt is shown.
	 */
	public void dictionaryChanged() {
		updateDictionaryInfo();
		updateTitle();
		
		if( MSDictApp.getEngine().hasOpenDictionary() ) {
			SharedPreferences.Editor editor = 
				PreferenceManager.getDefaultSharedPreferences(this).edit();
			editor.putString( "LastOpenDict", MSDictApp.getEngine().getUri().getPath() );
			editor.commit();
			
			removeDialog(ABOUT_DICT_DIALOG);
			
			// true means the agreement is open or was already shown in this process, so the
			// registration prompt is skipped. Either prompt sets _delayDownload so that
			// askForDownload holds back until it closes.
			if( !processLicenseAgreement() ) {
				if( !_isRegistered ) {
					removeDialog(REGISTRATION_DIALOG);
					showDialog(REGISTRATION_DIALOG);
					_delayDownload = true;
				}
			} else
				_delayDownload = true;
		}
	}
	
	/**
	 * Builds the view for the about and registration dialogs. The logo factory, sized from the
	 * default display, both loads and draws images. Link taps open through ACTION_VIEW, and word
	 * taps do nothing.
	 */
	View createAboutDictView(MSVDocumentNode contents) {

        WindowManager wm = getWindowManager();  
        Display display = wm.getDefaultDisplay();
		PublisherLogoFactory factory = new PublisherLogoFactory( display );
        
		ArticleView view = (ArticleView)LayoutInflater.from(this).inflate(R.layout.about_dict, null);
		view.enableWordScrolling(false);
		
		view.setImageLoader(factory);
		view.setImageDrawer(factory);

		view.setOnLinkListener(
			new ArticleView.OnLinkListener() {
		        	public void onWord(String source, String word) {
		        	}

					public void onLink(String link) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse( link )));
					}
		});
		view.setDocument(contents);
	
		return view;
	}
	
	protected void updateTitle() {
		if( _name != null )
			setTitle( _name );
		else
			setTitle(R.string.app_short_name);
	}

	/**
	 * Copies everything the menus and dialogs need from the engine. With no open dictionary, the
	 * state counts as registered, which hides the register menu item, and the title falls back to
	 * the app name.
	 */
	void updateDictionaryInfo() {
		MSDictEngine engine = MSDictApp.getEngine();

		// load the current dictionary information
		if( engine.hasOpenDictionary() ) {
			_dictionaryId	 = engine.getDictionaryId();
			_hasSpecialTopics= engine.hasSpecialTopics();
			_bundleId		 = engine.getDictBundleId();
			_productId		 = engine.getDictProductId();
			_siteId          = engine.getDictSiteId();
	
			LicenseManager licenseManager = new LicenseManager(this);
			// The license data is loaded, updated and stored back within this one call.
			licenseManager.load();
			
			// importRegisteredProduct is called before isRegistered, so the check sees whatever
			// the import adds.
			licenseManager.importRegisteredProduct(_productId, _bundleId, _siteId);

			_isRegistered = licenseManager.isRegistered( _productId, _siteId );
	
			if( !_isRegistered ) 
				_trialDays	= licenseManager.getValidityPeriod(_productId, _siteId );
			
			licenseManager.store();
			
			_about = loadDictAbout();
			_name = engine.getName();
			_specialized = engine.isDictionarySpecialized();
			_canDownloadDictionary = engine.canDownloadDictionary();
		} else {
			_dictionaryId	= null;
			_hasSpecialTopics = false;
			_isRegistered	  = true;						
			_about			  = null;
			_name			  = getString(R.string.app_short_name);
			_specialized      = true;
			_canDownloadDictionary = false;
		}		
	}
	
	/**
	 * If the engine has no cache folder yet, the folder comes from the preference. When nothing is
	 * saved, the user is asked if external storage is mounted; otherwise the phone is used. Asking
	 * returns early, and cacheFolderSelected later runs the intent's URL rather than this url
	 * argument.
	 */
	protected void processURL(String url) {
		if( MSDictApp.getEngine().getCacheFolder() == null ) {
			SharedPreferences settings = 
				PreferenceManager.getDefaultSharedPreferences(this);
			
			String cacheProperty = settings.getString("cache_location", null);
			// 1 - phone, 0 - sd card, -1 - not selected yet
			int cacheFolder = -1;
			if( cacheProperty != null ) {
				if( cacheProperty.equals("phone") )
					cacheFolder = MSDictEngine.CACHE_LOCATION_PHONE;
				else if( cacheProperty.equals("sdcard") )
					cacheFolder = MSDictEngine.CACHE_LOCATION_CARD;
			}
			
			if( cacheFolder < 0 ) {
				
				String extStorageState = Environment.getExternalStorageState();
				// Returning here means the engine never sees this url, and _waitingResult stays
				// unchanged.
				if( extStorageState.equals(Environment.MEDIA_MOUNTED) ) {
					showDialog(SELECT_DICTIONARY_STORAGE_DIALOG);
					return;
				} else
					cacheFolder = MSDictEngine.CACHE_LOCATION_PHONE;
			}
			
			MSDictApp.getEngine().setCacheFolder(cacheFolder);
		}
		
		
		// setCurrentCallback returns the previous owner. It is saved only when it is another
		// callback, so repeat calls from this activity don't overwrite the owner that must be told
		// to resubmit.
		Callback oldCallback = MSDictApp.setCurrentCallback(this);
		if( !this.equals(oldCallback) ) {
			_oldCallback = oldCallback;
		}

		_waitingResult = true;
		MSDictApp.getEngine().exec(url);		
	}
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		updateTitle();

        // Window features must be requested before content is added, so subclasses should set
        // their content view only after this call.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	}

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	switch(id)
    	{
    	// The key dialog is reused between showings, so its fields are cleared each time it opens.
    	case KEY_INPUT_DIALOG:
    		{
    			KeyDialog keyDialog = (KeyDialog)dialog;
    			keyDialog.clearFields();
    		}
	    	break;
    	case DOWNLOAD_PROGRESS_DIALOG:
    		// Pause or Hide may have cleared _progress, so the reused dialog is attached here
    		// again. The case falls through to the shared break on purpose.
    		_progress = (ProgressDialog)dialog; 	
	    case DOWNLOAD_WHOLE_DICT_DIALOG:
	    case SELECT_DICTIONARY_STORAGE_DIALOG:
	    case REGISTRATION_DIALOG:
	    case ABOUT_VIEWER_DIALOG:
	    case ABOUT_DICT_DIALOG:
	    default:
	    	break;
		}
    	
    	super.onPrepareDialog(id, dialog);
	}
    
	/**
	 * Checks a key entered by the user. On success the license is stored and the dialog closes. On
	 * failure a toast appears and the dialog stays open for another try.
	 */
	class KeyListener implements KeyDialog.OnKeyDialogFinished {
		boolean _showRegistrationPrompt;
		
		KeyListener(boolean showRegistrationPrompt) 
		{
			_showRegistrationPrompt = showRegistrationPrompt;
		}
		
		public void dialogCanceled(KeyDialog dialog) 
		{
			dialog.dismiss();
			
			if( _showRegistrationPrompt )
				showDialog( REGISTRATION_DIALOG );
		}
		
		
		@Override
		public void keyEntered(KeyDialog dialog, String key)
		{
			
			LicenseManager licenseManager = new LicenseManager(DictionaryActivity.this);
			licenseManager.load();
			// Registers with the current shared ids and then rechecks. store runs only on success,
			// so a rejected key is never saved.
			licenseManager.register(_bundleId, _productId, _siteId, key);
			_isRegistered = licenseManager.isRegistered( _productId, _siteId );
			
			if ( _isRegistered ) {				
				licenseManager.store();
				dialog.dismiss();
			} else {
				Toast.makeText( 
						DictionaryActivity.this, 
						R.string.invalid_key, 
						Toast.LENGTH_SHORT ).show();
			}
		}
	}
	
	protected void onResume() {
		super.onResume();
		
		// Makes this activity the app's current activity and the engine's download UI, so progress
		// and download questions reach it.
		MSDictApp.setCurrentActivity( this );
		MSDictApp.getEngine().setDownloadUI( this );
	}

	protected void onPause() {
		super.onPause();
		
		setProgressBarIndeterminateVisibility(false);
		
		// Clears the callback slot. If another callback held it, that callback is put back. If
		// this activity held it, the slot stays empty and the earlier owner is told it may
		// resubmit.
		Callback oldCallback = MSDictApp.setCurrentCallback( null );
		
		if( !this.equals( oldCallback ) ) {
			MSDictApp.setCurrentCallback(oldCallback);
		} else if( _oldCallback != null )
			_oldCallback.canResubmitOperation();
		
		MSDictApp.getEngine().removeDownloadUI( this );
	}
	
    @Override
	public void setProgress(int amount, int max) {
		if( _progress != null )
			_progress.setProgress( _progress.getMax() * amount / max );
    }
    
	/**
	 * Closes the progress dialog if it is still attached. The download flag is recomputed from the
	 * engine only when the engine still has the same dictionary; otherwise it stays false.
	 */
	public void downloadStopped() {
		if( _progress != null ) {
			_progress = null;
			dismissDialog(DictionaryActivity.DOWNLOAD_PROGRESS_DIALOG);
		}
		
		_canDownloadDictionary = false;
		if( _dictionaryId != null && _dictionaryId.equals(MSDictApp.getEngine().getDictionaryId()))
			_canDownloadDictionary = MSDictApp.getEngine().canDownloadDictionary();
		
	}
	
	/**
	 * Tries each configured URL in order and stops at the first activity that starts. A launch
	 * failure moves on to the next URL, and if all fail nothing happens. The menu shows this item
	 * only when the URL list is not null.
	 */
	protected void startMarketSearch() {
		int i = 0;
		while( i < BuildConfiguration.MORE_PRODUCTS_URLS.length ) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(	BuildConfiguration.MORE_PRODUCTS_URLS[i] ));
			
			try {
				startActivity(intent);
				break;
			} catch( Exception e ) {
				i++;
			}
		}
	}
	
	String getDictionaryId() {
		return _dictionaryId;
	}
	
	int getDictionaryProductId() {
		return _productId;
	}
	
	int getDictionarySiteId() {
		return _siteId;
	}
	
	boolean isDictionarySpecialized() {
		return _specialized;
	}
	
	String getDictionaryName() {
		return _name;
	}

	@Override
	public void networkOperationFinnished() {
		// emtpy
	}

	@Override
	public void networkOperationStarted() {
		// empty
	}

	public boolean isWaitingResult() {
		return _waitingResult;
	}
	
	/**
	 * Returns true if the agreement was already shown in this process or is shown now. Returns
	 * false if the preference turns it off or the "license" asset folder has no
	 * licenseAgreement.txt.
	 */
	boolean processLicenseAgreement()
	{
		if( _licenseAgreementDialogShown )
			return true;
		
		boolean show = false;
		
		SharedPreferences prefs = 
			PreferenceManager.getDefaultSharedPreferences(this);
		
		show = prefs.getBoolean("show_license_agreement", true );
		
		AssetManager assets = getAssets();
  	  	boolean licenseAvailable = false;
  	  	String[] list = null;
  	  	if( show ) {
			try {
				list = assets.list("license");
			} catch (IOException e) {
				handleError( e );
				licenseAvailable = false;
			}
  	  	}
		
  	  	if( list != null ) {
  	  		for( int i = 0; i < list.length; i++ ) {
  	  			if( list[i].compareTo("licenseAgreement.txt") == 0 )
  	  				licenseAvailable = true;
  	  		}
  	  	}
  		
  	  	if( show && licenseAvailable ) {
  	  		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle(R.string.license_agreement_title);
	        assets = getAssets();
	        InputStream inputStream = null;
			try {
				inputStream = assets.open("license/licenseAgreement.txt");
		        if( inputStream != null ) {
		        	StringBuffer sbuffer = new StringBuffer();
		        	
		        	byte[] buffer = new byte[100];
		        	int size = 0;
		        	// Reads the asset in 100-byte chunks and decodes each chunk with the default
		        	// charset. Windows line ends are then turned into plain newlines for the
		        	// message.
		        	while( (size=inputStream.read(buffer)) >= 0 ) {
		        		String word	= new String( buffer, 0, size);
		        		sbuffer.append(word);
		        	}
		        	
		        	builder.setMessage( sbuffer.toString().replace("\r\n", "\n"));
		        }
		     } catch (IOException e) {
				 handleError(e);
			} finally {
				try {
					inputStream.close();
				} catch (IOException e) {
					handleError(e);
				}
			}
		        
		    builder.setPositiveButton(
		    		R.string.btn_accept, 
		        	new DialogInterface.OnClickListener() {
		        		public void onClick(DialogInterface dialog,	int which) {
		        			SharedPreferences prefs = 
		        				PreferenceManager.getDefaultSharedPreferences(DictionaryActivity.this);
		        			SharedPreferences.Editor preferencesEditor = prefs.edit();
		        			preferencesEditor.putBoolean( "show_license_agreement", false);
		        			preferencesEditor.commit();
		        			
		        			dialog.dismiss();
		        			// Accepting saves the choice, so later runs skip the agreement. It
		        			// also releases the download question that dictionaryChanged held
		        			// back.
		        			_licenseAgreementDialogShown = false;
		        			_delayDownload = false;
		        		}
		        });
		        
		    builder.setNegativeButton(
		    		R.string.btn_decline, 
		    		new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog,	int which) {
		    				// Declining, or cancelling below, ends the whole process rather than
		    				// just this activity.
		    				System.exit(0);
		    			}
    		});
		    
		    builder.setOnCancelListener(
		    		new OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							System.exit(0);
						}});
		    builder.show();
		    // Set right after showing, so later calls in this process return true without
		    // reopening the dialog.
		    _licenseAgreementDialogShown = true;
	    } else
	    	return false;
  	  	
  	  	return true;
	}
}
