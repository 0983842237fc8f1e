/*
 * A single-method contract that turns plaintext keyboard input into an encrypted string.
 */
package cn.lanriza.keyboard.security;

/**
 * 安全键盘输入的加密接口
 */
public interface UnionPINCrypto {

    String encrypt(String plaintext);
}
