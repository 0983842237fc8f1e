/*
 * Runs wallet SDK setup and user login as chains of asynchronous callbacks. initWalletSDK checks
 * the merchant id and key and calls PaymentServer.init. It then checks the returned fundAppId,
 * random and sign, starts HrSdkClient with fundAppId, and finally calls approveDev with random and
 * sign, reporting to the caller only at the end of the chain or on the first failure.
 * loginWalletSDK gets a sequence value from PaymentServer.login and passes it to
 * HrSdkClient.userLogin. A static flag shared by every instance rejects an initialization that
 * starts while another is still running.
 */
package com.belvalin.entity;

import android.content.Context;

import com.belvalin.PwServer.PaymentServer;
import com.belvalin.SHRB.HrSdkClient;
import com.belvalin.utils.ParamChecks;
import com.belvalin.utils.ResultMapUtil;
import com.belvalin.wallet.WDLogUtil;
import com.belvalin.wallet.WDResultCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * Instances hold no state of their own, so two instances still block each other's initialization
 * through the static flag.
 */
public class WalletSdkApi {

    /**
     * 防止重复初始化Sdk.
     */
    private static boolean sdkInitializing = false;

    /**
     * 初始化钱包SDK.
     *
     * @param params   map参数集合
     * @param callback 回调.
     */
    public void initWalletSDK(Map<String, Object> params, final WDResultCallback callback) {
        // The flag is left untouched here because it belongs to the call already running, which
        // clears it when its chain ends.
        if (sdkInitializing) {
            // 表示sdk正在初始化
            callback.onFail(ResultMapUtil.generateReturnMap(ResultMapUtil.ResultCode.PROCESS_ERROR.toString(),
                    "SDK正在初始化，不要重复初始化SDK"));
            return;
        }
        // The flag is set before the parameter checks, so each check that fails below must clear
        // it again, or every later call would be refused.
        sdkInitializing = true;
        // Values are read by exact key names, including the capital C in "Context", and cast
        // without a type check.
        final Context context = (Context) params.get("Context");
        final String merAppId = (String) params.get("merAppId");
        final String merAppKey = (String) params.get("merAppKey");
        if (context == null) {
            callback.onFail(ResultMapUtil.generateReturnMap(ResultMapUtil.ResultCode.PARAM_ERROR.toString(),
                    "context参数有误"));
            sdkInitializing = false;
            return;
        }
        // The merchant id needs at least 6 characters and the key at least 10, so a 5-character id
        // such as "abc12" is refused with PARAM_ERROR.
        if (ParamChecks.isNull(merAppId) || merAppId.length() < 6) {
            callback.onFail(ResultMapUtil.generateReturnMap(ResultMapUtil.ResultCode.PARAM_ERROR.toString(),
                    "参数有误：请输入正确的商户ID！"));
            sdkInitializing = false;
            return;
        }
        if (ParamChecks.isNull(merAppKey) || merAppKey.length() < 10) {
            callback.onFail(ResultMapUtil.generateReturnMap(ResultMapUtil.ResultCode.PARAM_ERROR.toString(),
                    "参数有误：请输入正确的商户密钥！"));
            sdkInitializing = false;
            return;
        }
        Map<String, Object> mapParam1 = new HashMap<>();
        mapParam1.put("merAppId", merAppId); // 合作伙伴id
        mapParam1.put("merAppKey", merAppKey); // 合作伙伴秘钥
        // The terminal type is always sent as "android", whatever the caller passed.
        mapParam1.put("terminalType", "android"); // 客户端类型 android或ios
        // 1、初始化
        PaymentServer.init(context, mapParam1, new WDResultCallback() {
            @Override
            public void onSucess(Map<String, Object> resultMap1) {
                // Only the exact String "00" counts as success. A missing code, or a non-String
                // value such as the Integer 0, fails, and the server's own map is handed to the
                // caller unchanged.
                Object returnCode1 = resultMap1.get("returnCode");
                // 是否初始化成功
                if (!"00".equals(returnCode1)) {
                    sdkInitializing = false;
                    callback.onFail(resultMap1);
                    return;
                }
                // These three values are final so the nested callbacks can capture them. random
                // and sign are kept until step 3.
                final String fundAppId = (String) resultMap1.get("fundAppId"); // 服务器端商户id
                final String random = (String) resultMap1.get("random"); // 随机数
                final String sign = (String) resultMap1.get("sign"); // 加密信息
                // 判断服务器端商户id是否有效
                if (ParamChecks.isNull(fundAppId) || fundAppId.length() < 24) {
                    sdkInitializing = false;
                    callback.onFail(ResultMapUtil.generateReturnMap(ResultMapUtil.ResultCode.SERVER_ERROR.toString(),
                            "服务器商户id配置异常！"));
                    return;
                }
                // 判断随机数是否有效
                if (ParamChecks.isNull(random) || random.length() < 6) {
                    sdkInitializing = false;
                    callback.onFail(ResultMapUtil.generateReturnMap(ResultMapUtil.ResultCode.SERVER_ERROR.toString(),
                            "随机数异常！"));
                    return;
                }
                // 判断加密信息是否有效
                if (ParamChecks.isNull(sign) || sign.length() < 24) {
                    sdkInitializing = false;
                    callback.onFail(ResultMapUtil.generateReturnMap(ResultMapUtil.ResultCode.SERVER_ERROR.toString(),
                            "加密信息异常！"));
                    return;
                }
                // Step 2 receives only fundAppId and the context. random and sign are not sent
                // until approveDev.
                Map<String, Object> mapParam2 = new HashMap<>();
                mapParam2.put("fundAppId", fundAppId); // 服务器端商户id
                mapParam2.put("Context", context);// android,放context
                HrSdkClient sdkClient2 = new HrSdkClient(new WDResultCallback() {
                    @Override
                    public void onSucess(Map<String, Object> resultMap2) {
                        // 2、hrsdk初始化成功
                        WDLogUtil.e("HRSDK初始化成功！");
                        Map<String, Object> mapParam3 = new HashMap<>();
                        mapParam3.put("random", random); // 随机数
                        mapParam3.put("sign", sign); // 加密信息
                        mapParam3.put("Context", context); // android,放context
                        // The second client is created only inside step 2's success branch, so
                        // approveDev runs only after HrSdkClient.init has succeeded.
                        HrSdkClient sdkClient3 = new HrSdkClient(new WDResultCallback() {
                            @Override
                            public void onSucess(Map<String, Object> resultMap3) {
                                // 3、hrsdk验证开发者成功
                                WDLogUtil.e("HRSDK验证开发者成功！");
                                // The flag is cleared before the caller is notified, so the caller
                                // may start initialization again from inside its own callback.
                                sdkInitializing = false;
                                callback.onSucess(resultMap3);
                            }

                            @Override
                            public void onFail(Map<String, Object> resultMap3) {
                                // 3、hrsdk验证开发者失败
                                WDLogUtil.e("HRSDK验证开发者失败！");
                                sdkInitializing = false;
                                callback.onFail(resultMap3);
                            }
                        });
                        sdkClient3.approveDev(mapParam3);
                    }

                    @Override
                    public void onFail(Map<String, Object> resultMap2) {
                        // 2、hrsdk初始化失败
                        WDLogUtil.e("HRSDK初始化失败！");
                        sdkInitializing = false;
                        callback.onFail(resultMap2);
                    }
                });
                sdkClient2.init(mapParam2);
            }

            // A transport-level failure from PaymentServer.init also clears the flag and passes
            // the server's map through unchanged.
            @Override
            public void onFail(Map<String, Object> resultMap) {
                // 1、初始化失败
                sdkInitializing = false;
                callback.onFail(resultMap);
            }
        });
    }

