/*
 * Turns a parameter map into a UTF-8 form-encoded string and skips every entry whose value is not
 * a String.
 */
package com.belvalin.request;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 请求参数
 */
public class RequestParams {

    /**
     * 表单编码：只发送字符串参数（如"Context"不发送）
     */
    public static String paramsMapToStr(Map<String, Object> params) {
        StringBuilder sb = new StringBuilder();
        if (params == null) {
            return "";
        }
        try {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // Values that are not Strings, including null and numbers, are dropped rather than
                // converted, so an Integer amount is not sent.
                if (!(entry.getValue() instanceof String)) {
                    continue;
                }
                // The separator goes before every pair after the first, so {a=1, b=x y} gives
                // "a=1&b=x+y", in the map's iteration order.
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode((String) entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
