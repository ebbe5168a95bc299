package com.fenlerel.msdict.viewer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.fenlerel.msdict.dictionary.v2.dbimpl.FileSystemCache;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Settings jobs from the app's start. Under Robolectric the phone cache and the card lie in the test's temp dir.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Test
	public void cacheLocationMovesRecordsAndHolds() throws Exception {
		ListActivity list = start();
		String phone = MSDictApp.getEngine().getCacheFolder();
		String[] cached = records(phone);
		assertTrue(cached.length > 0);
		ActivityController<SettingsActivity> settings = settings(list);
		chooseCard(settings.get());
		String card = MSDictApp.getEngine().getCacheFolder();
		assertTrue(card.startsWith(Environment.getExternalStorageDirectory().getPath()));
		assertEquals(Arrays.asList(cached), Arrays.asList(records(card)));
		assertEquals(0, records(phone).length);
		leave(settings);
		assertEquals(0, records(phone).length);
		restart();
		assertEquals(card, MSDictApp.getEngine().getCacheFolder());
		assertEquals(0, records(phone).length);
	}

	@Test
	public void unavailableCardShowsNotAvailable() throws Exception {
		ListActivity list = Host.start();
		// an unmounted card's folder can't be written; as root here, a file in its place does that
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		File card = Environment.getExternalStorageDirectory();
		FileSystemCache.clear(card.getPath());
		assertTrue(card.createNewFile());
		ActivityController<SettingsActivity> settings = settings(list);
		chooseCard(settings.get());
		assertNotNull(ShadowToast.getTextOfLatestToast());
		leave(settings);
		AlertDialog alert = Host.latestAlert();
		assertEquals(settings.get().getString(R.string.title_sdcard_not_available), shadowOf(alert).getTitle().toString());
	}

	@Test
	public void clearCacheAsksThenRedownloads() throws Exception {
		ListActivity list = start();
		String folder = MSDictApp.getEngine().getCacheFolder();
		String[] cached = records(folder);
		ActivityController<SettingsActivity> settings = settings(list);
		ListView rows = settings.get().findViewById(android.R.id.list);
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		Host.press(R.string.clear_cache_dialog_title, AlertDialog.BUTTON_POSITIVE);
		assertFalse(MSDictApp.getEngine().hasOpenDictionary());
		assertEquals(0, records(folder).length);
		leave(settings);
		Host.waitFor(() -> Arrays.equals(cached, records(folder)));
	}

	/**
	 * Starts the app and waits until the list shows its words and no record is being cached, so that
	 * the records listed are all the app will hold until it is told otherwise.
	 */
	private static ListActivity start() throws IOException {
		ListActivity list = Host.start();
		DictionaryJobsTest.list(list);
		Host.waitFor(() -> !MSDictApp.getEngine().isCaching());
		return list;
	}

	/** Ends the app and starts it again from the launcher. */
	private static void restart() {
		MSDictApp app = MSDictApp.getApp();
		app.onTerminate();
		app.onCreate();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Robolectric.buildActivity(ListActivity.class, launcher).setup();
		Host.waitFor(() -> MSDictApp.getEngine().hasOpenDictionary());
	}

	private static String[] records(String folder) {
		String[] names = new File(folder + FileSystemCache.cacheFolder("http://localhost/dict?en-de")).list((d, n) -> n.startsWith("REC_"));
		if (names == null)
			return new String[0];
		Arrays.sort(names);
		return names;
	}

	private static ActivityController<SettingsActivity> settings(ListActivity list) {
		shadowOf(list).clickMenuItem(R.id.settings);
		return Robolectric.buildActivity(SettingsActivity.class, shadowOf(list).getNextStartedActivity()).setup();
	}

	/** Picks the card as Cache location and waits for the copy; the list dialog's posted dismissal never runs here. */
	private static void chooseCard(SettingsActivity settings) {
		ListView rows = settings.findViewById(android.R.id.list);
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		AlertDialog choices = Host.latestAlert();
		shadowOf(choices).clickOnItem(1);
		choices.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog copy = ShadowDialog.getLatestDialog();
		Host.waitFor(() -> !copy.isShowing());
	}

	/** Leaves the settings as Back does; the list they start opens the dictionary. */
	private static void leave(ActivityController<SettingsActivity> settings) {
		settings.get().finish();
		settings.pause().stop().destroy();
		Robolectric.buildActivity(ListActivity.class, shadowOf(settings.get()).getNextStartedActivity()).setup();
		Host.waitFor(() -> MSDictApp.getEngine().hasOpenDictionary() || Host.latestAlert() != null);
	}
}
