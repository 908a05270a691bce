/*
 * Makes a random AES key and wraps it with the backend's RSA public key. These are the two halves
 * of sending data that only the backend can read: AesCipher encrypts the data with the key from
 * generateKey, and encryptKey encrypts that same key for the backend.
 */
package com.obnorex.merge.util;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

public final class KeyGenerator {
    /** The backend's RSA public key (X.509, Base64). */
    public static final String SERVER_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAvMR2/VMIZTSrAoeZsGtP5mZXqxUIsxeI7klXVDOUqNI6sTo2bCuiM2jzJrM3QLl7fWD+1NsIOv5hwVAss469F0XchLoGHewlMYJ1E2JSZrGB8KBzok3/XY3ELT7Wcl7So4XqhsAmG8UqSiKIfSvD3oagQq7ScAlEv4+VICeDKsQ45PnuRsV19WkV6Zl3a/u/vSdXddCMw9nHfnmYZt/xAHeC53dl6gTLi9ydG4P4hqDcHFWD/v3GnoCRaLWrSTei5tbLhzM4A6+8Y7LM4znm/dMFVsxVOhq+Op/8F2yZ8PUTPtgRGiLDkEjYazeaJDO6wXMfXQ48C2XFDc7nOcN6ewIDAQAB";

    /**
     * Sixty-two ASCII letters and digits, so each key character encodes to exactly one UTF-8 byte.
     */
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A fresh AES-128 key of 16 characters. */
    public static String generateKey() {
        StringBuilder key = new StringBuilder();
        // Sixteen draws of nextInt(62), each from 0 to 61, give 16 characters and so a 16-byte AES
        // key.
        for (int i = 0; i < 16; i++) {
            key.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return key.toString();
    }

    /** The AES key encrypted for the backend with its public key (RSA/ECB/PKCS1Padding). */
    public static byte[] encryptKey(String aesKey) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        // On every call, the Base64 X.509 text is decoded and rebuilt into a PublicKey.
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(SERVER_PUBLIC_KEY))));
        // The result has as many bytes as the RSA modulus, however short the AES key is.
        return cipher.doFinal(aesKey.getBytes(StandardCharsets.UTF_8));
    }
}
