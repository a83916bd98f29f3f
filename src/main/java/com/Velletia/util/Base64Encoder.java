/*
 * Turns a byte array into Base64 text: encodeBase64 hands each three-byte group to encodeChunk,
 * which packs the bytes into a 24-bit value, cuts it into four 6-bit indexes and maps each through
 * sixBitToChar, padding with '=' when the final group is short.
 */
package com.Velletia.util;

public final class Base64Encoder {

	public final static String encodeBase64(byte[] bytesToEncode) {
		StringBuffer base64 = new StringBuffer();

		for (int i = 0; i < bytesToEncode.length; i += 3) {
			char[] translated = encodeChunk(bytesToEncode, i);
			base64.append(translated);
		}

		return base64.toString();
	}

	protected final static char[] encodeChunk(byte[] inputBytes, int offset) {
		int bitFormat = 0;
	    
		int maxOffset = inputBytes.length - offset - 1;
		// maxOffset counts the bytes after offset, so one leftover byte gives 0 and yields two
		// chars plus '==', while two leftover bytes give 1 and one '='.
		int maxBytes = (maxOffset >= 2) ? 2 : maxOffset;

		for (int i=0; i<=maxBytes; i++) {
			byte b = inputBytes[offset + i];
			int intVal = (b < 0) ? b + 256 : b;      // get an unsigned ( positive ) integer value from b
	        bitFormat += intVal << (8 * (2 - i));
	    }

		char[] result = new char[4];
		
		for (int i=0; i<result.length; i++) {
			int current = (bitFormat >>> (6 * (3 - i))) & 0x3f;
			result[i] = sixBitToChar(current);
		}
		
		if (maxOffset < 1) {
			result[2] = '=';
		}
		
		if (maxOffset < 2) {
			result[3] = '=';
		}
		
		return result;
	}
	
	protected final static char sixBitToChar(int sixBitVal) {
		if ((sixBitVal >= 0) && (sixBitVal <= 25)) {
			return (char) ('A' + sixBitVal);
		}
		else if ((sixBitVal >= 26) && (sixBitVal <= 51)) {
			return (char) ('a' + (sixBitVal - 26));
		}
		else if ((sixBitVal >= 52) && (sixBitVal <= 61)) {
			return (char) ('0' + (sixBitVal - 52));
		}
		else if (sixBitVal == 62) {
			return '+';
		}
		else if (sixBitVal == 63) {
			return '/';
		}
		return '?';
	}
}
