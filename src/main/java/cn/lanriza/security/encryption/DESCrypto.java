/*
 * Both public methods go through doFinal, which rebuilds the key on every call and never caches
 * it, so if ANDROID_ID changes, earlier ciphertext can no longer be decrypted.
 */
package cn.lanriza.security.encryption;

import android.content.Context;
import android.provider.Settings;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 设备绑定的 DES 加解密：密钥取 MD5(ANDROID_ID + 包名 + 密钥名) 的前 8 字节，
 * 所以同一设备、同一应用、同一密钥名才能解开。union-jni 也用它保护生成的私钥。
 */
public class DESCrypto {

    private static final String TRANSFORMATION = "DES/ECB/PKCS5Padding";

    public static byte[] encrypt(Context context, String keyName, byte[] data) {
        return doFinal(Cipher.ENCRYPT_MODE, context, keyName, data);
    }

    public static byte[] decrypt(Context context, String keyName, byte[] data) {
        return doFinal(Cipher.DECRYPT_MODE, context, keyName, data);
    }

    private static byte[] doFinal(int mode, Context context, String keyName, byte[] data) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        byte[] digest = MD5Crypto.md5((androidId + context.getPackageName() + keyName).getBytes());
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // Only the first 8 of the 16 MD5 bytes form the key, which is the length DES needs.
            cipher.init(mode, new SecretKeySpec(digest, 0, 8, "DES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            // Any cipher failure is rethrown unchecked, with the mode named in the message; for
            // example, decrypting under a different key name usually fails on bad padding.
            throw new IllegalStateException("DES " + (mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt") + " failed", e);
        }
    }
}
