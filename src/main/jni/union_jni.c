/*
 * union-jni: the native part of cn.lanriza (UnionEnc and foundation.io.Test), on OpenSSL libcrypto.
 *
 * Keys: RSA with exponent 65537. A public key travels as its modulus in upper-case hex. A private
 * key leaves this library only as PKCS#8 DER encrypted by cn.lanriza.security.encryption.DESCrypto
 * under the key pair's id (device bound), in hex; signing decrypts it the same way. Signatures are
 * SHA256withRSA (PKCS#1 v1.5) of the text's UTF-8 bytes, upper-case hex.
 */
#include <jni.h>
#include <string.h>
#include <stdlib.h>
#include <openssl/evp.h>
#include <openssl/rsa.h>
#include <openssl/bn.h>
#include <openssl/x509.h>
#include <openssl/crypto.h>
#include <openssl/core_names.h>
#include <openssl/param_build.h>

static const char SELF_TEST_DATA[] = "union-jni";

static void throw_new(JNIEnv *env, const char *cls, const char *msg) {
    if ((*env)->ExceptionCheck(env)) return;
    jclass c = (*env)->FindClass(env, cls);
    if (c) (*env)->ThrowNew(env, c, msg);
}

static char *to_hex(const unsigned char *buf, size_t len) {
    static const char digits[] = "0123456789ABCDEF";
    char *hex = malloc(len * 2 + 1);
    for (size_t i = 0; i < len; i++) {
        hex[2 * i] = digits[buf[i] >> 4];
        hex[2 * i + 1] = digits[buf[i] & 0xF];
    }
    hex[len * 2] = 0;
    return hex;
}

/* hex (either case) to bytes; NULL on odd length or a non-hex character */
static unsigned char *from_hex(const char *hex, size_t *len) {
    size_t n = strlen(hex);
    if (n % 2) return NULL;
    unsigned char *buf = malloc(n / 2 + 1);
    for (size_t i = 0; i < n / 2; i++) {
        int hi = OPENSSL_hexchar2int((unsigned char) hex[2 * i]);
        int lo = OPENSSL_hexchar2int((unsigned char) hex[2 * i + 1]);
        if (hi < 0 || lo < 0) { free(buf); return NULL; }
        buf[i] = (unsigned char) (hi << 4 | lo);
    }
    *len = n / 2;
    return buf;
}

static jbyteArray to_jbytes(JNIEnv *env, const unsigned char *buf, size_t len) {
    jbyteArray arr = (*env)->NewByteArray(env, (jsize) len);
    if (arr) (*env)->SetByteArrayRegion(env, arr, 0, (jsize) len, (const jbyte *) buf);
    return arr;
}

/* the String's UTF-8 bytes (String.getBytes("UTF-8")), malloc'd; NULL with an exception pending */
static unsigned char *utf8_of(JNIEnv *env, jstring str, size_t *len) {
    jmethodID get = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, str), "getBytes", "(Ljava/lang/String;)[B");
    jbyteArray bytes = (jbyteArray) (*env)->CallObjectMethod(env, str, get, (*env)->NewStringUTF(env, "UTF-8"));
    if (!bytes || (*env)->ExceptionCheck(env)) return NULL;
    *len = (size_t) (*env)->GetArrayLength(env, bytes);
    unsigned char *buf = malloc(*len + 1);
    (*env)->GetByteArrayRegion(env, bytes, 0, (jsize) *len, (jbyte *) buf);
    return buf;
}

/* DESCrypto.encrypt / decrypt(context, keyName, data) */
static jbyteArray des(JNIEnv *env, const char *method, jobject context, jstring keyName, jbyteArray data) {
    jclass cls = (*env)->FindClass(env, "cn/lanriza/security/encryption/DESCrypto");
    if (!cls) return NULL;
    jmethodID mid = (*env)->GetStaticMethodID(env, cls, method, "(Landroid/content/Context;Ljava/lang/String;[B)[B");
    if (!mid) return NULL;
    return (jbyteArray) (*env)->CallStaticObjectMethod(env, cls, mid, context, keyName, data);
}

static EVP_PKEY *generate_rsa(int bits) {
    EVP_PKEY *pkey = NULL;
    EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new_id(EVP_PKEY_RSA, NULL);
    if (ctx && EVP_PKEY_keygen_init(ctx) > 0 && EVP_PKEY_CTX_set_rsa_keygen_bits(ctx, bits) > 0)
        EVP_PKEY_keygen(ctx, &pkey);
    EVP_PKEY_CTX_free(ctx);
    return pkey;
}

