/*
 * Checks LicenseManagerBase built from a device type and id: register refusing keys without
 * marking anything to store, the trial counting down from the first query, and store/load round
 * trips. fields and idWithHash derive from KEY the product, site, mask and an id that match it, so
 * each refused case differs from a matching setup in one input.
 */
package com.fenlerel.msdict.viewer.engine;

import static org.junit.Assert.*;

import android.content.Context;

import com.fenlerel.IntRef;
import com.fenlerel.registration.MSSNKeyFunctions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * KEY decodes to a device-type mask without DEVICE_SYMBIAN, the type LicenseManager uses, so it
 * passes on no device running the app; each case below also mismatches one field.
 */
public class LicenseManagerBaseTest {

	static final String KEY = "12345-67890";
	static final short TYPE = MSSNKeyFunctions.DEVICE_POCKETPC;

	/**
	 * Returns CheckKey's outputs p, s, m and h, dropping v; the tests use them as product id, site
	 * id, device mask and hash.
	 */
	static long[] fields(String key) {
		IntRef p = new IntRef(), s = new IntRef(), v = new IntRef(), m = new IntRef(), h = new IntRef();
		MSSNKeyFunctions.CheckKey(MSSNKeyFunctions.GetKey(key), p, s, v, m, h);
		return new long[] { p.value, s.value, m.value, h.value };
	}

	/**
	 * Counts up from "0" and returns the first decimal string whose GenerateHash equals hash.
	 */
	static String idWithHash(long hash) {
		int i = 0;
		while (MSSNKeyFunctions.GenerateHash("" + i) != hash)
			++i;
		return "" + i;
	}

	/** Moves the first use of (productId, siteId) kept in the user's .reginfo back by days. */
	public static void moveFirstUseBack(Context context, int productId, int siteId, int days) {
		LicenseManager lm = new LicenseManager(context);
		lm.load();
		lm.getItem(productId, siteId).firstDay -= days;
		// The field is changed in place, so the manager is marked dirty by hand before store.
		lm._dirty = true;
		lm.store();
	}

	static void assertRefused(short type, String id, int bundleId, int productId, int siteId, String key) {
		LicenseManagerBase lm = new LicenseManagerBase(type, id);
		lm.register(bundleId, productId, siteId, key);
		assertFalse(lm.isRegistered(productId, siteId));
		// A refused key must also leave the manager clean.
		assertFalse(lm.isDirty());
	}

	@Test
	public void refusesKeyWithOneMismatchedField() {
		long[] f = fields(KEY);
		int p = (int)f[0], s = (int)f[1];
		assertEquals(0, f[2] & MSSNKeyFunctions.DEVICE_SYMBIAN);
		assertTrue((f[2] & TYPE) != 0);
		String id = idWithHash(f[3]);
		assertRefused(TYPE, id, p + 1, p + 2, s, KEY);
		assertRefused(TYPE, id, p, p, (s + 1) & 7, KEY);
		assertRefused(MSSNKeyFunctions.DEVICE_PALM, id, p, p, s, KEY);
		// An id hashing one past the key's hash, kept in 12 bits: a hash of 0xFFF asks for an id
		// hashing to 0.
		assertRefused(TYPE, idWithHash((f[3] + 1) & 0xFFF), p, p, s, KEY);
	}

	@Test
	public void refusesKeyOfRightLengthWithANonDigit() {
		// a key of the wrong length is refused in LicenceTest
		for (String key : new String[] { "1234-567890", "12345-6789a" })
			assertRefused(TYPE, "0", 1, 1, 1, key);
	}

	@Test
	public void trialCountsDownByDateAndEnds() {
		LicenseManagerBase lm = new LicenseManagerBase(TYPE, "0");
		assertEquals(LicenseManagerBase.TRIAL_DAYS, lm.getValidityPeriod(5, 1));
		assertTrue(lm.isDirty());
		LicenseManagerBase.Item item = lm.getItem(5, 1);
		item.firstDay -= 3;
		assertEquals(LicenseManagerBase.TRIAL_DAYS - 3, lm.getValidityPeriod(5, 1));
		item.firstDay -= LicenseManagerBase.TRIAL_DAYS - 3;
		assertEquals(0, lm.getValidityPeriod(5, 1));
		// A first use in the future gives no days back: the period stays 0, while the pair (6, 1)
		// still gets its own full trial.
		item.firstDay += 2 * LicenseManagerBase.TRIAL_DAYS;
		assertEquals(0, lm.getValidityPeriod(5, 1));
		assertEquals(LicenseManagerBase.TRIAL_DAYS, lm.getValidityPeriod(6, 1));
	}

	@Test
	public void storeAndLoadKeepState() throws Exception {
		LicenseManagerBase lm = new LicenseManagerBase(TYPE, "0");
		lm.getValidityPeriod(5, 1);
		lm.getItem(5, 1).firstDay -= 2;
		lm.getItem(7, 2).registered = true;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		lm.store(out);
		// Writing clears the dirty mark, and the copy loaded from it is clean too.
		assertFalse(lm.isDirty());
		LicenseManagerBase loaded = new LicenseManagerBase(TYPE, "0");
		loaded.load(new ByteArrayInputStream(out.toByteArray()));
		assertTrue(loaded.isRegistered(7, 2));
		assertFalse(loaded.isRegistered(5, 1));
		assertEquals(LicenseManagerBase.TRIAL_DAYS - 2, loaded.getValidityPeriod(5, 1));
		assertFalse(loaded.isDirty());
	}
}
