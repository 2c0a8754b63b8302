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
            byte[] byteRet = encryptCipher.doFinal(src.getBytes());
            return byteRet;
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] decrypt(byte[] cipher, byte[] key) {
        try {
            Cipher decryptCipher = Cipher.getInstance("AES/ECB/NoPadding");
            SecretKey secretKey = new SecretKeySpec(key, "AES");
            decryptCipher.init(Cipher.DECRYPT_MODE, secretKey);
            byte[] byteRet = decryptCipher.doFinal(cipher);
            return byteRet;
        } catch (Exception e) {
            return null;
        }
    }
}
