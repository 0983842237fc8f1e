package cn.lanriza.security.encryption;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Crypto {

    /**
     * MD5 摘要，16 字节
     */
    public static byte[] md5(byte[] src) {
        try {
            // Always 16 bytes. DESCrypto takes the first 8 of them.
            return MessageDigest.getInstance("MD5").digest(src);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
