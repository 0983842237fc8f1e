/*
 * Hashes the concatenation as UTF-8 and writes each byte as two lowercase hex digits, so the
 * result is always 32 characters.
 */
package cn.wd.checkout.processor;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 请求签名：MD5(appid + 业务号 + 时间戳 + 密钥)，小写十六进制
 */
public class SignUtil {

    public static String sign(String appid, String id, String timestamp, String secret) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest((appid + id + timestamp + secret).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // The mask widens the byte into 0 to 255, so byte -1 prints as "ff" rather than
                // "ffffffff".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
