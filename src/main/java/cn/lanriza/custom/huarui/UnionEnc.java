/*
 * Bundles native RSA key-pair, signing and verification calls with Java helpers for digital
 * envelopes, DES-encrypted preference storage, MD5 and hex conversion. Keys travel as hex strings.
 * Envelope encryption turns a hex public key into bytes before building the envelope. Decryption
 * turns the hex private key into bytes and hands it, with the context and key id, to the parsed
 * envelope. saveData and getData work as a pair: each value is DES-encrypted under its own key
 * name and stored as uppercase hex, then hex-decoded and decrypted on read, so both calls must use
 * the same key name.
 */
package cn.lanriza.custom.huarui;

import android.content.Context;

import cn.lanriza.foundation.storage.DataStore;
import cn.lanriza.foundation.util.ByteArrayUtil;
import cn.lanriza.security.encryption.DESCrypto;
import cn.lanriza.security.encryption.DigitalEnvelope;
import cn.lanriza.security.encryption.MD5Crypto;
import cn.lanriza.security.encryption.RSACrypto;

public class UnionEnc {

    static {
        // The native methods below need this library, which loads once when the class is first
        // initialized.
        System.loadLibrary("union-jni");
    }

    /**
     * 生成密钥对
     *
     * @param keyId 密钥对标识
     * @param keyLen 密钥长度，单位：bit
     */
    public native static RSAKeyPair generateKeyPair(Context context, String keyId, int keyLen);

    /**
     * 对字符串进行签名
     *
     * @param keyId 密钥对标识
     * @param src 原始字符串明文
     * @param privateKey 私钥
     */
    public static native String signForHuarui(Context context, String keyId, String src, String privateKey);

    /**
     * 对字符串验签
     *
     * @param publicKey 公钥
     */
    public static native boolean verifyForHuarui(String src, String sign, String publicKey);

    /**
     * 数字信封加密
     *
     * @param plain 待加密的数据
     * @param publicKey RSA 公钥模数，十六进制字符串
     */
    public static String encryptDigitalEnvelope(String plain, String publicKey) {
        // The hex modulus is converted to bytes and passed to pkToDerPk with the fixed value
        // 65537, and the envelope's toString text is returned.
        return DigitalEnvelope.generate(plain, RSACrypto.pkToDerPk(ByteArrayUtil.hexStringToBytes(publicKey), 65537)).toString();
    }

    /**
     * 数字信封解密
     *
     * @param keyId 密钥对标识
     * @param privateKey 私钥，十六进制字符串
     */
    public static String decryptDigitalEnvelope(Context context, String keyId, String data, String privateKey) {
        String plaintext = "";

        DigitalEnvelope digitalEnvelope = DigitalEnvelope.parse(data);
        // The context and key id are passed along with the private key bytes, so they must match
        // the ones used when the key pair was generated.
        plaintext = digitalEnvelope.getPlaintext(context, keyId, ByteArrayUtil.hexStringToBytes(privateKey));

        return plaintext;
    }

    /**
     * 内部存取数据，此方法保存数据之前使用 DES 对数据做加密
     */
    public static void saveData(Context context, String key, String value) {
        // Null and empty values skip encryption and are stored as they are, which is how reset
        // blanks entries.
        if (value != null && !"".equals(value)) {
            value = ByteArrayUtil.bytesToHexString(DESCrypto.encrypt(context, key, value.getBytes()));
        }

        DataStore dataStore = new DataStore(context);

        dataStore.save(key, value);
    }

    /**
     * 内部存取数据，此方法读取数据之前使用 DES 对数据做解密
     */
    public static String getData(Context context, String key) {
        String value = "";

        DataStore dataStore = new DataStore(context);

        String encryptedValue = dataStore.get(key);
        // An empty stored value, which is also what DataStore returns for an absent key, yields an
        // empty string without calling DES.
        if (encryptedValue != null && !"".equals(encryptedValue)) {
            byte[] decryptedValue = DESCrypto.decrypt(context, key, ByteArrayUtil.hexStringToBytes(encryptedValue));
            // The bytes are decoded with the platform default charset, matching value.getBytes()
            // in saveData.
            value = new String(decryptedValue);
        }

        return value;
    }

    /**
     * 字符串 MD5 摘要
     */
    public static String md5(String src) {
        // The string is encoded with the default charset, and the 16-byte digest comes back as 32
        // uppercase hex characters.
        byte[] bytes = MD5Crypto.md5(src.getBytes());

        return ByteArrayUtil.bytesToHexString(bytes);
    }

    /**
     * 字节数组 MD5 摘要
     */
    public static String md5(byte[] src) {
        byte[] bytes = MD5Crypto.md5(src);

        return ByteArrayUtil.bytesToHexString(bytes);
    }

    /**
     * 字节数组转十六进制字符串
     * @param src source
     * @return result
     */
    public static String bytesToHexString(byte[] src) {
        return ByteArrayUtil.bytesToHexString(src);
    }

    /**
     * 十六进制字符串转字节数组
     * @param src source
     * @return result
     */
    public static byte[] hexStringToBytes(String src) {
        return ByteArrayUtil.hexStringToBytes(src);
    }

}