/* modulus bytes, big-endian without sign byte */
static unsigned char *modulus_of(EVP_PKEY *pkey, size_t *len) {
    BIGNUM *n = NULL;
    if (EVP_PKEY_get_bn_param(pkey, OSSL_PKEY_PARAM_RSA_N, &n) <= 0) return NULL;
    *len = BN_num_bytes(n);
    unsigned char *buf = malloc(*len);
    BN_bn2bin(n, buf);
    BN_free(n);
    return buf;
}

/* public key from modulus hex and exponent 65537; NULL if the hex is not a modulus */
static EVP_PKEY *public_from_modulus(const char *hex) {
    EVP_PKEY *pkey = NULL;
    BIGNUM *n = NULL, *e = BN_new();
    OSSL_PARAM_BLD *bld = OSSL_PARAM_BLD_new();
    OSSL_PARAM *params = NULL;
    EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new_from_name(NULL, "RSA", NULL);
    if (*hex && BN_hex2bn(&n, hex) == (int) strlen(hex) && !BN_is_zero(n) && BN_set_word(e, 65537)
            && OSSL_PARAM_BLD_push_BN(bld, OSSL_PKEY_PARAM_RSA_N, n)
            && OSSL_PARAM_BLD_push_BN(bld, OSSL_PKEY_PARAM_RSA_E, e)
            && (params = OSSL_PARAM_BLD_to_param(bld)) != NULL
            && EVP_PKEY_fromdata_init(ctx) > 0)
        EVP_PKEY_fromdata(ctx, &pkey, EVP_PKEY_PUBLIC_KEY, params);
    EVP_PKEY_CTX_free(ctx);
    OSSL_PARAM_free(params);
    OSSL_PARAM_BLD_free(bld);
    BN_free(n);
    BN_free(e);
    return pkey;
}

/* SHA256withRSA; returns malloc'd signature or NULL */
static unsigned char *sign_data(EVP_PKEY *pkey, const unsigned char *data, size_t len, size_t *sig_len) {
    unsigned char *sig = NULL;
    EVP_MD_CTX *md = EVP_MD_CTX_new();
    if (EVP_DigestSignInit(md, NULL, EVP_sha256(), NULL, pkey) > 0
            && EVP_DigestSign(md, NULL, sig_len, data, len) > 0) {
        sig = malloc(*sig_len);
        if (EVP_DigestSign(md, sig, sig_len, data, len) <= 0) { free(sig); sig = NULL; }
    }
    EVP_MD_CTX_free(md);
    return sig;
}

static int verify_data(EVP_PKEY *pkey, const unsigned char *data, size_t len, const unsigned char *sig, size_t sig_len) {
    EVP_MD_CTX *md = EVP_MD_CTX_new();
    int ok = EVP_DigestVerifyInit(md, NULL, EVP_sha256(), NULL, pkey) > 0
            && EVP_DigestVerify(md, sig, sig_len, data, len) == 1;
    EVP_MD_CTX_free(md);
    return ok;
}

static int verify_hex(const unsigned char *src, size_t src_len, const char *sign_hex, const char *pk_hex) {
    size_t sig_len = 0;
    int ok = 0;
    unsigned char *sig = from_hex(sign_hex, &sig_len);
    EVP_PKEY *pkey = public_from_modulus(pk_hex);
    if (sig && pkey) ok = verify_data(pkey, src, src_len, sig, sig_len);
    EVP_PKEY_free(pkey);
    free(sig);
    return ok;
}

/* RSAKeyPair(modulus hex, DES-encrypted PKCS#8 hex) */
static jobject generate_key_pair(JNIEnv *env, jobject context, jstring keyId, jint keyLen) {
    jobject result = NULL;
    EVP_PKEY *pkey = generate_rsa(keyLen);
    if (!pkey) { throw_new(env, "java/lang/IllegalArgumentException", "RSA key generation failed"); return NULL; }
    size_t mod_len = 0;
    unsigned char *mod = modulus_of(pkey, &mod_len);
    PKCS8_PRIV_KEY_INFO *p8 = EVP_PKEY2PKCS8(pkey);
    unsigned char *der = NULL;
    int der_len = p8 ? i2d_PKCS8_PRIV_KEY_INFO(p8, &der) : -1;
    if (mod && der_len > 0) {
        jbyteArray wrapped = des(env, "encrypt", context, keyId, to_jbytes(env, der, der_len));
        if (wrapped) {
            jsize wlen = (*env)->GetArrayLength(env, wrapped);
            jbyte *w = (*env)->GetByteArrayElements(env, wrapped, NULL);
            char *pk_hex = to_hex(mod, mod_len), *vk_hex = to_hex((unsigned char *) w, wlen);
            (*env)->ReleaseByteArrayElements(env, wrapped, w, JNI_ABORT);
            jclass cls = (*env)->FindClass(env, "cn/lanriza/custom/huarui/RSAKeyPair");
            jmethodID ctor = cls ? (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;Ljava/lang/String;)V") : NULL;
            if (ctor) result = (*env)->NewObject(env, cls, ctor, (*env)->NewStringUTF(env, pk_hex), (*env)->NewStringUTF(env, vk_hex));
            free(pk_hex);
            free(vk_hex);
        }
    } else {
        throw_new(env, "java/lang/IllegalStateException", "RSA key export failed");
    }
    OPENSSL_clear_free(der, der_len > 0 ? der_len : 0);
    PKCS8_PRIV_KEY_INFO_free(p8);
    free(mod);
    EVP_PKEY_free(pkey);
    return result;
}

