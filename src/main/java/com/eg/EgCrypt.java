package com.eg;

import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The wire encoding shared by the agent, the eG manager and the remote agent: AES over UTF-8
 * text, Base64 on the wire. oldencrypt is the name the push header is written with.
 */
public class EgCrypt {

	private static SecretKeySpec key() throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest("eGVmAgent".getBytes("UTF-8"));
		return new SecretKeySpec(digest, 0, 16, "AES");
	}

	public static String encrypt(String text) throws Exception {
		if (text == null) {
			return null;
		}
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key());
		return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes("UTF-8")));
	}

	public static String oldencrypt(String text) throws Exception {
		return encrypt(text);
	}

	public static String decrypt(String text) throws Exception {
		if (text == null) {
			return null;
		}
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, key());
		return new String(cipher.doFinal(Base64.getDecoder().decode(text.trim())), "UTF-8");
	}
}
