/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding, passing the same byte
 * array as both the key and the initialization vector. The IV must be 16 bytes and the key 16, 24
 * or 32, so only a 16-byte array works for both.
 */
package com.bradalin.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesUtil {
    public static byte[] encrypt(byte[] data, byte[] key) throws Exception {
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        IvParameterSpec iv = new IvParameterSpec(key);
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, iv);
        // Output is padded up to a multiple of 16 bytes, e.g. 20 input bytes give 32.
        return cipher.doFinal(data);
    }

    public static byte[] decrypt(byte[] data, byte[] key) throws Exception {
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        IvParameterSpec iv = new IvParameterSpec(key);
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, iv);
        // doFinal throws when the padding does not check out, e.g. with the wrong key.
        return cipher.doFinal(data);
    }
}
