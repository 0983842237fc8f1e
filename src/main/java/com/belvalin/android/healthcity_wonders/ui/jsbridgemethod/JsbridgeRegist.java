package com.belvalin.android.healthcity_wonders.ui.jsbridgemethod;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.belvalin.android.healthcity_wonders.util.HxUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class JsbridgeRegist {

    public static void pay(BridgeWebView webView) {
    }

    /**
     * 把与 toUserId 的未读消息数回传给网页中名为 msgHandlerName 的处理接口
     *
     * @param webView
     * @param msgHandlerName
     * @param toUserId
     */
    public static void getUnReaderMsgCount(BridgeWebView webView, String msgHandlerName, String toUserId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("unReadMsgCount", HxUtil.getUnreadMsgCount(toUserId));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        /**
         * 第一个字段:你定义的处理接口
         * 第二个字段:传递的参数
         * 第三个字段:回调函数
         */
        webView.callHandler(msgHandlerName, jsonObject.toString(), null);
    }

}
