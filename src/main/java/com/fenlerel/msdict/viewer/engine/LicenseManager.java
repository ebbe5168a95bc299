/*
 * Ties license state to this device and keeps it in app-private files. The constructor passes a
 * digits-only device identifier to the base class. load reads ".reginfo" through the base stream
 * loader. importRegisteredProduct marks an item registered from a matching entry in
 * ".mssnDatabase" and sets _dirty. store writes ".reginfo" only while the base reports dirty, so
 * an import must be followed by store to persist.
 */
package com.fenlerel.msdict.viewer.engine;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.fenlerel.registration.MSSNKeyFunctions;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class LicenseManager extends LicenseManagerBase {

    /**
     * Used after construction to open the private files; it cannot be used inside super(), so the
     * id lookup there is static.
     */
    Context _context;

    public LicenseManager(Context context) {
        super(MSSNKeyFunctions.DEVICE_SYMBIAN, getDeviceId(context));
        _context = context;
    }

    /**
     * Keeps only the ASCII digits; e.g. "00:1A:2B:3C:4D:5E" becomes "0012345", and input with no
     * digits becomes an empty string.
     */
    private static String filterId(String id) {
        StringBuffer filtredBuf = new StringBuffer();
        for (int i = 0; i < id.length(); ++i) {
            char c = id.charAt(i);
            if (c >= '0' && c <= '9')
                filtredBuf.append(c);
        }

        return filtredBuf.toString();
    }

    /**
     * Tries the telephony device id first, then the Wi-Fi MAC address, each reduced to digits;
     * when neither service yields a value it returns a fixed fallback string.
     */
    public static String getDeviceId(Context context) {

        TelephonyManager telManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager != null) {
            String id = telManager.getDeviceId();
            if (id != null)
                return filterId(id);
        }

        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null)
        {
            String addr = wifiManager.getConnectionInfo().getMacAddress();
            if (addr != null)
                return filterId(addr);
        }
        return "0000";
    }

	public void importRegisteredProduct(int productId, int liteProductId, int siteId)
	{
       	// Skips the file entirely when the product is already registered.
       	if (!this.getItem(productId, siteId).registered) {

	        try {
	            FileInputStream fis = _context.openFileInput(".mssnDatabase");
	            // import registrations from the old database into the items
	            try {
	                DataInputStream dis = new DataInputStream(fis);
	                try {
	                    // Each record is a short product id, short site id, short, int and
	                    // boolean, 11 bytes in total, read in that exact order.
	                    int entryCount = dis.readInt();
	                    for (int i = 0; i < entryCount; ++i) {
	                    	short itemProductId = dis.readShort();

	                    	short itemSiteId = dis.readShort(); 
	        				
	        				// unused fields
	        				dis.readShort();
	        				dis.readInt();

	                        boolean isRegistered = dis.readBoolean();
	                        
	                        // A record counts only when it is registered, has the same site, and
	                        // its product id equals either the full or the lite id; the match is
	                        // always recorded on the full product's item.
	                        if (isRegistered && siteId == ((short)itemSiteId))
	                        	if (productId == ((short)itemProductId) || liteProductId == ((short)itemProductId)) {
	                        		LicenseManagerBase.Item item = getItem(productId, itemSiteId);
	                        		if (!item.registered) {
		                                item.registered = true;
		                                _dirty = true;
	        	        			}
	        	        			
	                            }	
	        			}
	                } finally {
	                    dis.close();
	                }
	            } finally {
	                fis.close();
	            }
	        }
	        catch (IOException ex)
	        {
	        }
		}
		
	}
    /**
     * A missing or unreadable file leaves the current state unchanged.
     */
    public void load() {
        try {
            FileInputStream fis = _context.openFileInput(".reginfo");
            load(fis);
            fis.close();
        }
        catch (IOException ex)
        {
        }
    }

    public void store() {

        boolean dirty = isDirty();
        try {
            if (dirty) {
                // MODE_PRIVATE replaces the previous file contents.
                FileOutputStream fos = _context.openFileOutput(".reginfo", Context.MODE_PRIVATE);
                try {
                    store(fos);
                } finally {
                    fos.close();
                }
            }
        } catch (IOException ex) {
        }

    }
}
