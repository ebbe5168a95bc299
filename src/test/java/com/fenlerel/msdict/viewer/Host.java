package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.net.BindException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubserver.AudioServer;
import stubserver.DictionaryServer;

/**
 * The tests' host and user: the stand-in servers of stubs/ run on this machine, the main looper
 * turns while background downloads finish, and dialogs are answered by their buttons.
 */
public class Host {
	static boolean _serversStarted = false;

	static void startServers() throws IOException {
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

	/** Turns the main looper until done holds; downloads run on their own threads and post their results to it. */
	static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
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

	/** Presses a button of the alert on screen, if one is showing. */
	static void press(int button) {
		AlertDialog alert = latestAlert();
		if (alert != null)
			alert.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Starts the app from its launcher as a new user would: keeps the cache on the phone, accepts
	 * the licence agreement and waits for the word list.
	 */
	static ListActivity start() throws IOException {
		startServers();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ListActivity list = Robolectric.buildActivity(ListActivity.class, launcher).setup().get();
		press(AlertDialog.BUTTON_NEUTRAL);
		waitFor(() -> MSDictApp.getEngine().hasOpenDictionary());
		press(AlertDialog.BUTTON_POSITIVE);
		return list;
	}
}
