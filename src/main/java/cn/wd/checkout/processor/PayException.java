/*
 * A checked exception with a readable reason, thrown by PayRequest's constructor when the channel
 * or the credentials are missing.
 */
package cn.wd.checkout.processor;

/**
 * 支付请求无法构造时抛出
 */
public class PayException extends Exception {

    public PayException(String message) {
        super(message);
    }
}
