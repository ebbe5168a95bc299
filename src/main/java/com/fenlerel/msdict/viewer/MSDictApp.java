/*
 * Keeps process-wide static state for the viewer: the application instance, the dictionary engine,
 * the registered UI callback, the dictionary activity and the last search text. The engine reports
 * events through the MSDEngineCallback methods here, and each one is passed on to whichever
 * Callback was last set with setCurrentCallback; most events are dropped when none is set.
 * onCreate must run before getApp() or getEngine() return anything but null. It builds the engine
 * with this object as both context and callback, then applies the saved cache-location preference.
 * History lives in a private SharedPreferences file that readHistory and writeHistory share.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.debug.DebugUtils;
import com.fenlerel.msdict.viewer.engine.MSDEngineCallback;
import com.fenlerel.msdict.viewer.engine.MSDictEngine;
import com.fenlerel.msdict.viewer.history.AndroidHistory;

import java.io.InputStream;

/**
 * Android application object. This is a singleton
 */
public class MSDictApp extends Application
        implements MSDEngineCallback {

    /**
     * Preference keys and values; onCreate compares the stored PREFKEY_CACHE_LOCATION string
     * against the two PREFVAL constants.
     */
    public static final String PREFKEY_SHOW_LICENSE_AGREEMENT = "show_license_agreement";
    public static final String PREFKEY_CACHE_LOCATION = "cache_location";
    public static final String PREFKEY_LAST_OPEN_DICT = "LastOpenDict";
    public static final String PREFVAL_CACHE_LOCATION_DEVICE = "phone";
    public static final String PREFVAL_CACHE_LOCATION_CARD = "sdcard";

    public static final byte VIEWER_VERSION = 7;

    /**
     * These statics are filled in onCreate and setCurrentActivity, and setSearchText keeps
     * _searchText current; onTerminate clears the instance and engine.
     */
    private static MSDictApp _instance = null;
    private static MSDictEngine _engine = null;
    private static Callback _currentCallback = null;
    static Activity _dictionaryActivity;
    static String _searchText = null;

    // //////////////////////////////////////////////////////////////////
    // static API
    // //////////////////////////////////////////////////////////////////

    public static MSDictApp getApp() {
        // Returns null before onCreate has run or after onTerminate.
        return _instance;
    }

    public static MSDictEngine getEngine() {
        return _engine;
    }

    public static String getSearchText() {
        return _searchText;
    }

    /**
     * Handle error.
     * Forward error information to the current UI object for visualization
     */
    public static void handleError(Throwable err) {
        // Without a registered callback the error becomes a toast, which uses getApp(), so this
        // depends on onCreate having run.
        if (_currentCallback != null) {
            _currentCallback.handleError(err);
        } else {
            showToastMsg(err);
        }
    }

    public static AndroidHistory readHistory() {
        // The file name must match the one in writeHistory, or history written there will not be
        // read back.
        SharedPreferences history = getApp().getSharedPreferences(
                "com.fenlerel.msdict.viewer.MSDictApp#history",
                MODE_PRIVATE);

        // A null result, for example when nothing was stored yet, becomes an empty history, so
        // callers never receive null.
        AndroidHistory ret = AndroidHistory.readFromPrefs(history, "");
        if (ret == null)
            ret = new AndroidHistory();
        return ret;
    }

    public static void setCurrentActivity(DictionaryActivity currentActivity) {
        _dictionaryActivity = currentActivity;
        if (_dictionaryActivity != null) {
            // Brings the new activity's spinner in line with the engine's caching state;
            // getEngine() must already be non-null.
            _dictionaryActivity.setProgressBarIndeterminateVisibility(getEngine().isCaching());
        }
    }

    /**
     * Returns the previous callback so a screen can put it back when it stops showing.
     */
    public static Callback setCurrentCallback(Callback callback) {
        Callback old = _currentCallback;
        _currentCallback = callback;
        return old;
    }

    private static void showToastMsg(Throwable err) {
        // create message
        String msg;
        // Example: an IOException with message "disk full" gives class string "class
        // java.io.IOException", trimmed after the last dot to "IOException: disk full"; a null or
        // empty message falls back to err.toString().
        String emsg = err.getMessage();
        if (emsg != null && emsg.length() > 0) {
            String cname = err.getClass().toString();
            int i = cname.indexOf('.');
            if (i >= 0) {
                cname = cname.substring(cname.lastIndexOf('.') + 1);
            }
            msg = cname + ": " + emsg;
        } else
            msg = err.toString();
        // show toast
        Toast.makeText(getApp().getApplicationContext(), msg, Toast.LENGTH_LONG)
                .show();
    }

    public static void writeHistory(AndroidHistory history) {
        SharedPreferences.Editor prefs = getApp().getSharedPreferences(
                "com.fenlerel.msdict.viewer.MSDictApp#history",
                MODE_PRIVATE).edit();

        history.writeToPrefs(prefs, "");

        // commit() writes synchronously on the calling thread.
        prefs.commit();
    }

    // //////////////////////////////////////////////////////////////////
    // MSDEngineCallback API
    // //////////////////////////////////////////////////////////////////

    public void dictionaryChanged() {
        if (_currentCallback != null) {
            _currentCallback.dictionaryChanged();
        }
    }

    public void documentNotFound(String uri) {
        if (_currentCallback != null) {
            _currentCallback.documentNotFound(uri);
        }
    }

    /**
     * Reports the package versionCode, or 0 if the package lookup throws.
     */
    public int getMSDictVersion() {
        int result = 0;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            result = packageInfo.versionCode;
        } catch (Exception e) {
        }
        return result;
    }

    public void imageLoaded(String uri, InputStream stream) {
        if (_currentCallback != null) {
            _currentCallback.imageLoaded(uri, stream);
        }
    }

    /**
     * Unlike the other forwarders, this one falls back to the registered dictionary activity when
     * no callback is set.
     */
    public void listUpdated() {
        if (_currentCallback != null) {
            _currentCallback.listUpdated();
        } else if (_dictionaryActivity != null) {
            // The talking dictionary's word list may arrive while no operation runs: the screen in
            // front redraws its list.
            ((Callback) _dictionaryActivity).listUpdated();
        }
    }

    public void loadDocument(String uri, MSVDocumentNode doc,
                             String frag) {
        if (_currentCallback != null) {
            _currentCallback.loadDocument(uri, doc, frag);
        }
    }

    /**
     * The activity spinner is switched off before the callback is told, and is updated even when
     * no callback is registered.
     */
    public void networkOperationFinnished() {
        // update current activity
        if (_dictionaryActivity != null) {
            _dictionaryActivity.setProgressBarIndeterminateVisibility(false);
        }
        if (_currentCallback != null) {
            _currentCallback.networkOperationFinnished();
        }
    }

    public void networkOperationStarted() {
        // update current activity
        if (_dictionaryActivity != null) {
            _dictionaryActivity.setProgressBarIndeterminateVisibility(true);
        }
        if (_currentCallback != null) {
            _currentCallback.networkOperationStarted();
        }
    }

    // //////////////////////////////////////////////////////////////////
    // Application API
    // //////////////////////////////////////////////////////////////////

    public void onCreate() {
        // _instance is set before the engine is built, so getApp() already works during the rest
        // of setup.
        super.onCreate();
        // Application initialization
        _instance = this;

        // define debug utilities - release for optimal performance
        DebugUtils.Init(false);

        // create engine
        _engine = new MSDictEngine(this, this);

        // read preferences for cache (1 = device folder, 0 = SD card folder)
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);        
        // With no saved value, or a value matching neither constant, the engine keeps its own
        // default cache folder.
        String sCacheLocation = prefs.getString(
                PREFKEY_CACHE_LOCATION, null);
        if (sCacheLocation != null) {
            if (sCacheLocation.equals(PREFVAL_CACHE_LOCATION_DEVICE))                
                    getEngine().setCacheFolder(MSDictEngine.CACHE_LOCATION_PHONE);
            else if (sCacheLocation.equals(PREFVAL_CACHE_LOCATION_CARD))                
                getEngine().setCacheFolder(MSDictEngine.CACHE_LOCATION_CARD);
        }
    }

    public void onLowMemory() {
        super.onLowMemory();
    }

    public void onTerminate() {
        _instance = null;
        // The dictionary is closed while the engine reference is still held; only then is the
        // reference dropped.
        _engine.closeDictionary();
        _engine = null;
        super.onTerminate();
    }

    public void operationCompleted() {
        if (_currentCallback != null) {
            _currentCallback.operationCompleted();
        }
    }

    public void scrollList(int position) {
        if (_currentCallback != null) {
            _currentCallback.scrollList(position);
        }
    }

    public void setSearchText(String text) {
        // Stored even when no callback is set, so a screen registered later can read it through
        // getSearchText().
        _searchText = text;
        if (_currentCallback != null) {
            _currentCallback.setSearchText(text);
        }
    }

    // //////////////////////////////////////////////////////////////////
    // Nested types
    // //////////////////////////////////////////////////////////////////

    /**
     * Current callback interface. Registers with currently displayed Views
     */
    interface Callback extends MSDEngineCallback {
        /**
         * Callback adds resubmission and error display to the engine events forwarded by the
         * application.
         */
        void canResubmitOperation();

        void handleError(Throwable err);
    }

}
