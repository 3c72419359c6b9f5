package com.drarara.cms.client.common.util;

import com.drarara.cms.client.exception.CmsClientException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public class EncryptUtil {

	/**
	 * Lowercase hex MD5 of the UTF-8 bytes of s.
	 */
	public static String encryptMD5(String s) {
		return DigestUtils.md5Hex(s);
	}

	/**
	 * AES/ECB/PKCS5Padding under the 16-byte MD5 of the key's UTF-8 bytes, as lowercase hex, so the
	 * result fits in a URL path. The server decrypts it with the same secret key.
	 */
	public static String encryptAES(String content, String key) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(DigestUtils.md5(key), "AES"));
			return Hex.encodeHexString(cipher.doFinal(content.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new CmsClientException("aes encrypt failed", e);
		}
	}
}
