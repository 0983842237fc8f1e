package cn.wd.checkout.api;

/**
 * 回调结果的基类型（支付结果为 WDPayResult）
 */
public interface WDResult {
}
