/*
 * Stores registration keys for this device in a private app file and ties them to the phone's
 * IMEI. LoadKeys rebuilds the inherited keys vector from the file, leaving it null when the file
 * is missing or unreadable. SaveKeys writes the vector back, skipping null entries. ValidateHash
 * compares a given hash with the hash of the digit-only IMEI, which is computed once and cached. A
 * device with no readable IMEI makes ValidateHash throw CannotGetIMEIException.
 */
package com.fenlerel.registration;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public class AndroidSerialNumber extends SerialNumber
{
	Context _appContext;
	/**
	 * -1 means not yet computed; GenerateHash keeps only 12 bits, so a real hash is never
	 * negative.
	 */
	private int _imeiHash = -1;
	
	static final String SN_DB_NAME = ".mssnDatabase";
 
	public static class CannotGetIMEIException extends RuntimeException
	{
	    CannotGetIMEIException(String text)
	    {
	        super(text);
	    }
	}
	
	public AndroidSerialNumber(Context appContext)
	{
		_appContext = appContext;
	}
	
	/**
	 * Keeps only ASCII digits, so "35-2090 1" becomes "3520901".
	 */
	private static String FilterImei(String imei)
	{
	    StringBuffer buff = new StringBuffer();

	    for (int i = 0; i < imei.length(); i++)
	    {
	        char c = imei.charAt(i);
	        
	        if (c >= '0' && c <= '9')
	            buff.append(c);
	    }
	    
	    return buff.toString();
	}
	
	/**
	 * Returns an empty string, not null, when there is no telephony service or no device ID.
	 */
	public static String GetImei(Context appContext)
	{
		TelephonyManager telephonyMgr = (TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = "";
		
		if (telephonyMgr != null)
		{
		    imei = telephonyMgr.getDeviceId();
		    imei = imei != null ? FilterImei(imei) : "";
		}
		
		return imei;
	}
	
	protected short ByteToShort(byte b)
	{
		// Masking drops the sign extension, so stored bytes read back as 0 to 255; (byte)0xF0
		// gives 240, not -16.
		short s = (short)((short)b & 0xff);
		
		return s;
	}
	
	void CacheImeiHash()
	{
	    // The IMEI is looked up only while the cached value is still -1.
	    if (_imeiHash < 0)
        {
		    String imei = GetImei(_appContext);	        
		    
	        if (imei.length() <= 0)
	        	throw new CannotGetIMEIException("Cannot access phone IMEI.");
	        
	        _imeiHash = MSSNKeyFunctions.GenerateHash(imei);	        
        }
	}
	
	void LoadKeys()
	{
		keys = null;

		FileInputStream file = null;
	    DataInputStream stream = null;
	    
	    try
		{
	    	file = _appContext.openFileInput(SN_DB_NAME);
			stream = new DataInputStream(file);
	    	        
	        // File layout: an int count, then for each key seven single bytes and an int, the same
	        // order SaveKeys writes.
	        int keysCnt = stream.readInt();

	        // Capacity starts at the stored count and grows by 3 when exceeded.
	        keys = new Vector<KeyInfo>(keysCnt, 3);
	        
	        for (int i = 0; i < keysCnt; i++) 
	        {
	        	KeyInfo tmpKey = new KeyInfo();
	        	
	        	tmpKey.p = ByteToShort(stream.readByte());				
	        	tmpKey.s = ByteToShort(stream.readByte());
	        	tmpKey.v = ByteToShort(stream.readByte());
	        	
	        	tmpKey.key.key[0] = ByteToShort(stream.readByte());
	        	tmpKey.key.key[1] = ByteToShort(stream.readByte());
	        	tmpKey.key.key[2] = ByteToShort(stream.readByte());
	        	tmpKey.key.key[3] = ByteToShort(stream.readByte());

	        	tmpKey.day = stream.readInt();

	        	keys.addElement(tmpKey);
	        }
		}
		catch (FileNotFoundException e)
		{
			keys = null;
		}
		catch (IOException e)
		{
			// Any read failure, including a file cut short mid-record, discards the partial
			// vector, so callers get either every stored key or null.
			keys = null; // nothing to read, then we just don't populate the vector
		}
		finally
		{
		    // Both streams are closed separately, so the file is closed even when the data stream
		    // was never created.
		    if (stream != null)
            {
                try 
                {
                    stream.close();
                }
                catch (IOException e)
                {
                 // obviously, the stream could not be closed 
                }
            }
            
			if (file != null)
			{
			    try 
                {
			        file.close();
                }
                catch (IOException e)
                {
                 // obviously, the file could not be closed 
                }
			}
		}
	}

	void SaveKeys()
	{
		// A null vector, as a failed load leaves, writes nothing and keeps any existing file.
		if (keys == null)
		    return;
		
		_appContext.deleteFile(SN_DB_NAME);
		
		FileOutputStream file = null;
		DataOutputStream stream = null;
		
		try 
		{
			file = _appContext.openFileOutput(SN_DB_NAME, Context.MODE_PRIVATE);
			stream = new DataOutputStream(file);
			
			// The count goes first in the file, so null entries are counted out beforehand; it
			// must equal the number of records written below, or LoadKeys would misread.
			int keysCnt = 0;
			
			for (int i = 0; i < keys.size(); i++)
			    if (keys.elementAt(i) != null)
			        keysCnt++;
			
			stream.writeInt(keysCnt);

			for(int i = 0; i < keys.size(); i++) 
			{
			    if (keys.elementAt(i) == null)
			        continue;
			    
				KeyInfo tmpKey = (KeyInfo)keys.elementAt(i);				
				
				// & 0xff keeps the low byte, so values read through ByteToShort round-trip
				// unchanged.
				stream.writeByte(tmpKey.p & 0xff);
				stream.writeByte(tmpKey.s & 0xff);
				stream.writeByte(tmpKey.v & 0xff);
				stream.writeByte(tmpKey.key.key[0] & 0xff);
				stream.writeByte(tmpKey.key.key[1] & 0xff);
				stream.writeByte(tmpKey.key.key[2] & 0xff);
				stream.writeByte(tmpKey.key.key[3] & 0xff);
				stream.writeInt(tmpKey.day);							
			}
			
			// Closing inside the try means an error on close also reaches the catch, which removes
			// the file.
			stream.close();
			file.close();
		}
		catch(IOException e)
		{
	        if (stream != null)
	        {
	            try 
	            {
	                stream.close();
	            }
	            catch (IOException e1) 
	            {
	             // obviously, the stream could not be closed 
	            }
	        }
			// trying to close the file
			if (file != null)
			{
			    try 
                {
			        file.close();
                }
                catch (IOException e1) 
                {
                 // obviously, the file could not be closed 
                }				    
			}
			
			// do not leave a partially written database behind
			_appContext.deleteFile(SN_DB_NAME);
		}
	}
	
	/**
	 * The parameter shadows the cached field, so this._imeiHash is the cached device hash;
	 * CacheImeiHash may throw first.
	 */
	boolean ValidateHash(int _imeiHash)
	{
		CacheImeiHash();
		
		return (_imeiHash == this._imeiHash);
	}		
}
