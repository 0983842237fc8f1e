package cn.wd.checkout.api;

/**
 * 请求参数定义
 */
public class WDReqParams {

    /**
     * 支付渠道
     */
    public enum WDChannelTypes {
        /**
         * The constant names are sent as-is in the pay URL path and the channel field, so renaming
         * one changes the request.
         */
        alipay, // 支付宝
        wepay, // 微信支付
        uppaydirect_appand, // 银联
        alipay_appand,
        wepay_appand
    }
}
