/*
 * Wraps Android Base64 with NO_WRAP, so encoded text has no line breaks, and decoding malformed
 * input gives null instead of throwing.
 */
package jp.co.zenlabex.gazirur.rtsearch.lib.clientapi.clientutil;

import android.util.Base64;

/**
 *
 * Utilities for Base64 encoding and decoding
 *
 */
public final class Base64Util {
    private Base64Util() {}

    public static String encodeBase64(byte[] src) {
        return Base64.encodeToString(src, Base64.NO_WRAP);
    }

    public static byte[] decodeBase64(String src) {
        try {
            return Base64.decode(src, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
