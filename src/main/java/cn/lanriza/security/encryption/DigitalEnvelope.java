/*
 * generate seals text for the holder of a public key, toString writes the JSON form and parse
 * reads it back, and getPlaintext opens the envelope with a device-bound encrypted private key.
 * The three hex fields are stored as given and are decoded only inside getPlaintext. Failures in
 * sealing, parsing or opening all surface as IllegalArgumentException.
 */
package cn.lanriza.security.encryption;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import cn.lanriza.foundation.util.ByteArrayUtil;

/**
 * 数字信封：随机 AES-128 密钥以 AES/CBC 加密明文（UTF-8），该密钥再以接收方 RSA 公钥（PKCS#1 v1.5）加密。
 * JSON 形式：{"key":密钥密文,"iv":初始向量,"data":数据密文}，均为十六进制字符串。
 */
public class DigitalEnvelope {

    /**
     * PKCS#1 v1.5 limits the RSA input to the modulus length minus 11 bytes, so the 16-byte AES
     * key fits well inside a 1024-bit key's 117-byte limit.
     */
    private static final String RSA = "RSA/ECB/PKCS1Padding";
    private static final String AES = "AES/CBC/PKCS5Padding";

    private String key;
    private String iv;
    private String data;

    private DigitalEnvelope(String key, String iv, String data) {
        this.key = key;
        this.iv = iv;
        this.data = data;
    }

    /**
     * @param plain 明文
     * @param derPk 接收方公钥，DER 编码（见 RSACrypto.pkToDerPk）
     */
    public static DigitalEnvelope generate(String plain, byte[] derPk) {
        try {
            SecureRandom random = new SecureRandom();
            // Each envelope gets a fresh key and IV, so sealing the same text twice gives
            // different ciphertexts.
            byte[] aesKey = new byte[16];
            byte[] ivBytes = new byte[16];
            random.nextBytes(aesKey);
            random.nextBytes(ivBytes);

            Cipher aes = Cipher.getInstance(AES);
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(ivBytes));
            // PKCS5 padding rounds up to a full 16-byte block: 5 bytes of plain text give 16 bytes
            // of data, and 16 bytes give 32.
            byte[] encryptedData = aes.doFinal(plain.getBytes("UTF-8"));

            Cipher rsa = Cipher.getInstance(RSA);
            // derPk must be a bare PKCS#1 RSAPublicKey in DER, not X.509 SubjectPublicKeyInfo,
            // because derToPublicKey parses that structure directly.
            rsa.init(Cipher.ENCRYPT_MODE, RSACrypto.derToPublicKey(derPk));
            byte[] encryptedKey = rsa.doFinal(aesKey);

            return new DigitalEnvelope(ByteArrayUtil.bytesToHexString(encryptedKey),
                    ByteArrayUtil.bytesToHexString(ivBytes), ByteArrayUtil.bytesToHexString(encryptedData));
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot seal digital envelope", e);
        }
    }

    public static DigitalEnvelope parse(String json) {
        try {
            JSONObject object = new JSONObject(json);
            // getString throws when a name is missing, so key, iv and data are all required; their
            // hex content is not checked until getPlaintext.
            return new DigitalEnvelope(object.getString("key"), object.getString("iv"), object.getString("data"));
        } catch (JSONException e) {
            throw new IllegalArgumentException("not a digital envelope: " + json, e);
        }
    }

    /**
     * 以私钥打开信封
     *
     * @param keyId 密钥对标识，私钥生成时以它经 DESCrypto 加密
     * @param privateKey 加密后的 PKCS#8 私钥
     */
    public String getPlaintext(Context context, String keyId, byte[] privateKey) {
        try {
            // The key id must be the same one used when the private key was protected; a different
            // id fails here and is rethrown as IllegalArgumentException.
            byte[] pkcs8 = DESCrypto.decrypt(context, keyId, privateKey);
            PrivateKey vk = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8));

            Cipher rsa = Cipher.getInstance(RSA);
            rsa.init(Cipher.DECRYPT_MODE, vk);
            // Recovers the 16-byte AES key, which works only if this private key matches the
            // public key that sealed the envelope.
            byte[] aesKey = rsa.doFinal(ByteArrayUtil.hexStringToBytes(key));

            Cipher aes = Cipher.getInstance(AES);
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"),
                    new IvParameterSpec(ByteArrayUtil.hexStringToBytes(iv)));
            return new String(aes.doFinal(ByteArrayUtil.hexStringToBytes(data)), "UTF-8");
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot open digital envelope", e);
        }
    }

    @Override
    public String toString() {
        try {
            // Writes the same three names that parse reads, so toString and parse round-trip.
            return new JSONObject().put("key", key).put("iv", iv).put("data", data).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
