/*
 * Checks UnionCommonPINCrypto for each pairing of PIN type and fill mode in FORMS, with both RSA
 * and SM2. Each test generates a real key pair, encrypts with only the public part given as hex,
 * and decrypts the hex cipher with the private part. pinOf then removes the fill and recovers the
 * PIN, asserting the block layout as it goes. An empty PIN and SM2 keys of the wrong length are
 * expected to give an empty string.
 */
package cn.lanriza;

import static cn.lanriza.keyboard.security.UnionCommonPINCrypto.*;
import static org.junit.Assert.*;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.math.ec.ECPoint;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;

import cn.lanriza.custom.huarui.UnionEnc;
import cn.lanriza.keyboard.security.UnionCommonPINCrypto;

/** PIN encryption for RSA and SM2, login/pay, fixed fill/XOR: the private key holder gets the PIN back. */
@RunWith(RobolectricTestRunner.class)
public class UnionCommonPINCryptoTest {

    /**
     * Each login/pay and fixed/XOR combination, run once per algorithm.
     */
    private static final int[][] FORMS = {
            {PIN_TYPE_LOGIN, FILL_MODE_FIX}, {PIN_TYPE_PAY, FILL_MODE_FIX},
            {PIN_TYPE_PAY, FILL_MODE_XOR}, {PIN_TYPE_LOGIN, FILL_MODE_XOR}};

    /** the PIN from a decrypted block: XOR = factor + (block ^ factor); login = len + bytes + FF; pay = "0"+len+digits+F */
    private static String pinOf(byte[] block, int pinType, int fillMode) {
        // An XOR block is two equal halves, the factor and then the PIN block XORed with it;
        // XORing the halves back together gives the PIN block, so a 64-byte decrypted login block
        // becomes 32 bytes.
        if (fillMode == FILL_MODE_XOR) {
            byte[] plain = new byte[block.length / 2];
            for (int i = 0; i < plain.length; i++) plain[i] = (byte) (block[i] ^ block[plain.length + i]);
            block = plain;
        }
        if (pinType == PIN_TYPE_LOGIN) {
            assertEquals(32, block.length);
            assertEquals((byte) 0xFF, block[31]);
            // Login layout: byte 0 holds the length, the PIN bytes follow and byte 31 is 0xFF; for
            // "pass W0rd" byte 0 is 9 and bytes 1 to 9 are the PIN.
            return new String(block, 1, block[0]);
        }
        String hex = UnionEnc.bytesToHexString(block);
        assertEquals(16, hex.length());
        assertTrue(hex.endsWith("FF"));
        // Pay layout is 8 bytes, or 16 hex digits: the first two digits give the PIN length and
        // the digits follow; for "123456" the hex starts 06123456, so parseInt gives 6 and
        // substring(2, 8) is the PIN.
        return hex.substring(2, 2 + Integer.parseInt(hex.substring(0, 2), 16));
    }

    @Test
    public void rsa_everyFormRecoverableWithPrivateKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keyPair = generator.generateKeyPair();
        // %0256x pads the 1024-bit modulus to 256 hex digits, so a modulus whose top nibble is
        // zero keeps its full length.
        String modulus = String.format("%0256x", ((RSAPublicKey) keyPair.getPublic()).getModulus());
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
        for (int[] form : FORMS) {
            String pin = form[0] == PIN_TYPE_LOGIN ? "pass W0rd" : "123456";
            String cipher = new UnionCommonPINCrypto(ALGORITHM_TYPE_RSA, modulus, form[0], form[1]).encrypt(pin);
            // 256 hex digits are the 128 bytes of one RSA-1024 block.
            assertEquals(256, cipher.length());
            assertEquals(pin, pinOf(rsa.doFinal(UnionEnc.hexStringToBytes(cipher)), form[0], form[1]));
        }
        // a key already in DER form is used as it is
        String der = "30818902818100" + modulus + "0203010001";
        String cipher = new UnionCommonPINCrypto(ALGORITHM_TYPE_RSA, der, PIN_TYPE_PAY, FILL_MODE_FIX).encrypt("8888");
        assertEquals("8888", pinOf(rsa.doFinal(UnionEnc.hexStringToBytes(cipher)), PIN_TYPE_PAY, FILL_MODE_FIX));
        // An empty PIN gives an empty string instead of a cipher.
        assertEquals("", new UnionCommonPINCrypto(ALGORITHM_TYPE_RSA, modulus, PIN_TYPE_PAY, FILL_MODE_FIX).encrypt(""));
    }

    @Test
    public void sm2_everyFormRecoverableWithPrivateKey_wrongKeyLengthGivesEmpty() {
        X9ECParameters curve = GMNamedCurves.getByName("sm2p256v1");
        ECDomainParameters domain = new ECDomainParameters(curve.getCurve(), curve.getG(), curve.getN(), curve.getH());
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(domain, new SecureRandom()));
        AsymmetricCipherKeyPair keyPair = generator.generateKeyPair();
        // normalize gives affine coordinates, and each is padded to 64 hex digits, so pk is the
        // 128-digit X followed by Y with no leading point-format byte.
        ECPoint q = ((ECPublicKeyParameters) keyPair.getPublic()).getQ().normalize();
        String pk = String.format("%064x%064x", q.getAffineXCoord().toBigInteger(), q.getAffineYCoord().toBigInteger());
        // Decryption takes the cipher in C1C3C2 order; a cipher in another layout fails with
        // InvalidCipherTextException, which the loop turns into an AssertionError.
        SM2Engine sm2 = new SM2Engine(SM2Engine.Mode.C1C3C2);
        sm2.init(false, keyPair.getPrivate());
        for (int[] form : FORMS) {
            String pin = form[0] == PIN_TYPE_LOGIN ? "abc123" : "654321";
            byte[] cipher = UnionEnc.hexStringToBytes(new UnionCommonPINCrypto(ALGORITHM_TYPE_SM2, pk, form[0], form[1]).encrypt(pin));
            try {
                assertEquals(pin, pinOf(sm2.processBlock(cipher, 0, cipher.length), form[0], form[1]));
            } catch (org.bouncycastle.crypto.InvalidCipherTextException e) {
                throw new AssertionError(e);
            }
        }
        // Dropping two hex digits or adding two gives a 126- or 130-digit key; both are expected
        // to return an empty string rather than throw.
        assertEquals("", new UnionCommonPINCrypto(ALGORITHM_TYPE_SM2, pk.substring(2), PIN_TYPE_PAY, FILL_MODE_FIX).encrypt("123456"));
        assertEquals("", new UnionCommonPINCrypto(ALGORITHM_TYPE_SM2, pk + "00", PIN_TYPE_PAY, FILL_MODE_XOR).encrypt("123456"));
    }
}
