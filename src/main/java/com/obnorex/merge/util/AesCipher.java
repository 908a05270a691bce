/*
 * Encrypts a string with AES under a caller-supplied key and returns the ciphertext as Base64 text
 * through Base64Util, so the result can travel as a string.
 */
package com.obnorex.merge.util;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class AesCipher {
    /** AES/ECB/PKCS5Padding with the key's UTF-8 bytes; the result is Base64. */
    public static String encrypt(String key, String data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The key's UTF-8 bytes must number 16, 24 or 32, or init throws; a 16-character key from
        // KeyGenerator gives 16 bytes and so AES-128.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        // PKCS5 padding always adds 1 to 16 bytes: 20 bytes of data become 32 bytes of ciphertext,
        // then 44 Base64 characters.
        return Base64Util.encode(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }
}
