/*
 * Takes the channel and credentials at construction, lets callers fill the public bill fields,
 * then toQueryString writes them as a form body with a fresh timestamp and signature. Credentials
 * are copied once, so later changes in PayManager do not affect a request already built.
 */
package cn.wd.checkout.processor;

import cn.wd.checkout.api.WDReqParams;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 支付下单请求：订单字段加 PayManager 的商户凭据与签名
 */
public class PayRequest {

    public final WDReqParams.WDChannelTypes channel;
    public String submerno;
    public String title;
    public String billTitleDesc;
    public Long billTotalFee;
    public String billNum;
    public String billNumDesc;
    public Integer billTimeout;
    public Map<String, String> optional;

    private final String appId;
    private final String appSecret;

    public PayRequest(WDReqParams.WDChannelTypes channel) throws PayException {
        if (channel == null) {
            throw new PayException("支付渠道不能为空");
        }
        PayManager manager = PayManager.getInstance();
        // Construction fails unless both credentials pass Validator.isValidString, so no
        // PayRequest can exist without them.
        if (!Validator.isValidString(manager.appId) || !Validator.isValidString(manager.appSecret)) {
            throw new PayException("请设置支付平台appId和appSecret");
        }
        this.channel = channel;
        this.appId = manager.appId;
        this.appSecret = manager.appSecret;
    }

    /**
     * 表单编码的请求体；每次调用生成新的时间戳与签名，签名不含 appSecret 本身
     */
    public String toQueryString() {
        String timestamp = String.valueOf(System.currentTimeMillis());
        // LinkedHashMap keeps insertion order, so parameters always appear in the body in this
        // fixed order.
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("appid", appId);
        params.put("channel", channel.name());
        params.put("timestamp", timestamp);
        params.put("submerno", submerno);
        params.put("title", title);
        params.put("goods_desc", billTitleDesc);
        params.put("total_fee", billTotalFee == null ? null : String.valueOf(billTotalFee));
        params.put("bill_no", billNum);
        params.put("order_desc", billNumDesc);
        params.put("bill_timeout", billTimeout == null ? null : String.valueOf(billTimeout));
        // The optional map goes out as one JSON string; for example, {"a":"1"} becomes
        // optional=%7B%22a%22%3A%221%22%7D after encoding.
        params.put("optional", optional == null ? null : new Gson().toJson(optional));
        // The signature covers only appid, billNum, timestamp and secret; a null billNum is
        // concatenated as the text "null".
        params.put("sign", SignUtil.sign(appId, billNum, timestamp, appSecret));

        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                // Null values are left out entirely rather than sent empty, so any unset bill
                // field is absent from the body.
                if (e.getValue() == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append('&');
                }
                // URLEncoder writes a space as "+", which matches form encoding.
                sb.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
