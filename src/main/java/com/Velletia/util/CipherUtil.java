package com.Velletia.util;

/**
 * Encrypts data and encodes it as Base64.
 *
 */
public final class CipherUtil {
	/**
	 * Encrypt data block by block with the given key.
	 *
	 * @param key Key bytes.
	 * @param data Clear data array.
	 * @param keySize Key and block size in bytes.
	 * @return Encrypted data array
	 */
	public final static byte[] encryptData( byte[] key, byte[] data, int keySize) {
		Object cipherKey = BlockCipher.makeKey(key, keySize);

		int dLength = data.length;
		byte[] buf;
		int mod = dLength % keySize;

		if (dLength <= keySize) {
			buf = new byte[keySize];
		}
		else {
			buf = new byte[(mod == 0) ? data.length : (dLength / keySize + 1) * keySize];
		}

		for (int i = 0; i < dLength; i += keySize) {
			if (dLength - i >= keySize) {
				System.arraycopy(BlockCipher.encryptBlock( data, i, cipherKey, keySize), 0, buf, i, keySize);
			}
			else {
				if ( (keySize == 16) || (keySize == 24)) {
					// Zero-pad the last partial block.
					byte[] lastBlock = new byte[keySize];

					System.arraycopy(data, i, lastBlock, 0, dLength-i);
					System.arraycopy(BlockCipher.encryptBlock( lastBlock, 0, cipherKey, keySize), 0, buf, i, keySize);
				}
			}
		}
		return buf;
	}

	/**
	 * Encrypts clearTextString with the padded key and returns the
	 * result Base64 encoded.
	 *
	 * @param encryptionKey  - used as encryption key
	 * @param clearTextString  - Text to be encrypted
	 * @param keyLength  - key and block size in bytes
	 * @return Base64 encoded version as a String
	 */
	public final static String encryptToBase64(String encryptionKey, String clearTextString, int keyLength) {
		return Base64Encoder.encodeBase64(CipherUtil.encryptData(CipherUtil.toAesKey(encryptionKey), clearTextString.getBytes(), keyLength));
	}

	/**
	 * Pads the key with zeros, or cuts it, to keySize bytes.
	 *
	 * @param keyToPad String to be used as key
	 * @param keySize Length of the key in bytes
	 * @return keyToPad padded to keySize bytes
	 */
	private static byte[] padKey(String keyToPad, int keySize) {
		byte[] keyBuf = new byte[keySize];

		// Read key as bytes...
		byte[] tempKey = keyToPad.getBytes();

		// Copy at most keySize bytes from the key to keyBuf.
		System.arraycopy(tempKey, 0, keyBuf, 0, (tempKey.length > keySize) ? keySize : tempKey.length);
		return keyBuf;
	}

	/**
	 * Pads the key to 16 bytes.
	 *
	 * @return 16-byte key
	 */
	public final static byte[] toAesKey(String sysKey) {
		return padKey(sysKey, AES_KEY_SIZE);
	}

	public static final int AES_KEY_SIZE = 16;
}
