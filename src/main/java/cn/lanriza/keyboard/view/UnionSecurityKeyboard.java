/*
 * Subclasses the keyboard so that every text it exposes or displays is asterisks of the same
 * length as the input. Listener callbacks and field refreshes receive the masked text. getCipher
 * gives the real input, passed through the crypto object when one is set.
 */
package cn.lanriza.keyboard.view;

import android.app.Activity;

import cn.lanriza.keyboard.security.UnionPINCrypto;

/**
 * 安全键盘，显示的输入内容以*代替，可通过getCipher获取加密后的输入
 */
public class UnionSecurityKeyboard extends UnionKeyboard {
    private UnionPINCrypto crypto;

    public UnionSecurityKeyboard(Activity activity, int style, boolean pureNumKeyboard, int maxLength, UnionKeyboardListener listener) {
        super(activity, style, pureNumKeyboard, maxLength, listener);
    }

    // 可选安全设置
    public void setCrypto(UnionPINCrypto crypto) {
        this.crypto = crypto;
    }

    @Override
    public String getPlaintext() {
        String plaintext = super.getPlaintext();
        StringBuilder singBuilder = new StringBuilder();
        // Builds one asterisk per typed character, for example "abc" becomes "***".
        while (singBuilder.length() < plaintext.length()) {
            singBuilder.append("*");
        }
        return singBuilder.toString();
    }

    // 如果没有设置加密类，则返回明文
    public String getCipher() {
        // Reads the superclass buffer directly, because this class's getPlaintext returns only the
        // mask.
        String plaintext = super.getPlaintext();
        return (crypto != null) ? crypto.encrypt(plaintext) : plaintext;
    }
}
