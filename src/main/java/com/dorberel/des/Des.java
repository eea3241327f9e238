package com.dorberel.des;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Des {
	private SecretKeySpec key;
	
	//取密钥字符串的前8个字节，不足补0
	public Des(String key) {
		this.key = new SecretKeySpec(Arrays.copyOf(key.getBytes(), 8), "DES");
	}
	
	public String enc(String data, int len) {
		return crypt(data, len, Cipher.ENCRYPT_MODE);
	}
	
	public String dec(String data, int len) {
		return crypt(data, len, Cipher.DECRYPT_MODE);
	}
	
	//每个字符两个字节，高字节在前，与FileDES一致
	private String crypt(String data, int len, int mode) {
		ByteBuffer buf = ByteBuffer.allocate(2 * len);
		buf.asCharBuffer().put(data, 0, len);
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
			cipher.init(mode, key);
			return ByteBuffer.wrap(cipher.doFinal(buf.array())).asCharBuffer().toString();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
