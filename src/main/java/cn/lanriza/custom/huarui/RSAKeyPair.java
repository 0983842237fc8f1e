package cn.lanriza.custom.huarui;

/**
 * RSA 密钥对，由 union-jni 的 generateKeyPair 生成
 */
public class RSAKeyPair {

    /**
     * Both keys are hex strings. The private key can only be used after DESCrypto.decrypt with the
     * key-pair identifier, on the same device and app.
     */
    private String publicKey;
    private String privateKey;

    /**
     * @param publicKey 公钥模数，十六进制字符串
     * @param privateKey 私钥（PKCS#8，经 DESCrypto 以密钥对标识加密），十六进制字符串
     */
    public RSAKeyPair(String publicKey, String privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public String getPrivateKey() {
        return privateKey;
    }
}