/* signature hex of src with the DES-encrypted private key vk_hex of key pair keyId */
static jstring sign_with(JNIEnv *env, jobject context, jstring keyId, const unsigned char *src, size_t src_len,
        const char *vk_hex) {
    size_t wlen = 0;
    unsigned char *wrapped = from_hex(vk_hex, &wlen);
    if (!wrapped || wlen == 0) {
        free(wrapped);
        throw_new(env, "java/lang/IllegalArgumentException", "no private key");
        return NULL;
    }
    jbyteArray der = des(env, "decrypt", context, keyId, to_jbytes(env, wrapped, wlen));
    free(wrapped);
    if (!der) return NULL;  /* DESCrypto threw: wrong key id or device */
    jsize der_len = (*env)->GetArrayLength(env, der);
    jbyte *d = (*env)->GetByteArrayElements(env, der, NULL);
    const unsigned char *p = (const unsigned char *) d;
    EVP_PKEY *pkey = d2i_AutoPrivateKey(NULL, &p, der_len);
    (*env)->ReleaseByteArrayElements(env, der, d, JNI_ABORT);
    size_t sig_len = 0;
    unsigned char *sig = pkey ? sign_data(pkey, src, src_len, &sig_len) : NULL;
    EVP_PKEY_free(pkey);
    if (!sig) { throw_new(env, "java/lang/IllegalArgumentException", "RSA sign failed"); return NULL; }
    char *hex = to_hex(sig, sig_len);
    jstring result = (*env)->NewStringUTF(env, hex);
    free(hex);
    free(sig);
    return result;
}

JNIEXPORT jobject JNICALL Java_cn_lanriza_custom_huarui_UnionEnc_generateKeyPair(
        JNIEnv *env, jclass cls, jobject context, jstring keyId, jint keyLen) {
    return generate_key_pair(env, context, keyId, keyLen);
}

JNIEXPORT jstring JNICALL Java_cn_lanriza_custom_huarui_UnionEnc_signForHuarui(
        JNIEnv *env, jclass cls, jobject context, jstring keyId, jstring src, jstring privateKey) {
    if (!src || !privateKey) { throw_new(env, "java/lang/NullPointerException", "src or key is null"); return NULL; }
    size_t len = 0;
    unsigned char *s = utf8_of(env, src, &len);
    if (!s) return NULL;
    const char *vk = (*env)->GetStringUTFChars(env, privateKey, NULL);
    jstring result = sign_with(env, context, keyId, s, len, vk);
    free(s);
    (*env)->ReleaseStringUTFChars(env, privateKey, vk);
    return result;
}

