/*
 * Checks the licence flow from a first launch as a new user. Host.start accepts the agreement and
 * declines the download. registration(days) then moves the recorded first use back that many days
 * and launches again, expecting a registration prompt: an alert whose view is an ArticleView.
 * Helpers read that view's text and press its buttons, idling the main looper so each click takes
 * effect. The trial counts follow from the tests: 0 days back leaves 7 days, 3 leaves 4 and 7
 * leaves none.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.engine.LicenseManager;
import com.fenlerel.msdict.viewer.engine.LicenseManagerBaseTest;
import com.fenlerel.msdict.viewer.engine.MSDictEngine;
import com.fenlerel.msdict.viewer.views.ArticleView;
import com.fenlerel.registration.KeyDialog;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Licence agreement, registration, key entry, buying and the trial, from the app's start as a new user. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

	ListActivity list;

	/** Starts the app from its launcher again. */
	void launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// Only the list activity is rebuilt here, so no storage, agreement or download dialog is
		// answered as in Host.start.
		list = Robolectric.buildActivity(ListActivity.class, launcher).setup().get();
	}

	/** First start as a new user, then a start when the first use lies days back; returns its registration dialog. */
	AlertDialog registration(int days) throws Exception {
		list = Host.start();
		MSDictEngine engine = MSDictApp.getEngine();
		// The first use is moved back for the product and site ids of the dictionary the engine
		// has open.
		LicenseManagerBaseTest.moveFirstUseBack(list, engine.getDictProductId(), engine.getDictSiteId(), days);
		launch();
		AlertDialog dialog = Host.latestAlert();
		assertTrue(shadowOf(dialog).getView() instanceof ArticleView);
		return dialog;
	}

	String text(AlertDialog dialog) {
		return ((ArticleView) shadowOf(dialog).getView()).getText();
	}

	void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Button handlers may post work to the main looper, so it is idled before checking the
		// result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void agreementShowsOnFirstRunUntilAccepted() throws Exception {
		list = Host.start();
		InputStream in = list.getAssets().open("license/licenseAgreement.txt");
		String agreement = new String(in.readAllBytes());
		// Counting shown alerts whose message equals the agreement asset checks that the agreement
		// appeared exactly once during Host.start.
		int shown = 0;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && agreement.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
				shown++;
		assertEquals(1, shown);
		// The default passed is true, so a false reading shows that accepting stored the setting.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(list).getBoolean("show_license_agreement", true));
		launch();
		// On the second launch the agreement no longer shows, and the registration prompt takes
		// its place.
		assertNull(Host.alert(R.string.license_agreement_title));
		assertTrue(shadowOf(Host.latestAlert()).getView() instanceof ArticleView);
	}

	/** Opens the other sample dictionary, none of whose records are cached yet, and waits for the download question. */
	void otherDictionaryAsksForDownload() {
		// switch_direction selects the other dictionary, whose uncached records lead to the
		// download question.
		DictionaryJobsTest.select(list, R.id.switch_direction);
		Host.waitFor(() -> Host.alert(R.string.download_whole_dict) != null);
	}

	@Test
	public void downloadQuestionComesOnceTheAgreementIsAccepted() throws Exception {
		list = Host.start();
		otherDictionaryAsksForDownload();
	}

	@Test
	public void downloadQuestionComesOnceTheRegistrationPromptIsClosed() throws Exception {
		// The negative button closes the prompt, after which the download question must still be
		// able to appear.
		press(registration(0), AlertDialog.BUTTON_NEGATIVE);
		otherDictionaryAsksForDownload();
	}

	@Test
	public void trialDaysShownAndContinueGoesToList() throws Exception {
		AlertDialog dialog = registration(0);
		// With no days back, the prompt formats about_trial_period with 7.
		assertTrue(text(dialog).contains(list.getString(R.string.about_trial_period, 7)));
		press(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(dialog.isShowing());
		// Continuing keeps the list open and filled.
		assertFalse(list.isFinishing());
		assertTrue(((ListView) list.findViewById(R.id.list)).getChildCount() > 0);
	}

	@Test
	public void registerOpensKeyDialogWithDeviceId() throws Exception {
		press(registration(0), AlertDialog.BUTTON_POSITIVE);
		KeyDialog keys = (KeyDialog) ShadowDialog.getLatestDialog();
		assertTrue(keys.isShowing());
		assertEquals(LicenseManager.getDeviceId(list), ((TextView) keys.findViewById(R.id.deviceId)).getText().toString());
	}

	@Test
	public void wrongOrMalformedKeyIsRefused() throws Exception {
		press(registration(0), AlertDialog.BUTTON_POSITIVE);
		KeyDialog keys = (KeyDialog) ShadowDialog.getLatestDialog();
		// One key is all digits but wrong and the other has a letter and an empty second half;
		// each must be refused with the dialog left open.
		for (String[] key : new String[][] { { "12345", "67890" }, { "12a4", "" } }) {
			// Resetting the toasts means the checked toast comes from this attempt alone.
			ShadowToast.reset();
			((TextView) keys.findViewById(R.id.keyInputEdit1)).setText(key[0]);
			((TextView) keys.findViewById(R.id.keyInputEdit2)).setText(key[1]);
			keys.findViewById(R.id.keyInputOkButton).performClick();
			assertEquals(list.getString(R.string.invalid_key), ShadowToast.getTextOfLatestToast());
			assertTrue(keys.isShowing());
		}
		// A fresh LicenseManager loaded from storage confirms that no refused key was saved.
		LicenseManager lm = new LicenseManager(list);
		lm.load();
		MSDictEngine engine = MSDictApp.getEngine();
		assertFalse(lm.isRegistered(engine.getDictProductId(), engine.getDictSiteId()));
	}

	@Test
	public void buyOpensShopWithIds() throws Exception {
		press(registration(0), AlertDialog.BUTTON_NEUTRAL);
		// The neutral button starts an ACTION_VIEW whose url carries the product and site ids and
		// the device id, and the prompt stays on screen.
		Intent shop = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, shop.getAction());
		assertEquals("http://www.vendor.example/getproductname.asp?PID=1&Version=7&SiteID=0&Platform=Android&IMEI="
				+ LicenseManager.getDeviceId(list), shop.getDataString());
		assertTrue(shadowOf(Host.latestAlert()).getView() instanceof ArticleView);
	}

	@Test
	public void trialOverOffersNoContinueAndCancelCloses() throws Exception {
		AlertDialog dialog = registration(7);
		assertTrue(text(dialog).contains(list.getString(R.string.about_no_trial)));
		// Once the trial is over, the continue button is hidden.
		assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		// Cancelling the prompt finishes the list, so the app closes.
		dialog.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(list.isFinishing());
	}

	@Test
	public void trialCountsDownAcrossRestart() throws Exception {
		// Three days back leaves 7 minus 3, that is 4 days.
		assertTrue(text(registration(3)).contains(list.getString(R.string.about_trial_period, 4)));
	}
}
