/*
 * Shows the app settings and moves the dictionary cache between the app's internal cache directory
 * and a folder on external storage when the cache location preference changes. It also clears the
 * cache after a confirmation dialog. A location change closes the open dictionary, shows a
 * non-cancelable progress dialog, starts a CacheTransferThread that runs copyCache, and switches
 * the engine's cache folder; onCacheTransferred then closes the dialog on the UI thread. Clearing
 * and location changes set _clean, which onPause uses to reopen ListActivity when the screen
 * finishes.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.fenlerel.msdict.dictionary.v2.dbimpl.DictionaryDbCache;
import com.fenlerel.msdict.dictionary.v2.dbimpl.FileSystemCache;
import com.fenlerel.msdict.viewer.engine.MSDictEngine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class SettingsActivity extends PreferenceActivity
      implements DialogInterface.OnClickListener, Preference.OnPreferenceChangeListener {

  /**
   * Dialog ids passed to showDialog and switched on in onCreateDialog.
   */
  static final int CLEAR_CACHE_DIALOG = 1;
  static final int COPY_CACHE_DIALOG = 2;

  /**
   * Moves each dictionary's record cache from folderSrc to folderDest, then moves the audio files.
   * If the destination already has a cache with a different timestamp it is kept and that
   * dictionary is skipped; the continue still runs both finally blocks, so both caches are closed
   * and the source is not cleared. Records already in the destination or absent from the source
   * are skipped, and the source cache is cleared only after the record loop.
   */
  public static void copyCache(String folderSrc, String folderDest) throws IOException {
    DictDescriptor dictionaries[];
    DictionaryDbCache savef, loadf;

    dictionaries = MSDictApp.getEngine().enumerateDictionaries();
    for (int iDic = 0; iDic < dictionaries.length; iDic++) {
      loadf = new FileSystemCache(dictionaries[iDic].getUrl(), folderSrc);
      try {
        savef = new FileSystemCache(dictionaries[iDic].getUrl(), folderDest);
        try {
          // don't delete an exsting cache
          String timestampLoad;
          String timestampSave = savef.getTimestamp();
          if (timestampSave != null) {
            timestampLoad = loadf.getTimestamp();
            if (!timestampSave.equals(timestampLoad)) {
              // cache have an other timestamp
              continue;
            }
          }

          int records;

          records = loadf.getRecordsCount();
          // A negative count leaves the destination count unchanged, and the loop below then
          // copies nothing.
          if (records >= 0)
            savef.setRecordsCount(records);

          savef.setTimestamp(loadf.getTimestamp());

          for (int iRecord = 0; iRecord < records; iRecord++) {
            if (savef.hasRecord(iRecord))
              continue;
            if (!loadf.hasRecord(iRecord))
              continue;
            // Reads the whole record into a buffer sized to its length.
            byte local[] = new byte[loadf.getRecordLength(iRecord)];
            loadf.readRecord(iRecord, 0, local);
            savef.setRecord(iRecord, local);
          }
          FileSystemCache.clear(dictionaries[iDic].getUrl(), folderSrc);
        } finally {
          savef.close();
        }
      } finally {
        loadf.close();
      }
    }

    // transfer the audio cache too
    transferAudioCache(folderSrc, folderDest, true);
  }

  /**
   * Moves a folder tree depth first: files are copied when copyFiles is set, and every entry, file
   * or folder, is deleted after it is handled, so a folder is removed only once its contents are
   * gone. The flag covers only files directly in a folder; a subfolder named "wav" gets false and
   * any other gets true, whatever the parent had.
   */
  private static void transferAudioCache(String fromFolder, String toFolder, boolean copyFiles)
      throws IOException {
    File fromDir = new File(fromFolder);
    File toDir = new File(toFolder);

    toDir.mkdirs();

    if (fromDir.isDirectory()) {
      File[] list = fromDir.listFiles();

      for (int i = 0; i < list.length; i++) {
        if (list[i].isDirectory()) {
          String dest1, src1;
          dest1 = toFolder;
          src1 = fromFolder;
          StringBuilder sb = new StringBuilder(list[i].getName());

          sb.append('/');
          if (sb.charAt(sb.length() - 1) == '/')
            sb.setLength(sb.length() - 1);

          // Adds a separator to each base path only when missing, so "a" and "a/" both give
          // "a/name".
          if (src1.charAt(src1.length() - 1) != '/')
            src1 += "/";
          if (dest1.charAt(dest1.length() - 1) != '/')
            dest1 += "/";
          String newNameString = sb.toString();

          // files inside the "wav" folder are not copied, only removed
          if (newNameString.compareTo("wav") != 0)
            transferAudioCache(src1 + newNameString, dest1 + newNameString, true);
          else
            transferAudioCache(src1 + newNameString, dest1 + newNameString, false);

        } else if (copyFiles) {
          File out = new File(toDir, list[i].getName());
          out.createNewFile();
          FileOutputStream outStream = new FileOutputStream(out);
          FileInputStream inStream = null;
          try {
            inStream = new FileInputStream(list[i]);
            // Copies in 4096-byte chunks until read returns -1 at end of file.
            byte[] buffer = new byte[4096];
            int readBytes;
            readBytes = inStream.read(buffer);
            while (readBytes != -1) {
              outStream.write(buffer, 0, readBytes);
              readBytes = inStream.read(buffer);
            }
          } finally {
            if (inStream != null)
              inStream.close();
            outStream.close();
          }
        }

        list[i].delete();
      }
    }
  }

  /**
   * Set once the cache was cleared or the location changed, so the list screen is rebuilt when
   * settings close.
   */
  boolean _clean = false;

  public SettingsActivity() {
  }

  protected void clearCache() {
    // Close any open handles on old folder
    MSDictApp.getEngine().closeDictionary();
    String folder = MSDictApp.getEngine().getCacheFolder();
    if (folder != null) {
      FileSystemCache.clear(folder);
      _clean = true;
    }
  }

  /**
   * Called on the transfer thread. The dialog is dismissed and the error handled on the UI thread.
   */
  protected void onCacheTransferred(final Throwable error) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        dismissDialog(COPY_CACHE_DIALOG);
        if (error != null)
          MSDictApp.handleError(error);
      }
    });
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Registered only as the clear-cache dialog's OK listener, so a positive click is the
    // confirmation.
    if (which == DialogInterface.BUTTON_POSITIVE)
      clearCache();
  }

  /**
   * Starts itself in the constructor; only an IOException is reported as an error, and on success
   * or IOException onCacheTransferred is called.
   */
  class CacheTransferThread extends Thread {
    String _pathDest, _pathSrc;

    public CacheTransferThread(String pathSrc, String pathDest) {
      super();
      _pathSrc = pathSrc;
      _pathDest = pathDest;
      start();
    }

    @Override
    public void run() {
      try {
        copyCache(_pathSrc, _pathDest);
      } catch (IOException error) {
        onCacheTransferred(error);
        return;
      }
      onCacheTransferred(null);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    addPreferencesFromResource(R.xml.settings);
    Preference p;

    p = findPreference("cache_location");
    p.setOnPreferenceChangeListener(this);
    SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
    // Shows the stored location as the summary when the screen opens.
    updateLocation(p, prefs.getString("cache_location", null));
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog result = null;
    AlertDialog.Builder builder;

    switch (id) {
    case CLEAR_CACHE_DIALOG:
      builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.clear_cache_dialog_title);
      builder.setMessage(R.string.clear_cache_dialog_description);
      builder.setCancelable(true);
      builder.setIcon(android.R.drawable.ic_dialog_alert);
      builder.setPositiveButton(android.R.string.ok, this);
      builder.setNeutralButton(android.R.string.cancel, null);
      result = builder.create();
      break;

    case COPY_CACHE_DIALOG:
      ProgressDialog pd;

      // Not cancelable, so the dialog stays until onCacheTransferred dismisses it.
      result = pd = new ProgressDialog(this);
      pd.setCancelable(false);
      pd.setMessage(getString(R.string.transfer_progress_label));
      break;

    default:
      result = super.onCreateDialog(id);
    }

    return result;
  }

  @Override
  protected void onPause() {
    // Restarts ListActivity with CLEAR_TOP only when leaving for good after a cache change.
    if (isFinishing() && _clean) {
      Intent intent = new Intent(this, ListActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(intent);
    }

    super.onPause();
  }

  @Override
  public boolean onPreferenceChange(Preference preference, Object newValue) {
    // For "sdcard" the cache moves from the internal cache directory to the external storage
    // folder, and for "phone" the other way. The engine's folder is switched right after the
    // thread starts, without waiting for the copy. Any other value moves nothing but still sets
    // _clean; returning true saves the new value.
    String newValueSt = (String) newValue;
    updateLocation(preference, newValueSt);

    String oldPath = Environment.getExternalStorageDirectory() + "/Acme Apps/"
        + getPackageName();
    String newPath = getCacheDir().getAbsolutePath();

    if (newValueSt.equals("sdcard")) {
      MSDictApp.getEngine().closeDictionary();
      showDialog(COPY_CACHE_DIALOG);
      new CacheTransferThread(newPath, oldPath);
      MSDictApp.getEngine().setCacheFolder(MSDictEngine.CACHE_LOCATION_CARD);
    } else if (newValueSt.equals("phone")) {
      MSDictApp.getEngine().closeDictionary();
      showDialog(COPY_CACHE_DIALOG);
      new CacheTransferThread(oldPath, newPath);
      MSDictApp.getEngine().setCacheFolder(MSDictEngine.CACHE_LOCATION_PHONE);
    }

    _clean = true;
    return true;
  }

  @Override
  public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
    boolean result = false;

    // The clear_cache entry opens the confirmation dialog instead of the default handling.
    if (preference.getKey().equals("clear_cache")) {
      showDialog(CLEAR_CACHE_DIALOG);
      result = true;

    } else
      result = super.onPreferenceTreeClick(preferenceScreen, preference);

    return result;
  }

  // Update actual location display
  void updateLocation(Preference preference, String newValue) {
    // Null clears the summary, the two known values show localized labels, and any other value is
    // shown as stored.
    if (newValue == null)
      preference.setSummary(null);

    else if (newValue.equals("sdcard"))
      preference.setSummary(getString(R.string.dict_storage_card));

    else if (newValue.equals("phone"))
      preference.setSummary(getString(R.string.dict_storage_phone));

    else
      preference.setSummary(newValue);
  }
}
