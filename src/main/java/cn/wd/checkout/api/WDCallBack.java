/*
 * A single-method callback that receives a payment or verification outcome once it is known.
 */
package cn.wd.checkout.api;

/**
 * 支付/认证结果回调
 */
public interface WDCallBack {
    void done(WDResult result);
}
