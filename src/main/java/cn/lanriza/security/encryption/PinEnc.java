/*
 * Eight public entry points each pair a login or pay PIN block builder, an optional XOR mask step
 * and an RSA or SM2 cipher, then hex-encode the result. Data always flows pin, then block, then
 * mask if any, then cipher, then hex. One shared SecureRandom supplies both the XOR factor and
 * SM2's randomness. Failures inside either cipher are rethrown as IllegalArgumentException.
 */
package cn.lanriza.security.encryption;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;

import cn.lanriza.foundation.util.ByteArrayUtil;

/**
 * PIN 加密，结果为十六进制字符串。PIN 块：
 * <ul>
 * <li>登录密码定长填充（A）：32 字节，长度(1) + UTF-8 密码 + 0xFF 填充；</li>
 * <li>支付密码定长填充（B）：8 字节，"0" + 长度(1 位十六进制) + 数字 + "F" 填充；</li>
 * <li>异或（C 支付、D 登录）：随机因子 R + (定长块 XOR R)，R 与定长块等长。</li>
 * </ul>
 * RSA 以 PKCS#1 v1.5 加密 PIN 块，SM2 以 C1C3C2 格式加密（曲线 sm2p256v1）。
 */
public class PinEnc {

    private static final SecureRandom RANDOM = new SecureRandom();

    /** 登录密码，定长填充 */
    public static String rsaEncA(String pin, String derPk) {
        return rsa(loginBlock(pin), derPk);
    }

    /** 支付密码，定长填充 */
    public static String rsaEncB(String pin, String derPk) {
        return rsa(payBlock(pin), derPk);
    }

    /** 支付密码，异或 */
    public static String rsaEncC(String pin, String derPk) {
        return rsa(xor(payBlock(pin)), derPk);
    }

    /** 登录密码，异或 */
    public static String rsaEncD(String pin, String derPk) {
        return rsa(xor(loginBlock(pin)), derPk);
    }

    public static String sm2EncA(String pin, String x, String y) {
        return sm2(loginBlock(pin), x, y);
    }

    public static String sm2EncB(String pin, String x, String y) {
        return sm2(payBlock(pin), x, y);
    }

    public static String sm2EncC(String pin, String x, String y) {
        return sm2(xor(payBlock(pin)), x, y);
    }

    public static String sm2EncD(String pin, String x, String y) {
        return sm2(xor(loginBlock(pin)), x, y);
    }

    /**
     * Byte 0 holds the length and bytes 1 to n hold the PIN; for example, "abc" gives 03 61 62 63
     * followed by 28 bytes of FF. A PIN longer than 31 UTF-8 bytes makes arraycopy throw
     * IndexOutOfBoundsException.
     */
    private static byte[] loginBlock(String pin) {
        byte[] bytes = pin.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        byte[] block = new byte[32];
        Arrays.fill(block, (byte) 0xFF);
        block[0] = (byte) bytes.length;
        System.arraycopy(bytes, 0, block, 1, bytes.length);
        return block;
    }

    private static byte[] payBlock(String pin) {
        // The length is written with toHexString, so "123456" becomes "06123456FFFFFFFF": 16 hex
        // characters, or 8 bytes. The loop only pads and never truncates, so a PIN of 15 or more
        // characters gives a block longer than 16.
        StringBuilder block = new StringBuilder("0").append(Integer.toHexString(pin.length())).append(pin);
        while (block.length() < 16) {
            block.append('F');
        }
        return ByteArrayUtil.hexStringToBytes(block.toString());
    }

    private static byte[] xor(byte[] block) {
        // The output is twice the block length, with the random factor R first and block XOR R
        // second, so XORing the two halves restores the block; a login block becomes 64 bytes and
        // a pay block 16.
        byte[] out = new byte[block.length * 2];
        byte[] factor = new byte[block.length];
        RANDOM.nextBytes(factor);
        for (int i = 0; i < block.length; i++) {
            out[i] = factor[i];
            out[block.length + i] = (byte) (block[i] ^ factor[i]);
        }
        return out;
    }

    private static String rsa(byte[] block, String derPk) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            // Here derPk arrives as a hex string, unlike DigitalEnvelope, which takes raw DER
            // bytes, so it is converted to bytes before parsing.
            cipher.init(Cipher.ENCRYPT_MODE, RSACrypto.derToPublicKey(ByteArrayUtil.hexStringToBytes(derPk)));
            return ByteArrayUtil.bytesToHexString(cipher.doFinal(block));
        } catch (Exception e) {
            throw new IllegalArgumentException("RSA PIN encryption failed", e);
        }
    }

    private static String sm2(byte[] block, String x, String y) {
        try {
            // x and y are the public point's coordinates, given as hex and parsed as base-16
            // integers on curve sm2p256v1.
            X9ECParameters curve = GMNamedCurves.getByName("sm2p256v1");
            ECDomainParameters domain = new ECDomainParameters(curve.getCurve(), curve.getG(), curve.getN(), curve.getH());
            ECPublicKeyParameters pk = new ECPublicKeyParameters(
                    curve.getCurve().createPoint(new BigInteger(x, 16), new BigInteger(y, 16)), domain);
            SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
            engine.init(true, new ParametersWithRandom(pk, RANDOM));
            // In C1C3C2 order the ciphertext is the uncompressed ephemeral point (65 bytes), the
            // 32-byte digest, then the encrypted block, so a 32-byte login block yields 129 bytes,
            // or 258 hex characters.
            return ByteArrayUtil.bytesToHexString(engine.processBlock(block, 0, block.length));
        } catch (Exception e) {
            throw new IllegalArgumentException("SM2 PIN encryption failed", e);
        }
    }
}
