/*
 * Exercises UnionSecurityWidget and UnionEnc under Robolectric with the application context. The
 * tests cover DES-protected storage in the UnionStore preferences and the one-time creation of the
 * app's RSA key pair from an initial server public key. They also cover digital envelopes in both
 * directions, signing and verifying, and the native self-check that logs under union-jni. Server
 * and CSSP key pairs are made with UnionEnc.generateKeyPair under an id, and the private key only
 * opens envelopes when it is given with that same id. appPk reads back the app public key, which
 * the far side uses to seal replies and check the app's signatures.
 */
package cn.lanriza;

import static org.junit.Assert.*;

import android.content.Context;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Map;

import cn.lanriza.custom.huarui.RSAKeyPair;
import cn.lanriza.custom.huarui.UnionEnc;
import cn.lanriza.custom.huarui.UnionSecurityWidget;
import cn.lanriza.security.encryption.DESCrypto;

/** Storage, key setup, digital envelope, sign/verify and the native self-check (union-jni). */
@RunWith(RobolectricTestRunner.class)
public class UnionSecurityWidgetTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * The app public key as stored under UNION_APP_PK; it reads as empty after reset.
     */
    private String appPk() {
        return UnionEnc.getData(ctx, UnionSecurityWidget.UNION_APP_PK);
    }

    @Test
    public void saveData_storesDesCipherUnderKeyAndReadsBack() {
        UnionSecurityWidget.saveData(ctx, "phone", "13800000000");
        assertEquals("13800000000", UnionSecurityWidget.getData(ctx, "phone"));
        // Values are stored under "data_" plus the caller's key, as upper-case hex; this 11-byte
        // value pads to two 8-byte DES blocks, or 32 hex digits.
        String stored = ctx.getSharedPreferences("UnionStore", Context.MODE_PRIVATE).getString("data_phone", "");
        assertTrue(stored.matches("[0-9A-F]{32}"));
        // the key name is part of the DES key: the same cipher under another name does not give the value
        byte[] cipher = UnionEnc.hexStringToBytes(stored);
        String other;
        // Decrypting under another name either fails its padding, caught as IllegalStateException,
        // or yields different bytes; either way the assertion holds.
        try {
            other = new String(DESCrypto.decrypt(ctx, "data_other", cipher));
        } catch (IllegalStateException badPadding) {
            other = null;
        }
        assertNotEquals("13800000000", other);

        // An empty value reads back as empty, and a key that was never saved also reads as empty,
        // not null.
        UnionSecurityWidget.saveData(ctx, "phone", "");
        assertEquals("", UnionSecurityWidget.getData(ctx, "phone"));
        assertEquals("", UnionSecurityWidget.getData(ctx, "never_saved"));
    }

    @Test
    public void loadInitialPublicKey_makesAppKeyPairOnceUntilReset() {
        // Robolectric gives each test fresh preferences, so nothing is initialised yet.
        assertFalse(UnionSecurityWidget.getInitializationState(ctx));
        RSAKeyPair server = UnionEnc.generateKeyPair(ctx, "server", 1024);
        UnionSecurityWidget.loadInitialPublicKey(ctx, server.getPublicKey());
        assertTrue(UnionSecurityWidget.getInitializationState(ctx));
        String appPk = appPk();
        // The app key is a 1024-bit modulus written as 256 upper-case hex digits.
        assertTrue(appPk.matches("[0-9A-F]{256}"));

        // A second load replaces the stored initial key but keeps the existing app key pair.
        UnionSecurityWidget.loadInitialPublicKey(ctx, "ABCD");
        assertEquals(appPk, appPk());
        assertEquals("ABCD", UnionEnc.getData(ctx, UnionSecurityWidget.UNION_INITIAL_PK));

        // reset clears the initialisation flag and the app key, so the next load creates a new
        // pair.
        UnionSecurityWidget.reset(ctx);
        assertFalse(UnionSecurityWidget.getInitializationState(ctx));
        assertEquals("", appPk());
        UnionSecurityWidget.loadInitialPublicKey(ctx, server.getPublicKey());
        assertNotEquals(appPk, appPk());
    }

    @Test
    public void digitalEnvelopes_openOnlyWithTheRecipientsPrivateKey() {
        RSAKeyPair server = UnionEnc.generateKeyPair(ctx, "server", 1024);
        RSAKeyPair cssp = UnionEnc.generateKeyPair(ctx, "cssp", 1024);
        UnionSecurityWidget.loadInitialPublicKey(ctx, server.getPublicKey());

        String sealedAppPk = UnionSecurityWidget.digitalEnvelopeEncryptAppPublicKey(ctx);
        // The envelope is a JSON object that does not contain the app key in the clear, and only
        // the server's private key opens it.
        assertTrue(sealedAppPk.startsWith("{") && !sealedAppPk.contains(appPk()));
        assertEquals(appPk(), UnionEnc.decryptDigitalEnvelope(ctx, "server", sealedAppPk, server.getPrivateKey()));

        // no CSSP key yet: sealed with the initial key
        String toServer = UnionSecurityWidget.encryptDigitalEnvelope(ctx, "订单 42");
        assertEquals("订单 42", UnionEnc.decryptDigitalEnvelope(ctx, "server", toServer, server.getPrivateKey()));

        // The CSSP key arrives sealed to the app key; once it is stored, outgoing envelopes are
        // sealed to it instead of the initial key.
        UnionSecurityWidget.digitalEnvelopeDecryptCsspPublicKey(ctx, UnionEnc.encryptDigitalEnvelope(cssp.getPublicKey(), appPk()));
        assertEquals(cssp.getPublicKey(), UnionEnc.getData(ctx, UnionSecurityWidget.UNION_CSSP_PK));
        String toCssp = UnionSecurityWidget.encryptDigitalEnvelope(ctx, "amount=100");
        assertEquals("amount=100", UnionEnc.decryptDigitalEnvelope(ctx, "cssp", toCssp, cssp.getPrivateKey()));
        // Opening the CSSP envelope with the server's private key is refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> UnionEnc.decryptDigitalEnvelope(ctx, "server", toCssp, server.getPrivateKey()));
        // a private key only opens with the key id it was made under
        assertThrows(RuntimeException.class,
                () -> UnionEnc.decryptDigitalEnvelope(ctx, "server", toCssp, cssp.getPrivateKey()));

        // Envelopes sealed to appPk are opened by the widget with the app's own private key.
        assertEquals("reply", UnionSecurityWidget.decryptDigitalEnvelope(ctx, UnionEnc.encryptDigitalEnvelope("reply", appPk())));
    }

    @Test
    public void signAndVerify_throughNativeRsa() {
        RSAKeyPair cssp = UnionEnc.generateKeyPair(ctx, "cssp", 1024);
        UnionSecurityWidget.loadInitialPublicKey(ctx, cssp.getPublicKey());

        // sign uses the app's private key and yields one 128-byte block, or 256 hex digits; the
        // app key accepts it and rejects both a changed text and a different key.
        String sign = UnionSecurityWidget.sign(ctx, "amount=100");
        assertTrue(sign.matches("[0-9A-F]{256}"));
        assertTrue(UnionEnc.verifyForHuarui("amount=100", sign, appPk()));
        assertFalse(UnionEnc.verifyForHuarui("amount=101", sign, appPk()));
        assertFalse(UnionEnc.verifyForHuarui("amount=100", sign, cssp.getPublicKey()));

        // verify uses the CSSP key, and there is none before it is delivered
        String csspSign = UnionEnc.signForHuarui(ctx, "cssp", "ok", cssp.getPrivateKey());
        // Until the CSSP key is delivered, verify has no key and returns false even for a correct
        // signature.
        assertFalse(UnionSecurityWidget.verify(ctx, "ok", csspSign));
        UnionSecurityWidget.digitalEnvelopeDecryptCsspPublicKey(ctx, UnionEnc.encryptDigitalEnvelope(cssp.getPublicKey(), appPk()));
        assertTrue(UnionSecurityWidget.verify(ctx, "ok", csspSign));
        assertFalse(UnionSecurityWidget.verify(ctx, "ok!", csspSign));
        // A signature that is not hex gives false rather than an exception.
        assertFalse(UnionSecurityWidget.verify(ctx, "ok", "not hex"));
    }

    @Test
    public void signAndVerify_coverTheTextsUtf8Bytes() throws Exception {
        RSAKeyPair server = UnionEnc.generateKeyPair(ctx, "server", 1024);
        UnionSecurityWidget.loadInitialPublicKey(ctx, server.getPublicKey());
        // The text is non-ASCII and includes a character outside the BMP, so the byte encoding
        // matters; both checks work on its UTF-8 bytes.
        byte[] memo = "memo=好评👍".getBytes(StandardCharsets.UTF_8);

        // A plain JCA SHA256withRSA check with public exponent 65537 must accept the widget's
        // signature, which ties the widget's signing to that scheme over the UTF-8 bytes.
        Signature check = Signature.getInstance("SHA256withRSA");
        check.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(new BigInteger(appPk(), 16), BigInteger.valueOf(65537))));
        check.update(memo);
        assertTrue(check.verify(UnionEnc.hexStringToBytes(UnionSecurityWidget.sign(ctx, "memo=好评👍"))));

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair serverKeys = generator.generateKeyPair();
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(serverKeys.getPrivate());
        signer.update(memo);
        // BigInteger.toString(16) is lower case with no padding, so verifyForHuarui has to accept
        // a modulus in that form as well.
        String modulus = ((RSAPublicKey) serverKeys.getPublic()).getModulus().toString(16);
        assertTrue(UnionEnc.verifyForHuarui("memo=好评👍", UnionEnc.bytesToHexString(signer.sign()), modulus));
    }

    @Test
    public void nativeSelfCheck_runsKeyCycleAndGivesKnownAnswers() {
        // test runs the native key cycle and logs "self-test passed" at INFO under union-jni when
        // it succeeds.
        cn.lanriza.foundation.io.Test.test(ctx);
        assertTrue(ShadowLog.getLogsForTag("union-jni").stream()
                .anyMatch(l -> l.type == Log.INFO && l.msg.equals("self-test passed")));

        // The map holds the input bytes, their MD5, a public key and a signature over the input,
        // and each is checked against the Java implementation.
        Map<String, byte[]> map = cn.lanriza.foundation.io.Test.testReturnMap();
        byte[] input = map.get("input");
        assertEquals("union-jni", new String(input));
        assertEquals(UnionEnc.md5("union-jni"), UnionEnc.bytesToHexString(map.get("md5")));
        String pk = UnionEnc.bytesToHexString(map.get("publicKey"));
        String sign = UnionEnc.bytesToHexString(map.get("signature"));
        assertTrue(UnionEnc.verifyForHuarui("union-jni", sign, pk));
        assertFalse(UnionEnc.verifyForHuarui("union-jnj", sign, pk));
    }
}
