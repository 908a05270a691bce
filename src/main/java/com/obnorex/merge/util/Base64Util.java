/*
 * Turns bytes into standard, padded Base64 text, the form AesCipher returns.
 */
package com.obnorex.merge.util;

import java.util.Base64;

public final class Base64Util {
    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
