package com.Velletia.util;

import org.bouncycastle.crypto.engines.RijndaelEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * One Rijndael block in ECB mode, with the block size equal to the key size (16 bytes is AES-128).
 */
public final class BlockCipher {

	public final static Object makeKey(byte[] key, int keySize) {
		return new KeyParameter(key, 0, keySize);
	}

	public final static byte[] encryptBlock(byte[] data, int offset, Object key, int blockSize) {
		RijndaelEngine engine = new RijndaelEngine(blockSize * 8);
		engine.init(true, (KeyParameter) key);
		byte[] out = new byte[blockSize];
		engine.processBlock(data, offset, out, 0);
		return out;
	}
}
