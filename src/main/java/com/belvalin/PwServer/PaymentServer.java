/*
 * Each public method sends its params to a path under WDGlobalSetting.serverUrl through post. post
 * parses the reply into a Map and hands success or failure to deliver, which always runs the
 * callback on the main thread. Network errors and unreadable replies become failure maps built by
 * ResultMapUtil, so callers receive a map in every case.
 */
package com.belvalin.PwServer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.belvalin.request.ResultCallback;
import com.belvalin.request.UrlConnectionClient;
import com.belvalin.utils.ResultMapUtil;
import com.belvalin.wallet.WDGlobalSetting;
import com.belvalin.wallet.WDLogUtil;
import com.belvalin.wallet.WDResultCallback;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * 钱包平台服务器接口：POST到WDGlobalSetting.serverUrl，返回的JSON作为Map交给onSucess（主线程）
 */
public class PaymentServer {

    /**
     * The TypeToken captures the generic type, so Gson builds a map with string keys and arbitrary
     * values; JSON numbers arrive as Double.
     */
    private static final Type MAP_TYPE = new TypeToken<Map<String, Object>>() {
    }.getType();
    /**
     * Bound to the main looper when the class loads, so deliver can post from any thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** 商户初始化 */
    public static void init(Context context, Map<String, Object> params, WDResultCallback callback) {
        post("init", params, callback);
    }

    /** 用户登录 */
    public static void login(Map<String, Object> params, WDResultCallback callback) {
        post("login", params, callback);
    }

    /** 充值下单 */
    public static void deposits(Map<String, Object> params, WDResultCallback callback) {
        post("deposits", params, callback);
    }

    /** 消费下单 */
    public static void pay(Map<String, Object> params, WDResultCallback callback) {
        post("pay", params, callback);
    }

    /** 提现下单 */
    public static void enchashment(Map<String, Object> params, WDResultCallback callback) {
        post("enchashment", params, callback);
    }

    /** 订单列表 */
    public static void orderList(Map<String, Object> params, WDResultCallback callback) {
        post("orderList", params, callback);
    }

    private static void post(String path, Map<String, Object> params, final WDResultCallback callback) {
        // The thread that runs success and error is up to UrlConnectionClient; deliver moves the
        // result to the main thread either way.
        UrlConnectionClient.getInstance().httpPost(WDGlobalSetting.serverUrl + "/" + path, params, new ResultCallback() {
            @Override
            public void success(String result) {
                Map<String, Object> map = null;
                try {
                    map = new Gson().fromJson(result, MAP_TYPE);
                } catch (RuntimeException e) {
                    WDLogUtil.e(e);
                }
                // Gson returns null for an empty body, so an empty reply also takes this
                // SERVER_ERROR branch.
                if (map == null) {
                    deliver(callback, false, ResultMapUtil.generateReturnMap(
                            ResultMapUtil.ResultCode.SERVER_ERROR.toString(), "服务器返回数据有误"));
                } else {
                    deliver(callback, true, map);
                }
            }

            @Override
            public void error(String error) {
                // The client's error text is appended after the fixed prefix, and the code is
                // NET_ERROR.
                deliver(callback, false, ResultMapUtil.generateReturnMap(
                        ResultMapUtil.ResultCode.NET_ERROR.toString(), "网络错误：" + error));
            }
        });
    }

    /**
     * callback must not be null, because it is first used later on the main thread, where a null
     * would throw far from the original call.
     */
    private static void deliver(final WDResultCallback callback, final boolean ok, final Map<String, Object> map) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (ok) {
                    callback.onSucess(map);
                } else {
                    callback.onFail(map);
                }
            }
        });
    }
}
