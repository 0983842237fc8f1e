/*
 * No constructor or setter assigns these fields, so they are filled reflectively from the JSON
 * answer, keyed by field name; renaming a field changes the key it expects. Any getter returns
 * null when its key was missing from the answer.
 */
package cn.wd.checkout.processor;

/**
 * 下单应答（retcode "000000" 为成功），body 为渠道调起参数
 */
public class PayResponse {

    /**
     * Holds the status code; "000000" is the only value treated as success.
     */
    private String retcode;
    private String retmsg;
    private Body body;

    public String getRetCode() {
        return retcode;
    }

    public Body getBody() {
        return body;
    }

    /**
     * Holds the channel launch parameters; each getter returns null when the answer did not
     * include that value.
     */
    public static class Body {
        private WechatPay wechatPay;
        private String tn;
        private String payMode;
        private String alipayOrder;

        public WechatPay getWechatPay() {
            return wechatPay;
        }

        /** 银联交易流水号 */
        public String getTn() {
            return tn;
        }

        /** 银联环境，"2" 为测试环境 */
        public String getPayMode() {
            return payMode;
        }

        /** 支付宝订单串 */
        public String getAlipayOrder() {
            return alipayOrder;
        }
    }

    /** 微信调起支付参数 */
    public static class WechatPay {
        private String appid;
        private String partnerId;
        private String prepayId;
        private String packageValue;
        private String nonceStr;
        private String timeStamp;
        private String sign;

        public String getAppid() {
            return appid;
        }

        public String getPartnerId() {
            return partnerId;
        }

        public String getPrepayId() {
            return prepayId;
        }

        public String getPackageValue() {
            return packageValue;
        }

        public String getNonceStr() {
            return nonceStr;
        }

        public String getTimeStamp() {
            return timeStamp;
        }

        public String getSign() {
            return sign;
        }
    }
}
