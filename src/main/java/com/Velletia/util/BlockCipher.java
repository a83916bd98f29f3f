package com.Velletia.util;

import org.bouncycastle.crypto.engines.RijndaelEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * One Rijndael block in ECB mode, with the block size equal to the key size (16 bytes is AES-128).
 */
public final class BlockCipher {

	public final static Object makeKey(byte[] key, int keySize) {
		byte[] k = new byte[keySize];
		System.arraycopy(key, 0, k, 0, Math.min(key.length, keySize));
		return new KeyParameter(k);
	}

	public final static byte[] encryptBlock(byte[] data, int offset, Object key, int blockSize) {
		RijndaelEngine engine = new RijndaelEngine(blockSize * 8);
		engine.init(true, (KeyParameter) key);
		byte[] out = new byte[blockSize];
		engine.processBlock(data, offset, out, 0);
		return out;
	}
}
