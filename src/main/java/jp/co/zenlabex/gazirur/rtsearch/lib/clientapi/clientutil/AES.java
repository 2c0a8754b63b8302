/*
 * Encrypts a string or decrypts bytes with AES in ECB mode without padding, and returns null
 * instead of throwing on any failure.
 */
package jp.co.zenlabex.gazirur.rtsearch.lib.clientapi.clientutil;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 *
 * Utilities for encryption and decryption
 *
 */
public final class AES {
    private AES() {}
    
    public static byte[] encrypt(String src, byte[] key) {
        try {
            Cipher encryptCipher = Cipher.getInstance("AES/ECB/NoPadding");
            SecretKey secretKey = new SecretKeySpec(key, "AES");
            encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey);
            // Without padding, the input byte length must be a multiple of 16 and the key must be
            // 16, 24 or 32 bytes; otherwise the exception is caught and null is returned. getBytes
            // encodes with the platform default charset.
            return encryptCipher.doFinal(src.getBytes());
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] decrypt(byte[] cipher, byte[] key) {
        try {
            Cipher decryptCipher = Cipher.getInstance("AES/ECB/NoPadding");
            SecretKey secretKey = new SecretKeySpec(key, "AES");
            decryptCipher.init(Cipher.DECRYPT_MODE, secretKey);
            return decryptCipher.doFinal(cipher);
        } catch (Exception e) {
            return null;
        }
    }
}
