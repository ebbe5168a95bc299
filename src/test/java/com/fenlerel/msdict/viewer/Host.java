package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.IOException;
import java.net.BindException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.AudioServer;
import stubserver.DictionaryServer;

/**
 * The tests' host and user: the stand-in servers of stubs/ run on this machine, the main looper
 * turns while background downloads finish, and dialogs are answered by their buttons.
 */
public class Host {
	static boolean _serversStarted = false;

	static void startServers() throws IOException {
		// each test is a new process of the app: no screen is registered with it yet
		MSDictApp.setCurrentCallback(null);
		DictionaryActivity._oldCallback = null;
		MSDictApp._dictionaryActivity = null;
		if (_serversStarted)
			return;
		try {
			DictionaryServer.start(80);
			AudioServer.start(8081);
		} catch (BindException e) {
			// already started by an earlier test class
		}
		_serversStarted = true;
	}

	/**
	 * Turns the main looper, its clock moving 10 ms a turn, until done holds; downloads run on
	 * their own threads and post their results to it.
	 */
	static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	static AlertDialog latestAlert() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
	}

	/** The alert on screen whose title or message is the given string, or null. */
	static AlertDialog alert(int textId) {
		String text = RuntimeEnvironment.getApplication().getString(textId);
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && dialog.isShowing()) {
				ShadowAlertDialog shadow = shadowOf((AlertDialog) dialog);
				if (text.equals(String.valueOf(shadow.getTitle())) || text.equals(String.valueOf(shadow.getMessage())))
					return (AlertDialog) dialog;
			}
		}
		return null;
	}

	/** Presses a button of the alert with that title or message; it must be on screen. */
	static void press(int textId, int button) {
		AlertDialog alert = alert(textId);
		assertNotNull(RuntimeEnvironment.getApplication().getString(textId), alert);
		alert.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Starts the app from its launcher as a new user of a device with a memory card would: keeps
	 * the cache on the phone, accepts the licence agreement, downloads the whole dictionary later,
	 * and gets the word list of the first dictionary.
	 */
	static ListActivity start() throws IOException {
		startServers();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ListActivity list = Robolectric.buildActivity(ListActivity.class, launcher).setup().get();
		press(R.string.select_dictionary_storage, AlertDialog.BUTTON_NEUTRAL);
		waitFor(() -> MSDictApp.getEngine().hasOpenDictionary());
		press(R.string.license_agreement_title, AlertDialog.BUTTON_POSITIVE);
		press(R.string.download_whole_dict, AlertDialog.BUTTON_NEGATIVE);
		return list;
	}
}
