/*
 * Wraps SHRBWalletSDK calls and gives each one a fresh listener that converts the raw result with
 * ResultMapUtil.generateHRMap and routes on its returnCode. Every call on one client reports to
 * the same WDResultCallback. init, approveDev and userLogin unpack named keys from the map; the
 * other operations pass the map through unchanged.
 */
package com.belvalin.SHRB;

import android.content.Context;

import com.belvalin.utils.ResultMapUtil;
import com.belvalin.wallet.WDResultCallback;
import com.torvenor.walletsdk.SHRBWalletSDK;

import java.util.HashMap;
import java.util.Map;

/**
 * 华瑞银行SDK调用：结果经ResultMapUtil.generateHRMap转换，成功交给onSucess，其余交给onFail
 */
public class HrSdkClient {

    private final WDResultCallback callback;

    public HrSdkClient(WDResultCallback callback) {
        this.callback = callback;
    }

    /** 初始化：fundAppId、Context */
    public void init(Map<String, Object> params) {
        // Keys are matched exactly: "Context" and "fundAppId" must hold a Context and a String, or
        // the casts throw ClassCastException; a missing key passes null.
        SHRBWalletSDK.init((Context) params.get("Context"), (String) params.get("fundAppId"), listener());
    }

    /** 验证开发者：random、sign */
    public void approveDev(Map<String, Object> params) {
        SHRBWalletSDK.approveDev((String) params.get("random"), (String) params.get("sign"), listener());
    }

    /** 一键登录：sequcence */
    public void userLogin(Map<String, Object> params) {
        // Reads the key "sequcence" exactly as spelled, so callers must use the same spelling.
        SHRBWalletSDK.userLogin((String) params.get("sequcence"), listener());
    }

    public void openWallet(Map<String, Object> params) {
        SHRBWalletSDK.openWallet(params, listener());
    }

    public void bindCard(Map<String, Object> params) {
        SHRBWalletSDK.bindCard(params, listener());
    }

    public void recharge(Map<String, Object> params) {
        SHRBWalletSDK.recharge(params, listener());
    }

    public void pay(Map<String, Object> params) {
        SHRBWalletSDK.pay(params, listener());
    }

    public void withdraw(Map<String, Object> params) {
        SHRBWalletSDK.withdraw(params, listener());
    }

    public void query(String type, Map<String, Object> params) {
        SHRBWalletSDK.query(type, params, listener());
    }

    private SHRBWalletSDK.HRSDKListener listener() {
        return new SHRBWalletSDK.HRSDKListener() {
            @Override
            public void onResult(HashMap<String, Object> result) {
                Map<String, Object> map = ResultMapUtil.generateHRMap(result);
                // Only a returnCode equal to SUCCESS's string goes to onSucess; any other value,
                // including a missing returnCode, goes to onFail.
                if (ResultMapUtil.ResultCode.SUCCESS.toString().equals(map.get("returnCode"))) {
                    callback.onSucess(map);
                } else {
                    callback.onFail(map);
                }
            }
        };
    }
}
