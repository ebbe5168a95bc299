/*
 * Keeps registration and trial state for products, each identified by a product, site and version
 * triple, in a vector of KeyInfo entries. Init stores the device type and trial length, takes
 * today's day number and has the subclass LoadKeys. LoadInstance then selects the current triple,
 * sets its trial start and resets the bundle table that AddBundle fills. CheckKey stores a newly
 * accepted key, and CheckRegistered tests the stored keys; subclasses handle saving and hash
 * checks.
 */
package com.fenlerel.registration;

import com.fenlerel.IntRef;

import java.util.Vector;

public abstract class SerialNumber {
	/**
	 * One entry per triple; day is the GetDay number recorded when the entry was created or reset.
	 */
	static class KeyInfo {
		short p;
		short s;
		short v;
		int day;
		MSSNKeyFunctions.Key key = new MSSNKeyFunctions.Key();
	}

	/**
	 * Packs product into the low byte, version into bits 8 to 11 and site from bit 12, so product
	 * 5, version 2, site 3 give 0x3205; LoadInstance must run first because it allocates bundles.
	 */
	public void AddBundle(short product, short site, short version) {
		short bundle = (short)(product | version << 8 | site << 12);
		if(FindBundle(bundle) == -1) {
			bundles[numBundles] = bundle;
			++numBundles;
		}
		if(FindKeyIdx(product, site, version) == -1) {
			AddNewProduct(product, site, version);
			SaveKeys();
		}
	}
	
	/**
	 * Appends an entry dated today and returns its index, creating the vector on first use;
	 * callers persist it with SaveKeys.
	 */
	int AddNewProduct(short product, short site, short version) {
		KeyInfo ki = new KeyInfo();
		ki.p = product;
		ki.s = site;
		ki.v = version;
		ki.day = GetDay();
		
		if(keys == null)
			keys = new Vector(3,3);
		keys.addElement(ki);
		int n = keys.size();
		return n - 1;
	}

	public void CheckKey(MSSNKeyFunctions.Key key) {
		IntRef pProductId = new IntRef(); 
		IntRef pSiteId = new IntRef(); 
		IntRef pMarket = new IntRef();
		IntRef pDeviceType = new IntRef(); 
		IntRef pHash = new IntRef();
		
		// A key counts only if it decodes, shares a device-type bit with the type given to Init,
		// and passes the subclass hash check.
		if(MSSNKeyFunctions.CheckKey(key, pProductId, pSiteId, pMarket, pDeviceType, pHash) && (deviceType & pDeviceType.value) != 0 && ValidateHash((int)pHash.value)) {
			// The key's market may exceed the current version, so a key for a later version also
			// registers this one.
			if(pProductId.value == productId && pSiteId.value == siteId &&	pMarket.value >= version) {
				int idx = FindKeyIdx(productId, siteId, version);
				if(idx != -1) {
					KeyInfo ki = (KeyInfo)keys.elementAt(idx); 
					ki.key = key;
					SaveKeys();
					bRegistered = true;
				}
			} else {
				// Otherwise the key must equal a bundle added through AddBundle, packed the same
				// way.
				short bundle = (short)(pProductId.value | pMarket.value << 8 | pSiteId.value << 12);
				if(FindBundle(bundle) != -1) {
					int idx = FindKeyIdx((short)pProductId.value, (short)pSiteId.value, (short)pMarket.value);
					if(idx != -1) {
						KeyInfo ki = (KeyInfo)keys.elementAt(idx); 
						ki.key = key;
						SaveKeys();
						bRegistered = true;
					}
				}
			}
		}
	}

