/*
 * Static helpers: a self-inverse RC4 transform over string characters, and URL-safe Base64 without
 * padding.
 */
package com.drarara.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * 令牌使用的RC4与URL安全Base64编码
 */
public class EncryptUtil {

    /**
     * RC4：以key的UTF-8字节为密钥，data的每个字符与密钥流的下一个字节异或；用同一key再调用一次即还原
     */
    public static String convertRC4(String data, String key) {
        // key must be non-empty: with no key bytes, i % keyBytes.length divides by zero and throws
        // ArithmeticException.
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        int[] box = new int[256];
        for (int i = 0; i < 256; i++) {
            box[i] = i;
        }
        for (int i = 0, j = 0; i < 256; i++) {
            // Key scheduling: if the first key byte is 200, j goes from 0 to (0 + 0 + 200) & 0xff
            // = 200, and box[0] swaps with box[200].
            j = (j + box[i] + (keyBytes[i % keyBytes.length] & 0xff)) & 0xff;
            swap(box, i, j);
        }
        char[] result = new char[data.length()];
        for (int n = 0, i = 0, j = 0; n < result.length; n++) {
            i = (i + 1) & 0xff;
            j = (j + box[i]) & 0xff;
            swap(box, i, j);
            // Only the low 8 bits of each char change, because the keystream byte is 0..255; chars
            // above 0xFF keep their high byte.
            result[n] = (char) (data.charAt(n) ^ box[(box[i] + box[j]) & 0xff]);
        }
        return new String(result);
    }

    private static void swap(int[] box, int i, int j) {
        int t = box[i];
        box[i] = box[j];
        box[j] = t;
    }

    /**
     * URL安全的Base64编码，不带填充
     */
    public static String safeUrlBase64Encode(byte[] data) {
        // One input byte gives two characters, with no trailing "==".
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }
}