    /**
     * 钱包Sdk登录.
     * @param params map参数集合.
     * @param callback 回调.
     */
    public void loginWalletSDK(Map<String, Object> params, final WDResultCallback callback) {
        // Login does not check the initialization flag. Both ids only need to be non-empty.
        final String merAppId = (String) params.get("merAppId");
        final String merUserId = (String) params.get("merUserId");
        if (ParamChecks.isNull(merAppId) || merAppId.length() < 1) {
            callback.onFail(ResultMapUtil.generateReturnMap(ResultMapUtil.ResultCode.PARAM_ERROR.toString(),
                    "参数有误：请输入正确的商户ID！"));
            return;
        }
        if (ParamChecks.isNull(merUserId) || merUserId.length() < 1) {
            callback.onFail(ResultMapUtil.generateReturnMap(ResultMapUtil.ResultCode.PARAM_ERROR.toString(),
                    "参数有误：请输入正确的用户ID！"));
            return;
        }
        Map<String, Object> mapParam1 = new HashMap<>();
        mapParam1.put("merAppId", merAppId); // 合作伙伴id
        mapParam1.put("merUserId", merUserId); // 合作伙伴中用户的id
        mapParam1.put("terminalType", "android");
        // 调用登录接口
        PaymentServer.login(mapParam1, new WDResultCallback() {
            @Override
            public void onSucess(Map<String, Object> resultMap1) {
                Object returnCode1 = resultMap1.get("returnCode");
                // As in initialization, any return code other than the String "00" is passed
                // straight to the caller as a failure.
                if (!"00".equals(returnCode1)) {
                    callback.onFail(resultMap1);
                    return;
                }
                Map<String, Object> mapParam2 = new HashMap<>();
                // The sequence value is read and forwarded under the key spelled "sequcence". On
                // success it is added to the result under "sequence".
                final String sequence = (String) resultMap1.get("sequcence"); // 序列号
                if (ParamChecks.isNull(sequence) || sequence.length() < 1) {
                    callback.onFail(ResultMapUtil.generateReturnMap(ResultMapUtil.ResultCode.SERVER_ERROR.toString(),
                            "用户序列号异常！"));
                    return;
                }
                mapParam2.put("sequcence", sequence);
                HrSdkClient sdkClient2 = new HrSdkClient(new WDResultCallback() {
                    @Override
                    public void onSucess(Map<String, Object> resultMap2) {
                        WDLogUtil.e("sequence==>" + sequence);
                        // This writes into the map supplied by HrSdkClient, so that map must be
                        // mutable, and the caller receives it with the extra entry.
                        resultMap2.put("sequence", sequence);// 登录成功的标识
                        callback.onSucess(resultMap2);
                    }

                    @Override
                    public void onFail(Map<String, Object> resultMap2) {
                        // A userLogin failure is passed through unchanged, so the caller cannot
                        // tell whether it came from PaymentServer.login or from HrSdkClient.
                        callback.onFail(resultMap2);
                    }
                });
                sdkClient2.userLogin(mapParam2);
            }

            @Override
            public void onFail(Map<String, Object> resultMap1) {
                callback.onFail(resultMap1);
            }
        });
    }
}
