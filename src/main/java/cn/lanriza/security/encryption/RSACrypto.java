/*
 * Converts between a raw modulus and exponent, their PKCS#1 RSAPublicKey DER encoding, and a JCA
 * PublicKey; PinEnc and DigitalEnvelope both decode keys through derToPublicKey.
 */
package cn.lanriza.security.encryption;

import org.bouncycastle.asn1.pkcs.RSAPublicKey;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

public class RSACrypto {

    /**
     * 由模数和公钥指数构造 DER 编码（PKCS#1 RSAPublicKey）的公钥。
     * 1024 位模数、指数 65537 时即 "30818902818100" + 模数 + "0203010001"。
     */
    public static byte[] pkToDerPk(byte[] modulus, int exponent) {
        try {
            // Signum 1 reads the modulus as positive even when its top bit is set, which is why
            // the DER INTEGER gets a leading zero byte.
            return new RSAPublicKey(new BigInteger(1, modulus), BigInteger.valueOf(exponent)).getEncoded();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * DER 编码（PKCS#1 RSAPublicKey）的公钥转为 PublicKey
     */
    static PublicKey derToPublicKey(byte[] derPk) throws Exception {
        RSAPublicKey pk = RSAPublicKey.getInstance(derPk);
        // The key is rebuilt from modulus and exponent because KeyFactory's encoded public-key
        // spec expects X.509 SubjectPublicKeyInfo, not bare PKCS#1.
        return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(pk.getModulus(), pk.getPublicExponent()));
    }
}