JNIEXPORT jboolean JNICALL Java_cn_lanriza_custom_huarui_UnionEnc_verifyForHuarui(
        JNIEnv *env, jclass cls, jstring src, jstring sign, jstring publicKey) {
    if (!src || !sign || !publicKey) { throw_new(env, "java/lang/NullPointerException", "src, sign or key is null"); return JNI_FALSE; }
    size_t len = 0;
    unsigned char *s = utf8_of(env, src, &len);
    if (!s) return JNI_FALSE;
    const char *sig = (*env)->GetStringUTFChars(env, sign, NULL);
    const char *pk = (*env)->GetStringUTFChars(env, publicKey, NULL);
    int ok = verify_hex(s, len, sig, pk);
    free(s);
    (*env)->ReleaseStringUTFChars(env, sign, sig);
    (*env)->ReleaseStringUTFChars(env, publicKey, pk);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/*
 * Self-check of the whole key cycle on this device: makes a key pair under the id
 * "union_jni_self_test" (private key protected through the context), signs, verifies the signature
 * and that changed data fails. Logs "self-test passed" (android.util.Log, tag union-jni) or throws
 * IllegalStateException.
 */
JNIEXPORT void JNICALL Java_cn_lanriza_foundation_io_Test_test(JNIEnv *env, jclass cls, jobject context) {
    jstring keyId = (*env)->NewStringUTF(env, "union_jni_self_test");
    jobject pair = generate_key_pair(env, context, keyId, 1024);
    if (!pair) return;
    jclass pcls = (*env)->GetObjectClass(env, pair);
    jstring pk = (jstring) (*env)->CallObjectMethod(env, pair, (*env)->GetMethodID(env, pcls, "getPublicKey", "()Ljava/lang/String;"));
    jstring vk = (jstring) (*env)->CallObjectMethod(env, pair, (*env)->GetMethodID(env, pcls, "getPrivateKey", "()Ljava/lang/String;"));
    const char *vk_c = (*env)->GetStringUTFChars(env, vk, NULL);
    const unsigned char *data = (const unsigned char *) SELF_TEST_DATA;
    jstring sig = sign_with(env, context, keyId, data, strlen(SELF_TEST_DATA), vk_c);
    (*env)->ReleaseStringUTFChars(env, vk, vk_c);
    if (!sig) return;
    const char *pk_c = (*env)->GetStringUTFChars(env, pk, NULL);
    const char *sig_c = (*env)->GetStringUTFChars(env, sig, NULL);
    int ok = verify_hex(data, strlen(SELF_TEST_DATA), sig_c, pk_c)
            && !verify_hex((const unsigned char *) "union-jnj", strlen("union-jnj"), sig_c, pk_c);
    (*env)->ReleaseStringUTFChars(env, pk, pk_c);
    (*env)->ReleaseStringUTFChars(env, sig, sig_c);
    if (!ok) { throw_new(env, "java/lang/IllegalStateException", "union-jni self-test failed"); return; }
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = log ? (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I") : NULL;
    if (info) (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "union-jni"),
            (*env)->NewStringUTF(env, OpenSSL_version(OPENSSL_VERSION)));
    if (info) (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "union-jni"),
            (*env)->NewStringUTF(env, "self-test passed"));
}

/*
 * Known-answer material for checking the native crypto from Java: "input" (the bytes "union-jni"),
 * "md5" (its MD5), "publicKey" (modulus of a fresh 1024-bit key) and "signature" (SHA256withRSA of
 * input under that key), in a java.util.HashMap.
 */
JNIEXPORT jobject JNICALL Java_cn_lanriza_foundation_io_Test_testReturnMap(JNIEnv *env, jclass cls) {
    const unsigned char *input = (const unsigned char *) SELF_TEST_DATA;
    size_t input_len = strlen(SELF_TEST_DATA), mod_len = 0, sig_len = 0;
    unsigned char md5[EVP_MAX_MD_SIZE];
    unsigned int md5_len = 0;
    EVP_PKEY *pkey = generate_rsa(1024);
    unsigned char *mod = pkey ? modulus_of(pkey, &mod_len) : NULL;
    unsigned char *sig = pkey ? sign_data(pkey, input, input_len, &sig_len) : NULL;
    EVP_PKEY_free(pkey);
    if (!mod || !sig || !EVP_Digest(input, input_len, md5, &md5_len, EVP_md5(), NULL)) {
        free(mod);
        free(sig);
        throw_new(env, "java/lang/IllegalStateException", "union-jni self-test failed");
        return NULL;
    }
    jclass mcls = (*env)->FindClass(env, "java/util/HashMap");
    jobject map = (*env)->NewObject(env, mcls, (*env)->GetMethodID(env, mcls, "<init>", "()V"));
    jmethodID put = (*env)->GetMethodID(env, mcls, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    (*env)->CallObjectMethod(env, map, put, (*env)->NewStringUTF(env, "input"), to_jbytes(env, input, input_len));
    (*env)->CallObjectMethod(env, map, put, (*env)->NewStringUTF(env, "md5"), to_jbytes(env, md5, md5_len));
    (*env)->CallObjectMethod(env, map, put, (*env)->NewStringUTF(env, "publicKey"), to_jbytes(env, mod, mod_len));
    (*env)->CallObjectMethod(env, map, put, (*env)->NewStringUTF(env, "signature"), to_jbytes(env, sig, sig_len));
    free(mod);
    free(sig);
    return map;
}
