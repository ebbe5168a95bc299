/*
 * Turns a typed key string into four bytes, unpacks numeric fields from them, and hashes an IMEI
 * string to a 12-bit value. GetKey reads the 11-character text as one decimal number, skips the
 * separator at index 5, and splits the low 32 bits into bytes. CheckKey scrambles those bytes with
 * HashMixer and slices the result into version, parameter and platform fields returned through
 * IntRef holders. GenerateHash runs a 32-bit add, shift and xor hash emulated on a long.
 */
package com.fenlerel.registration;

import com.fenlerel.IntRef;

public class MSSNKeyFunctions 
{			
	private static class HashMixer
	{
		public int a, b, c, d;
		
		/**
		 * Fields are ints so sums can pass 255 before each mask brings them back to a byte.
		 */
		public HashMixer(short a_, short b_, short c_, short d_)
		{
			a = a_;
			b = b_;
			c = c_;
			d = d_;
		}
		
		public void MixInvert()
		{
			// Each step masks its target to 0..255, so the next step always works on byte values.
			d ^= c >> 2; 	d += c; d += a; d += b; d &= 0xFF;
			c ^= b >> 4; 	c += b; c += d; c += a; c &= 0xFF;
			b ^= a << 3;	b += a; b += d; b += c; b &= 0xFF;
			a ^= c >> 1; 	a += c; a += d; a += b; a &= 0xFF;
			
			d ^= c >> 3; 	d += c; d += a; d += b; d &= 0xFF;
			c ^= b >> 2; 	c += b; c += d; c += a; c &= 0xFF;
			b ^= a << 4;	b += a; b += d; b += c; b &= 0xFF;
			a ^= c >> 1; 	a += c; a += d; a += b; a &= 0xFF;

			d ^= c >> 2; 	d += c; d += a; d += b; d &= 0xFF;
			c ^= b >> 3; 	c += b; c += d; c += a; c &= 0xFF;
			b ^= a << 2;	b += a; b += d; b += c; b &= 0xFF;
			a ^= c >> 3; 	a += c; a += d; a += b; a &= 0xFF;
		}			
	}
	
	public static short DEVICE_PALM = 1;
	public static short DEVICE_SYMBIAN = 2;
	public static short DEVICE_POCKETPC = 4;
	public static short DEVICE_BLACKBERRY = 8;
	
	public static class Key
	{
		/**
		 * Holds four byte values, 0 to 255, in shorts.
		 */
		short [] key = new short[4]; 
	} 

	public static boolean CheckKey(Key k, IntRef ver, IntRef param0, 
			IntRef ncpu, IntRef burnDays, IntRef platform)
	{
		// Works on a copy, so the caller's key is left unchanged.
		short [] tmpKey = new short [4];

		tmpKey[0] = k.key[0];
		tmpKey[1] = k.key[1];
		tmpKey[2] = k.key[2];
		tmpKey[3] = k.key[3];

		HashMixer hm = new HashMixer(tmpKey[0], tmpKey[1], tmpKey[2], tmpKey[3]);
		
		hm.MixInvert();
		
		tmpKey[0] = (short)hm.a;
		tmpKey[1] = (short)hm.b;
		tmpKey[2] = (short)hm.c;
		tmpKey[3] = (short)hm.d;
				
		ver.value = tmpKey[0]; // version must be the first byte
		// param0 takes bits 4..6 and ncpu bits 0..3 of the second byte, so 0x5A gives 5 and 10.
		param0.value = (tmpKey[1]>>4) & 0x07; // parameter 1 is 3 bits
		ncpu.value = (tmpKey[1]) & 0x0F; // parameter 2 is 4 bits
		burnDays.value = (tmpKey[2]) >> 4; // parameter 3 is 4 bits
		// Third byte 0x3C and fourth 0x21 give burnDays 3 and platform 0xC21.
		platform.value = ((tmpKey[2] & 0x0F) << 8) | tmpKey[3]; // parameter 4 is 12 bits
	
		return true;
	}
	
	public static short GenerateHash(String imei)
	{
		short ret = 0;
		
		// A null string hashes to 0.
		if (imei == null)
		{
			ret = 0;
		}
		else 
		{			
			long hash = 0;						

			// 32-bit arithmetic emulated on a long
			for (int i = 0; i < imei.length(); i++)
			{
				hash += imei.charAt(i);
				// Masking after each step keeps the long within unsigned 32-bit range, so the
				// right shifts bring in zeros.
				hash &= 0xFFFFFFFFL;
				hash += (hash << 10) & 0xFFFFFFFFL;
				hash &= 0xFFFFFFFFL;
				hash ^= (hash >> 6);
			}
			
			hash += (hash << 3) & 0xFFFFFFFFL;
			hash &= 0xFFFFFFFFL;
			hash ^= (hash >> 11);
			
			// This last sum is left unmasked; only the low 12 bits are kept below, so the upper
			// bits do not matter.
			hash += (hash << 15) & 0xFFFFFFFFL;

			// The result lies in 0..4095 and is never negative, which the -1 marker in
			// AndroidSerialNumber relies on.
			ret = (short)(hash & 0x0FFF);
		}
		

		return ret;
	}
	
	public static Key GetKey(String ans)
	{
		Key ret = null;

		// Expects five digits, any character at index 5, then five digits; any other length or a
		// non-digit elsewhere returns null.
		if (ans.length() != 11)
			ret = null;
		else
		{
			long tmpKey = 0;
			
			// check format
			for (int i = 0; i < ans.length(); i++)
			{
				// formatting char
				if (i == 5) continue;
				
				char pos = ans.charAt(i);
				
				if (pos < '0' || pos > '9')
				{
					ret = null;
					return ret;
				}
				
				// Ten digits can reach 9999999999, above 32 bits; the split below keeps bits
				// 0..31, so "00000-00258" gives bytes 0, 0, 1, 2.
				tmpKey = tmpKey * 10 + (ans.charAt(i) - '0');
			}
			
			ret = new MSSNKeyFunctions.Key();
			
			ret.key[0] = (short)((tmpKey >> 24) & 0xFF);
			ret.key[1] = (short)((tmpKey & 0xFF0000) >> 16);
			ret.key[2] = (short)((tmpKey & 0xFF00) >> 8);
			ret.key[3] = (short)(tmpKey & 0xFF);
		}
				
		return ret;
	}	
	
}
