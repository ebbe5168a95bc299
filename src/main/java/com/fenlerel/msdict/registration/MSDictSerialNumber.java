package com.fenlerel.msdict.registration;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.fenlerel.IntRef;
import com.fenlerel.debug.DebugUtils;
import com.fenlerel.registration.MSSNKeyFunctions;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Utility class used to check registration keys for Android.
 */
public class MSDictSerialNumber {

	/** Thrown when cannot access IMEI. */
	public static class CannotGetIMEIException extends RuntimeException {
		CannotGetIMEIException(String detail) {
			super(detail);
		}
	}

	/** The way we check registration keys. */
	private static int ANDROID_DEVICE_TYPE = MSSNKeyFunctions.DEVICE_SYMBIAN;

	/** Info on a single product. */
	private static class ProductInfo {
		int firstDay;
		short product;
		short subProduct;
		short version;
		boolean registered = false;
	};

	/** The application context. */
	Context _appContext;
	/** List with products info. */
	Vector<ProductInfo> _productsInfos;
	/** Cached IMEI hash. */
	private int _imeiHash = -1;

	/** Constant used to check for any product version. */
	public static short any_version = (short)0xFFF;

	/** Creates the serial number handler. */
	public MSDictSerialNumber(Context context) {
		_appContext = context;
		_productsInfos = new Vector<ProductInfo>();

		LoadProductsInfos();
	}

	/** Add to list an info indicating that a product has expired. */
	private int AddExpiredProduct(short product, short subProduct, short version) {
		DebugUtils.Assert(version!=any_version); //A version value: <4095

		ProductInfo pi = new ProductInfo();
		pi.product = product;
		pi.subProduct = subProduct;
		pi.version = version;
		pi.firstDay = 0; /*Already expired*/

		_productsInfos.add(pi);

		// The index of the entry just appended.
		return _productsInfos.size()-1;
	}

	/** Add to list an info indicating that a product is valid. */
	private int AddProduct(short product, short subProduct, short version) {
		DebugUtils.Assert(version!=any_version); //A version value: <4095

		ProductInfo pi = new ProductInfo();

		pi.product = product;
		pi.subProduct = subProduct;
		pi.version = version;
		pi.firstDay = GetDay();
		_productsInfos.add(pi);

		return _productsInfos.size()-1;
	}

	/** Remove non-digit characters from IMEI. */
	private static String FilterImei(String imei) {
		StringBuffer res = new StringBuffer();
		for (int i = 0; i < imei.length(); i++) {
			char c = imei.charAt(i);
			// Only ASCII digits are kept, e.g. "35-1234 5" becomes "3512345"; input with no digits
			// gives an empty string.
			if (c >= '0' && c <= '9') res.append(c);
		}
		return res.toString();
	}

	/** Find info for a product and return a list entry index. */
	private int FindProduct(short product, short subProduct, short version) {
		DebugUtils.Assert(version!=any_version); //A version value: <4095
		// The first entry matching all three fields wins; -1 means none matched.
		for (int i=0; i<_productsInfos.size(); i++) {
			ProductInfo pi = _productsInfos.elementAt(i);
			if (pi.product==product && pi.subProduct==subProduct &&
					pi.version == version)
			{
				return i;
			}
		}
		return -1;
	}

	/** Get current day from system date. */
	private int GetDay() {
		//ms->days
		return (int)(System.currentTimeMillis()/(24*60*60*1000));
	}

	/** Get IMEI code from telephony manager. */
	public static String GetImei(Context context) {
		TelephonyManager tmgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		//Devices without telephony may report no device id
		String imei = tmgr!=null ? tmgr.getDeviceId() : null;
		return imei!=null ? FilterImei(imei) : "";
	}

	/** Load products settings from a file. */
	private void LoadProductsInfos() {
		FileInputStream fin=null;
		DataInputStream dataStream=null;
		//Try to load from file
		try {
			_productsInfos.removeAllElements();

			fin =_appContext.openFileInput(SN_DB_NAME);
			dataStream = new DataInputStream(fin);
			// A missing file or any read error leaves the list empty, so every product then counts
			// as unregistered and unknown.
			int nRecords = dataStream.readInt();
			_productsInfos.ensureCapacity(nRecords);
			for (int i=0; i<nRecords; i++) {
				ProductInfo pi = new ProductInfo();
				pi.product = dataStream.readShort();
				pi.subProduct = dataStream.readShort();
				pi.version =  dataStream.readShort();
				pi.firstDay = dataStream.readInt();
				pi.registered = dataStream.readBoolean();
				_productsInfos.addElement(pi);
			}
		}
		catch(FileNotFoundException err) {
			//All products are NOT registered
			_productsInfos.removeAllElements(); //clean partial results if any
		}
		catch(IOException err) {
			_productsInfos.removeAllElements(); //clean partial results if any
		}
		finally {
			if (dataStream!=null)
				try {dataStream.close();} catch(IOException err) {}
			if (fin!=null)
				try {fin.close();} catch(IOException err) {}
		}
	}

	/** Inform class about an expired product. */
	public void AddExpiredProductInfo(short product, short subProduct, short version) {
		DebugUtils.Assert(version!=any_version); //A version value: <4095

		int idx = FindProduct(product, subProduct, version);
		if (idx==-1)
			AddExpiredProduct(product, subProduct, version);
		else
			_productsInfos.elementAt(idx).firstDay = 0; //expired
		//Update file
		SaveProductsInfos();
	}

