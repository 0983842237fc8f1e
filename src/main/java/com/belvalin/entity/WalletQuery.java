/*
 * Query entry points for the wallet SDK. Each one checks its required keys with
 * WalletAccount.isMissing, which reports PARAM_ERROR itself, and otherwise forwards the request to
 * HrSdkClient.query with a query type name. queryOrderList alone goes to PaymentServer instead,
 * and it rewraps that reply so the caller sees success only when returnCode is "00". Results and
 * failures reach the caller only through the given callback.
 */
package com.belvalin.entity;

import com.belvalin.PwServer.PaymentServer;
import com.belvalin.SHRB.HrSdkClient;
import com.belvalin.utils.ResultMapUtil.ResultCode;
import com.belvalin.wallet.WDPwSDK;
import com.belvalin.wallet.WDResultCallback;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static com.belvalin.entity.WalletAccount.isMissing;
import static com.belvalin.utils.ResultMapUtil.generateReturnMap;

/**
 * SDK入口：查询（余额、绑卡、交易、用户、账户来自华瑞银行，订单来自钱包平台）
 */
public class WalletQuery {

    /** 账户余额：openID、personUnionID */
    public void queryAccountBalance(Map<String, Object> params, WDResultCallback callback) {
        // isMissing returns true after it has already called onFail, so the negated test runs the
        // query only when every required key is present.
        if (!isMissing(params, callback, "openID", "personUnionID")) {
            new HrSdkClient(callback).query("balance", params);
        }
    }

    /** 绑卡列表：openID、personUnionID */
    public void queryBindedCardList(Map<String, Object> params, WDResultCallback callback) {
        if (!isMissing(params, callback, "openID", "personUnionID")) {
            new HrSdkClient(callback).query("cards", params);
        }
    }

    /** 订单列表：merAppId、merUserId */
    public void queryOrderList(Map<String, Object> params, final WDResultCallback callback) {
        if (isMissing(params, callback, "merAppId", "merUserId")) {
            return;
        }
        // Only the two ids and a fixed terminalType are sent; any other keys the caller supplied
        // are not forwarded.
        Map<String, Object> request = new HashMap<>();
        request.put("merAppId", params.get("merAppId"));
        request.put("merUserId", params.get("merUserId"));
        request.put("terminalType", "android");
        PaymentServer.orderList(request, new WDResultCallback() {
            @Override
            public void onSucess(Map<String, Object> map) {
                // A reply that arrives through onSucess but has a returnCode other than "00", or
                // none at all, is passed to onFail unchanged.
                if ("00".equals(map.get("returnCode"))) {
                    callback.onSucess(map);
                } else {
                    callback.onFail(map);
                }
            }

            @Override
            public void onFail(Map<String, Object> map) {
                callback.onFail(map);
            }
        });
    }

    /** 交易列表：openID、personUnionID、tranType（WDPwSDK.Query_*） */
    public void queryTransactionList(Map<String, Object> params, WDResultCallback callback) {
        if (isMissing(params, callback, "openID", "personUnionID", "tranType")) {
            return;
        }
        // tranType must equal one of the five WDPwSDK.Query_* values; otherwise the caller gets
        // PARAM_ERROR and no query is sent.
        if (!Arrays.asList(WDPwSDK.Query_Payment, WDPwSDK.Query_Recharge, WDPwSDK.Query_Extract,
                WDPwSDK.Query_Spend, WDPwSDK.Query_Refund).contains(params.get("tranType"))) {
            callback.onFail(generateReturnMap(ResultCode.PARAM_ERROR.toString(), "tranType参数有误"));
            return;
        }
        new HrSdkClient(callback).query("transactions", params);
    }

    /** 用户信息：openID */
    public void queryUserInfo(Map<String, Object> params, WDResultCallback callback) {
        if (!isMissing(params, callback, "openID")) {
            new HrSdkClient(callback).query("userInfo", params);
        }
    }

    /** 账户信息：openID、personUnionID */
    public void queryAccountMsg(Map<String, Object> params, WDResultCallback callback) {
        if (!isMissing(params, callback, "openID", "personUnionID")) {
            new HrSdkClient(callback).query("account", params);
        }
    }
}
