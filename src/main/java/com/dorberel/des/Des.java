/*
 * Wraps two DES ciphers in ECB mode without padding, both built once from the same key, and
 * encrypts or decrypts strings by turning each char into two big-endian bytes. Callers do their
 * own padding, so every length passed in must fill whole blocks.
 */
package com.dorberel.des;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Des {
	private Cipher encCipher;
	private Cipher decCipher;
	
	//取密钥字符串的前8个字节，不足补0
	public Des(String key) {
		// Key bytes come from the platform default charset, and a key longer than eight bytes is
		// cut to eight.
		SecretKeySpec spec = new SecretKeySpec(Arrays.copyOf(key.getBytes(), 8), "DES");
		try {
			encCipher = Cipher.getInstance("DES/ECB/NoPadding");
			encCipher.init(Cipher.ENCRYPT_MODE, spec);
			decCipher = Cipher.getInstance("DES/ECB/NoPadding");
			decCipher.init(Cipher.DECRYPT_MODE, spec);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
	
	public String enc(String data, int len) {
		return crypt(encCipher, data, len);
	}
	
	public String dec(String data, int len) {
		return crypt(decCipher, data, len);
	}
	
	//每个字符两个字节，高字节在前，与FileDES一致
	private String crypt(Cipher cipher, String data, int len) {
		// len must be a multiple of 4: len 4 gives 8 bytes, one DES block, while len 3 gives 6
		// bytes and doFinal fails, surfacing as IllegalStateException.
		ByteBuffer buf = ByteBuffer.allocate(2 * len);
		buf.asCharBuffer().put(data, 0, len);
		try {
			// Without padding the output keeps the input byte count, so the result again has len
			// chars.
			return ByteBuffer.wrap(cipher.doFinal(buf.array())).asCharBuffer().toString();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