	/** 
	 * Check passed registration key and add internal entry if 
	 * key is valid.
	 */
	public boolean AddKey(MSSNKeyFunctions.Key key) {
		IntRef product = new IntRef();
		IntRef subProduct = new IntRef();
		IntRef version = new IntRef();
		IntRef deviceTypes = new IntRef();
		IntRef IMEI_hash24 = new IntRef();

		MSSNKeyFunctions.CheckKey(key, product, subProduct, version, deviceTypes, IMEI_hash24);
		// The device-type bit is tested first so that keys for other device types are rejected
		// without reading the IMEI, which can throw CannotGetIMEIException.
		if ((deviceTypes.value&ANDROID_DEVICE_TYPE)!=0 && ValidateHash((int)IMEI_hash24.value)) {
			AddRegisteredProduct((short)product.value, (short)subProduct.value, (short)version.value);
			return true;
		} else {
			return false;
		}
	}

	/** Inform class about a product. */
	public void AddProductInfo(short product, short subProduct, short version) {
		DebugUtils.Assert(version!=any_version); //A version value: <4095

		int idx = FindProduct(product, subProduct, version);
		// An existing entry is left unchanged, so its original firstDay and expiry state are kept.
		if (idx==-1)
			AddProduct(product, subProduct, version);
		//Update file
		SaveProductsInfos();
	}

	/** Inform class about a registered product. */
	public void AddRegisteredProduct(short product, short subProduct, short version) {
		DebugUtils.Assert(version!=any_version); //A version value: <4095

		int idx = FindProduct(product, subProduct, version);
		if (idx==-1)
			idx=AddProduct(product, subProduct, version);
		// The file is rewritten only when the flag actually changes.
		if (!_productsInfos.elementAt(idx).registered) {
			_productsInfos.elementAt(idx).registered = true;
			//Update file
			SaveProductsInfos();
		}
	}

	/** Get IMEI hash value and cache it. */
	void CacheImeiHash() {
		// The cache holds only while the hash is non-negative; -1 marks it as not yet computed.
		if (_imeiHash<0) {
			//Generate hash and then store it in a member
			String hash = GetImei(_appContext);
			// Unchecked, so it passes through ValidateHash and AddKey to their callers.
			if (hash.length()<=0) throw new CannotGetIMEIException("Cannot access phone IMEI.");
			_imeiHash = MSSNKeyFunctions.GenerateHash(hash);
		}
	}

	/** Get number of days that a product has expired. */
	public int GetProductExpiredDays(short product, short subProduct, short version) {
		int idx = FindProduct(product, subProduct, version);
		if (idx==-1) return 0;	//not expiring (unknown)
		int first_day = _productsInfos.elementAt(idx).firstDay;
		// A firstDay of 0 marks an expired product; otherwise the result counts whole days since
		// the product was first added.
		if (first_day==0) return -1;	//expired
		return GetDay()-first_day; //active
	}

	/** Check whether a product is registered. */
	public boolean IsRegistered(short product, short subProduct, short version) {
		for (int i=0; i<_productsInfos.size(); i++) {
			ProductInfo pi = _productsInfos.elementAt(i);
			// any_version (0xFFF) acts as a wildcard here only; every other lookup requires an
			// exact version.
			if (pi.product==product && pi.subProduct==subProduct &&
					(version==any_version||pi.version==version) &&
					_productsInfos.elementAt(i).registered)
			{
				return true; //really registered
			}
		}
		//not found
		return false;
	}

	/** Saves internal product settings in a file. */
	void SaveProductsInfos() {
		//Recreate file

		_appContext.deleteFile(SN_DB_NAME);

		FileOutputStream fout=null;
		DataOutputStream dataStream=null;
		try {
			fout =_appContext.openFileOutput(SN_DB_NAME, Context.MODE_PRIVATE);
			dataStream = new DataOutputStream(fout);
			int nRecords = _productsInfos.size();
			// Record layout is an int count, then per entry short product, short subProduct, short
			// version, int firstDay and boolean registered; LoadProductsInfos must read the same
			// fields in the same order.
			dataStream.writeInt(nRecords);
			for (int i=0; i<nRecords; i++) {
				ProductInfo pi = _productsInfos.elementAt(i);
				dataStream.writeShort(pi.product);
				dataStream.writeShort(pi.subProduct);
				dataStream.writeShort(pi.version);
				dataStream.writeInt(pi.firstDay);
				dataStream.writeBoolean(pi.registered);
			}
			dataStream.close();
			fout.close();
		}
		catch(IOException err) {
			//If save error => delete file
			if (dataStream!=null)
				try {dataStream.close();} catch(IOException err2) {}
			if (fout!=null)
				try {fout.close();} catch(IOException err2) {}
			// A failed write removes the file so no truncated record list is loaded next time.
			_appContext.deleteFile(SN_DB_NAME);
		}
	}

	/** Check whether passed IMEI hash matches with actual device IMEI. */
	boolean ValidateHash(int imei_hash) {
		CacheImeiHash(); //fill cache if necessary
		return imei_hash==_imeiHash;
	}

	private static final String SN_DB_NAME= ".mssnDatabase";
}
