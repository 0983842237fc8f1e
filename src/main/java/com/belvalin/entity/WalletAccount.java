/*
 * Validates requests to open a wallet or bind a card and forwards them to HrSdkClient, whose
 * callback receives the result. Each method first runs isMissing over its required keys. A missing
 * key is reported through callback.onFail with PARAM_ERROR, and the method then returns without
 * contacting the bank.
 */
package com.belvalin.entity;

import com.belvalin.SHRB.HrSdkClient;
import com.belvalin.utils.ParamChecks;
import com.belvalin.utils.ResultMapUtil.ResultCode;
import com.belvalin.wallet.WDResultCallback;

import java.util.Map;

import static com.belvalin.utils.ResultMapUtil.generateReturnMap;

/**
 * SDK入口：开通钱包、绑定银行卡（华瑞银行）
 */
public class WalletAccount {

    /**
     * 开通个人钱包
     *
     * @param params   openID、name、idNo、phone、cardNo、payPassword
     * @param callback 回调
     */
    public void BuildWalletSDK(Map<String, Object> params, WDResultCallback callback) {
        if (isMissing(params, callback, "openID", "name", "idNo", "phone", "cardNo", "payPassword")) {
            return;
        }
        // 支付密码与安全键盘一致：6位数字
        if (!((String) params.get("payPassword")).matches("\\d{6}")) {
            callback.onFail(generateReturnMap(ResultCode.PARAM_ERROR.toString(), "payPassword参数有误"));
            return;
        }
        // 证件、姓名、手机号、卡号的格式由银行SDK校验（ErrorMessage的错误码作为returnMsg返回）
        new HrSdkClient(callback).openWallet(params);
    }

    /**
     * 绑定银行卡
     *
     * @param params   openID、personUnionID、cardNo、phone
     * @param callback 回调
     */
    public void AddCardSDK(Map<String, Object> params, WDResultCallback callback) {
        if (isMissing(params, callback, "openID", "personUnionID", "cardNo", "phone")) {
            return;
        }
        new HrSdkClient(callback).bindCard(params);
    }

    /**
     * 依次检查参数，第一个为空的参数以PARAM_ERROR报告
     */
    static boolean isMissing(Map<String, Object> params, WDResultCallback callback, String... keys) {
        // Keys are checked in the given order and only the first bad one is reported. A value that
        // is absent, is not a String, or is empty by ParamChecks.isNull counts as missing, so an
        // Integer phone gives "phone参数有误".
        for (String key : keys) {
            Object value = params.get(key);
            if (!(value instanceof String) || ParamChecks.isNull((String) value)) {
                callback.onFail(generateReturnMap(ResultCode.PARAM_ERROR.toString(), key + "参数有误"));
                return true;
            }
        }
        return false;
    }
}
