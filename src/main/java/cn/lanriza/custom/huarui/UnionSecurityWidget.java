/*
 * Runs a key exchange followed by signing and envelope encryption, keeping every key in UnionEnc's
 * encrypted store under four fixed names. The calls must come in order. loadInitialPublicKey
 * stores the initial public key and creates the app key pair once.
 * digitalEnvelopeEncryptAppPublicKey seals the app public key with the initial key.
 * digitalEnvelopeDecryptCsspPublicKey opens the reply with the app private key and stores the CSSP
 * key, which verify needs and encryptDigitalEnvelope prefers. reset blanks all four entries, after
 * which getInitializationState reports false.
 */
package cn.lanriza.custom.huarui;

import android.content.Context;

public class UnionSecurityWidget {

    public static final String UNION_INITIAL_PK = "union_initial_pk";
    public static final String UNION_APP_PK = "union_app_pk";
    public static final String UNION_APP_VK = "union_app_vk";
    public static final String UNION_CSSP_PK = "union_cssp_pk";

    public static void saveData(Context context, String key, String value) {
        // The "data_" prefix keeps caller keys apart from the four key names this class stores
        // directly.
        UnionEnc.saveData(context, "data_" + key, value);
    }

    public static String getData(Context context, String key) {
        return UnionEnc.getData(context, "data_" + key);
    }

    /**
     * 加载初始公钥
     * @param pk 公钥
     */
    public static void loadInitialPublicKey(Context context, String pk) {
        UnionEnc.saveData(context, UNION_INITIAL_PK, pk);

        String existVK = UnionEnc.getData(context, UNION_APP_VK);
        // A pair is generated only when no app private key is stored, so loading a new initial key
        // keeps the existing pair.
        if (existVK == null || "".equals(existVK)) {
            // UNION_APP_VK is also the key id passed later when decrypting envelopes and signing,
            // and 1024 is the key length in bits.
            RSAKeyPair keyPair = UnionEnc.generateKeyPair(context, UNION_APP_VK, 1024);
            UnionEnc.saveData(context, UNION_APP_PK, keyPair.getPublicKey());
            UnionEnc.saveData(context, UNION_APP_VK, keyPair.getPrivateKey());
        }
    }

    /**
     * 获取初始化状态
     * @return true：已初始化，false：未初始化
     */
    public static boolean getInitializationState(Context context) {
        String initialPk = UnionEnc.getData(context, UNION_INITIAL_PK);
        String appPK = UnionEnc.getData(context, UNION_APP_PK);
        String appVK = UnionEnc.getData(context, UNION_APP_VK);

        // All three entries must be non-empty. The CSSP key is not part of this check.
        return initialPk != null && !"".equals(initialPk)
                && appPK != null && !"".equals(appPK)
                && appVK != null && !"".equals(appVK);
    }

    /**
     * 重置
     */
    public static void reset(Context context) {
        // Empty strings bypass DES in UnionEnc.saveData, so each entry afterwards reads back as an
        // empty string.
        UnionEnc.saveData(context, UNION_INITIAL_PK, "");
        UnionEnc.saveData(context, UNION_APP_PK, "");
        UnionEnc.saveData(context, UNION_APP_VK, "");
        UnionEnc.saveData(context, UNION_CSSP_PK, "");
    }

    /**
     * 数字信封加密App公钥，加密公钥，使用初始公钥
     * @return json序列化后的字符串
     */
    public static String digitalEnvelopeEncryptAppPublicKey(Context context) {
        String initialPk = UnionEnc.getData(context, UNION_INITIAL_PK);

        String appPK = UnionEnc.getData(context, UNION_APP_PK);

        return UnionEnc.encryptDigitalEnvelope(appPK, initialPk);
    }

    /**
     * 数字信封解密CSSP公钥
     */
    public static void digitalEnvelopeDecryptCsspPublicKey(Context context, String digitalEnvelope) {
        String appVK = UnionEnc.getData(context, UNION_APP_VK);

        // The reply is opened with the app private key, and its plaintext is stored as the CSSP
        // key, which encryptDigitalEnvelope later uses as a hex modulus.
        String csspPK = UnionEnc.decryptDigitalEnvelope(context, UNION_APP_VK, digitalEnvelope, appVK);

        UnionEnc.saveData(context, UNION_CSSP_PK, csspPK);
    }

    /**
     * 数字信封加密，加密公钥，使用CSSP公钥，如果无CSSP公钥，使用初始公钥
     * @return json序列化后的字符串
     */
    public static String encryptDigitalEnvelope(Context context, String plain) {
        String csspPK = UnionEnc.getData(context, UNION_CSSP_PK);
        // Before the CSSP key has been stored, or after reset, envelopes are sealed with the
        // initial public key instead.
        if (csspPK == null || "".equals(csspPK)) {
            csspPK = UnionEnc.getData(context, UNION_INITIAL_PK);
        }

        return UnionEnc.encryptDigitalEnvelope(plain, csspPK);
    }

    /**
     * 数字信封解密
     * @return 明文，字符串
     */
    public static String decryptDigitalEnvelope(Context context, String digitalEnvelope) {
        String appVK = UnionEnc.getData(context, UNION_APP_VK);

        return UnionEnc.decryptDigitalEnvelope(context, UNION_APP_VK, digitalEnvelope, appVK);
    }

    /**
     * 签名
     * @return 字符串
     */
    public static String sign(Context context, String data) {
        String appVK = UnionEnc.getData(context, UNION_APP_VK);

        return UnionEnc.signForHuarui(context, UNION_APP_VK, data, appVK);
    }

    /**
     * 验签
     * @return true：通过，false：失败
     */
    public static boolean verify(Context context, String data, String sign) {
        String csspPK = UnionEnc.getData(context, UNION_CSSP_PK);

        // Verification uses only the CSSP key and does not fall back to the initial key.
        return UnionEnc.verifyForHuarui(data, sign, csspPK);
    }

}
