package com.fenlerel.msdict.viewer.engine;

import com.fenlerel.IntRef;
import com.fenlerel.registration.MSSNKeyFunctions;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Registration and trial state per (product id, site id). Stream layout (big-endian): int count,
 * then per item int productId, int siteId, boolean registered, int firstDay.
 */
public class LicenseManagerBase {

	static final int TRIAL_DAYS = 7;

	public static class Item {
		int productId;
		int siteId;
		public boolean registered;
		/** Days since the epoch (UTC) of the first trial check; 0 until then. */
		int firstDay;
	}

	short _deviceType;
	String _deviceId;
	Vector<Item> _items = new Vector<Item>();
	protected boolean _dirty;

	public LicenseManagerBase(short deviceType, String deviceId) {
		_deviceType = deviceType;
		_deviceId = deviceId;
	}

	public Item getItem(int productId, int siteId) {
		for (Item item : _items)
			if (item.productId == productId && item.siteId == siteId)
				return item;
		Item item = new Item();
		item.productId = productId;
		item.siteId = siteId;
		_items.add(item);
		return item;
	}

	public boolean isDirty() {
		return _dirty;
	}

	public void load(InputStream is) throws IOException {
		DataInputStream dis = new DataInputStream(is);
		_items.clear();
		for (int n = dis.readInt(); n > 0; --n) {
			Item item = getItem(dis.readInt(), dis.readInt());
			item.registered = dis.readBoolean();
			item.firstDay = dis.readInt();
		}
		_dirty = false;
	}

	public void store(OutputStream os) throws IOException {
		DataOutputStream dos = new DataOutputStream(os);
		dos.writeInt(_items.size());
		for (Item item : _items) {
			dos.writeInt(item.productId);
			dos.writeInt(item.siteId);
			dos.writeBoolean(item.registered);
			dos.writeInt(item.firstDay);
		}
		dos.flush();
		_dirty = false;
	}

	public boolean isRegistered(int productId, int siteId) {
		return getItem(productId, siteId).registered;
	}

	/**
	 * Trial days left, TRIAL_DAYS on the first call and 0 once over. A clock set before the first
	 * day also gives 0.
	 */
	public int getValidityPeriod(int productId, int siteId) {
		Item item = getItem(productId, siteId);
		int today = (int)(System.currentTimeMillis() / (24 * 60 * 60 * 1000));
		if (item.firstDay == 0) {
			item.firstDay = today;
			_dirty = true;
		}
		int used = today - item.firstDay;
		return used < 0 || used >= TRIAL_DAYS ? 0 : TRIAL_DAYS - used;
	}

	/**
	 * Registers (productId, siteId) when the key's product is productId or bundleId, its site is
	 * siteId, its device-type mask holds the device type and its hash is that of the device id.
	 */
	public void register(int bundleId, int productId, int siteId, String key) {
		MSSNKeyFunctions.Key k = MSSNKeyFunctions.GetKey(key);
		IntRef product = new IntRef();
		IntRef site = new IntRef();
		IntRef version = new IntRef();
		IntRef deviceTypes = new IntRef();
		IntRef hash = new IntRef();
		if (k != null && MSSNKeyFunctions.CheckKey(k, product, site, version, deviceTypes, hash)
				&& (product.value == productId || product.value == bundleId) && site.value == siteId
				&& (deviceTypes.value & _deviceType) != 0
				&& hash.value == MSSNKeyFunctions.GenerateHash(_deviceId)) {
			Item item = getItem(productId, siteId);
			if (!item.registered) {
				item.registered = true;
				_dirty = true;
			}
		}
	}
}
