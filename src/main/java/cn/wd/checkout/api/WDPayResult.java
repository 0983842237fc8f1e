/*
 * A mutable holder for a payment outcome; WDWechatPaymentActivity.onResp builds it from result,
 * code and memo strings and passes it to WDCallBack.done.
 */
package cn.wd.checkout.api;

/**
 * 支付结果：result 为 SUCCESS / CANCEL / FAIL，errMsg 为具体代码，detailInfo 为说明
 */
public class WDPayResult implements WDResult {

    private String result;
    private String errMsg;
    private String detailInfo;

    public WDPayResult(String result, String errMsg, String detailInfo) {
        this.result = result;
        this.errMsg = errMsg;
        this.detailInfo = detailInfo;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public String getDetailInfo() {
        return detailInfo;
    }

    public void setDetailInfo(String detailInfo) {
        this.detailInfo = detailInfo;
    }

    @Override
    public String toString() {
        // Joins the three fields with single spaces; a null field prints as "null".
        return result + " " + errMsg + " " + detailInfo;
    }
}
