/*
 * Encrypts a PIN with the public key given at construction, choosing one of eight PinEnc routines
 * from three settings: algorithm (RSA or SM2), PIN type (login or pay) and fill mode (fixed or
 * XOR). The constructor uppercases the key and, for RSA, wraps a bare modulus in fixed prefix and
 * suffix text. The SM2 branch splits the key into two 64-character halves. Empty PINs, and SM2
 * keys that are not exactly 128 characters long, give an empty string.
 */
package cn.lanriza.keyboard.security;

import cn.lanriza.security.encryption.PinEnc;

/**
 * 标准PIN密码加密
 *
 */
public class UnionCommonPINCrypto implements UnionPINCrypto {

    public static final int ALGORITHM_TYPE_RSA = 101;
    public static final int ALGORITHM_TYPE_SM2 = 102;

    public static final int PIN_TYPE_LOGIN = 201;
    public static final int PIN_TYPE_PAY = 202;

    public static final int FILL_MODE_FIX = 301;
    public static final int FILL_MODE_XOR = 302;

    private int algorithmType;
    private String pk;
    private int pinType;
    private int fillMode;

    /**
     *
     * @param algorithmType 算法类型，101 RSA，102 SM2
     * @param pk 公钥，Modulus，十六进制字符串
     * @param pinType PIN类型，201 登录密码，202 支付密码
     * @param fillMode 填充方式，301 定长填充，302 异或
     */
    public UnionCommonPINCrypto(int algorithmType, String pk, int pinType, int fillMode) {
        String pkUpperCase = pk.toUpperCase();

        this.algorithmType = algorithmType;
        if (algorithmType == ALGORITHM_TYPE_RSA) {
            // The key is wrapped only when it lacks the prefix or the suffix, so an already
            // wrapped key is kept as it is and never wrapped twice.
            if (pkUpperCase.startsWith("30818902818100") && pkUpperCase.endsWith("0203010001")) {
                this.pk = pkUpperCase;
            } else {
                this.pk = "30818902818100" + pkUpperCase + "0203010001";
            }
        } else {
            this.pk = pkUpperCase;
        }

        this.pinType = pinType;
        this.fillMode = fillMode;
    }

    private String getCipher(String pin) {
        // Null or empty PINs return an empty string before any key or mode is checked.
        if (pin == null || "".equals(pin)) {
            return "";
        }

        if (algorithmType == ALGORITHM_TYPE_RSA) {
            if (pinType == PIN_TYPE_LOGIN) {
                if (fillMode == FILL_MODE_FIX) {
                    pin = PinEnc.rsaEncA(pin, pk);
                } else if (fillMode == FILL_MODE_XOR) {
                    pin = PinEnc.rsaEncD(pin, pk);
                }
            } else if (pinType == PIN_TYPE_PAY) {
                if (fillMode == FILL_MODE_FIX) {
                    pin = PinEnc.rsaEncB(pin, pk);
                } else if (fillMode == FILL_MODE_XOR) {
                    pin = PinEnc.rsaEncC(pin, pk);
                }
            }
        } else if (algorithmType == ALGORITHM_TYPE_SM2) {
            // An SM2 key of any length other than 128 hex characters, for example a 130-character
            // key, yields an empty string.
            if (pk.length() != 128) {
                return "";
            }

            // The first 64 characters are passed as x and the last 64 as y to every SM2 routine.
            String x = pk.substring(0, 64);
            String y = pk.substring(64, 128);

            if (pinType == PIN_TYPE_LOGIN) {
                if (fillMode == FILL_MODE_FIX) {
                    pin = PinEnc.sm2EncA(pin, x, y);
                } else if (fillMode == FILL_MODE_XOR) {
                    pin = PinEnc.sm2EncD(pin, x, y);
                }
            } else if (pinType == PIN_TYPE_PAY) {
                if (fillMode == FILL_MODE_FIX) {
                    pin = PinEnc.sm2EncB(pin, x, y);
                } else if (fillMode == FILL_MODE_XOR) {
                    pin = PinEnc.sm2EncC(pin, x, y);
                }
            }
        }

        return pin;
    }

    @Override
    public String encrypt(String plaintext) {
        return getCipher(plaintext);
    }

}