	public void CheckRegistered() {
		int idx;
		IntRef pProductId = new IntRef();
		IntRef pSiteId = new IntRef();
		IntRef pMarket = new IntRef();
		IntRef pDeviceType = new IntRef();
		IntRef pHash = new IntRef();
		if((idx = FindKeyIdx(productId, siteId, version)) != -1 &&
				MSSNKeyFunctions.CheckKey(((KeyInfo)keys.elementAt(idx)).key, pProductId, pSiteId, pMarket, pDeviceType, pHash) &&
				productId == pProductId.value && siteId == pSiteId.value &&
				version <= pMarket.value && (deviceType & pDeviceType.value) != 0 && ValidateHash((int)pHash.value)) {
			bRegistered = true;
			return;
		}
		// Falls back to bundles, unpacking each short with the layout AddBundle uses.
		for(int i = 0; i < numBundles; i++) {
			short prodId = (short)(bundles[i] & (short)0xff);
			short siteId = (short)(bundles[i] >> 12);
			short marketId = (short)((bundles[i] >> 8) & 0xf);
			if((idx = FindKeyIdx(prodId, siteId, marketId)) == -1) continue;
			if(MSSNKeyFunctions.CheckKey(((KeyInfo)keys.elementAt(idx)).key, pProductId, pSiteId, pMarket, pDeviceType, pHash) &&
					prodId == pProductId.value && siteId == pSiteId.value && marketId <= pMarket.value &&
					(deviceType & pDeviceType.value) != (short)0 && ValidateHash((int)pHash.value)) {
				bRegistered = true;
				return;
			}
		}
	}
	
	int FindBundle(short bundle) {
		for(int i = 0; i < numBundles; i++)
			if(bundle == bundles[i]) return i;
		return -1;
	}

	int FindKeyIdx(short id, short siteId, short marketId) {
		if(keys == null)
			return -1;
		int n = keys.size();
		for(int i = 0; i < n; i++)
		if(keys.elementAt(i) != null){	
			KeyInfo ki = (KeyInfo) keys.elementAt(i);
			if(ki.p == id && ki.s == siteId && ki.v == marketId)
				return i;
		}
		return -1;
	}

	int GetDay() {
		long today = System.currentTimeMillis();
		// Whole days since the Unix epoch in UTC, the unit for day, today and firstDay.
		return (int)(today / (24 * 60 * 60 * 1000));
	}

	public int GetTrialDays() {
		// A day before the trial start gives trialDays + 1, which IsExpired reads as expired;
		// firstDay 100 and today 103 give 3.
		return today < firstDay ? trialDays + 1 : today - firstDay;
	}

	public int GetTrialPeriod() {
		return trialDays;
	}

	public void Init(short type, short period) {
		deviceType = type;
		trialDays = period;
		today = GetDay();
		LoadKeys();
	}

	public boolean IsExpired() {
		return !bRegistered && GetTrialDays() >= trialDays;
	}

	public boolean IsRegistered() {
		return bRegistered;
	}

	public void LoadInstance(short idP,short site,short market) {
		productId = idP;
		siteId = site;
		version = market;
		bRegistered = false;
		boolean bNew = false;
		int idx = FindKeyIdx(idP, site,market);
		if(idx == -1) {
			idx = AddNewProduct(idP, site, market);
			bNew = true;
		}
		KeyInfo ki = (KeyInfo)keys.elementAt(idx); 
		// When today is before the stored start or past start plus trial length, the start becomes
		// day 1, so GetTrialDays returns today - 1.
		if(today < ki.day || ki.day + trialDays < today) {
			ki.day = (int)1;
			SaveKeys();
		}
		if(bNew) SaveKeys();	
		firstDay = ki.day;
		// Bundles reset on every load, so AddBundle calls must follow LoadInstance.
		bundles = new short [MAX_BUNDLES];
		numBundles = 0;
	}

	abstract void LoadKeys();
	abstract void SaveKeys();
	abstract boolean ValidateHash(int pTimes);
	
	short deviceType;
	int firstDay;
	boolean bRegistered;
	short productId;
	short siteId;
	short version;
	int today;
	int numBundles;
	Vector keys;
	short [] bundles;
	short trialDays;
	static final int MAX_BUNDLES = 17; 
}
