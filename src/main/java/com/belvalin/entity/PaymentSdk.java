/*
 * Three wallet flows live here: top-up, purchase and withdrawal. Each public method reads the
 * caller's parameter map, checks the fields in a fixed order and stops at the first bad one,
 * reporting a PARAM_ERROR map through the callback. It then sends a request map to a PaymentServer
 * call. In the server callback, a returnCode of "00" plus the required response fields opens
 * WalletEntryActivtiy with an Intent. Any other reply goes back to the caller unchanged. Before
 * that activity starts, the caller's callback is put in the static WalletEntryActivtiy.callback,
 * so only the latest flow's callback is kept there.
 */
package com.belvalin.entity;

import android.app.Activity;
import android.content.Intent;

import com.belvalin.PwServer.PaymentServer;
import com.belvalin.utils.ParamChecks;
import com.belvalin.utils.ResultMapUtil.ResultCode;
import com.belvalin.wallet.WDLogUtil;
import com.belvalin.wallet.WDResultCallback;
import com.belvalin.wallet.WalletEntryActivtiy;

import java.util.HashMap;
import java.util.Map;

import static com.belvalin.utils.ResultMapUtil.generateReturnMap;

/**
 * SDK入口：充值、消费、提现
 */
public class PaymentSdk {

    /**
     * Only written to the "PAY_TYPE" Intent extra, one value per flow.
     */
    public static final String TYPE_RECHARGE = "Recharge";
    public static final String TYPE_SPEND = "Spend";
    public static final String TYPE_EXTRACT = "Extract";

    /**
     * 充值
     *
     * @param params   参数
     * @param callback 回调
     */
    public void RechargeSDK(final Map<String, Object> params,
                            final WDResultCallback callback) {
        // Map values must already have the types cast below (String, Activity), or the casts throw
        // ClassCastException before any check runs.
        final Map<String, Object> request = new HashMap<>();
        String merAppId = (String) params.get("merAppId");
        String merUserId = (String) params.get("merUserId");
        String tranAmt = (String) params.get("tranAmt");
        String openId = (String) params.get("openID");
        String personUnionId = (String) params.get("personUnionID");
        // The caller passes the Activity under "Activity", but it goes into the request under
        // "Context" and is also the Intent's launch context.
        final Activity activity = (Activity) params.get("Activity");

        // The first failing check decides the message, so a call missing both merAppId and tranAmt
        // reports only merAppId.
        if (ParamChecks.isNull(merAppId)) {
            callback.onFail(generateReturnMap(ResultCode.PARAM_ERROR.toString(), "merAppId参数有误"));
            return;
        } else if (ParamChecks.isNull(merUserId)) {
            callback.onFail(generateReturnMap(ResultCode.PARAM_ERROR.toString(), "merUserId参数有误"));
            return;
        } else if (ParamChecks.isNull(tranAmt) || !ParamChecks.isJinE(tranAmt)) {
            callback.onFail(generateReturnMap(ResultCode.PARAM_ERROR.toString(), "tranAmt参数有误"));
            return;
        } else if (ParamChecks.isNull(openId)) {
            callback.onFail(generateReturnMap(ResultCode.PARAM_ERROR.toString(), "openID参数有误"));
            return;
        } else if (ParamChecks.isNull(personUnionId)) {
            callback.onFail(generateReturnMap(ResultCode.PARAM_ERROR.toString(), "personUnionID参数有误"));
            return;
        } else if (activity == null) {
            callback.onFail(generateReturnMap(ResultCode.PARAM_ERROR.toString(), "activity参数有误"));
            return;
        }
        // openID and personUnionID are not sent to the server. They are held in the method's final
        // locals and used only for the Intent after the server replies.
        request.put("Context", activity);
        request.put("merAppId", merAppId);
        request.put("merUserId", merUserId);
        request.put("tranAmt", tranAmt);
        request.put("terminalType", "android");

        // Nothing is returned; success or failure reaches the caller only through the callback,
        // from inside this anonymous WDResultCallback.
        PaymentServer.deposits(request, new WDResultCallback() {
            @Override
            public void onSucess(Map<String, Object> map) {
                Object returnCode = map.get("returnCode");
                // "00".equals(...) is null-safe, so a reply with no returnCode goes to the else
                // branch and is passed on as a failure.
                if ("00".equals(returnCode)) {
                    String orderId = (String) map.get("orderId");
                    String resultTranAmt = (String) map.get("tranAmt");
                    // Response fields that are missing are reported as SERVER_ERROR, not
                    // PARAM_ERROR, because the server sent them.
                    if (ParamChecks.isNull(orderId)) {
                        callback.onFail(generateReturnMap(ResultCode.SERVER_ERROR.toString(), "outTradeNo参数有误"));
                        return;
                    } else if (ParamChecks.isNull(resultTranAmt)) {
                        callback.onFail(generateReturnMap(ResultCode.SERVER_ERROR.toString(), "tranAmt参数有误"));
                        return;
                    }
                    // Must be set before startActivity. A later SDK call replaces this static
                    // value even if this flow's activity is still open.
                    WalletEntryActivtiy.callback = callback;
                    Intent intent = new Intent(activity, WalletEntryActivtiy.class);
                    intent.putExtra("PAY_TYPE", TYPE_RECHARGE);
                    intent.putExtra("openID", openId);
                    intent.putExtra("outTradeNo", orderId);
                    intent.putExtra("personUnionID", personUnionId);
                    // The amount in the Intent is the one the server returned, not the caller's
                    // tranAmt.
                    intent.putExtra("tranAmt", resultTranAmt);
                    activity.startActivity(intent);
                } else {
                    // The server's map is passed on as is, with its own returnCode and fields.
                    callback.onFail(map);
                }
            }

            @Override
            public void onFail(Map<String, Object> map) {
                callback.onFail(map);
            }
        });
    }

    /**
     * 消费
     *
     * @param params   参数
     * @param callback 回调
     */
    public void SpendSDK(Map<String, Object> params, final WDResultCallback callback) {
        // Sixteen values are read. deviceInfo is the only one with no check below.
        final Activity activity = (Activity) params.get("Activity");
        final String openId = (String) params.get("openID");
        final String personUnionId = (String) params.get("personUnionID");
        final String merAppId = (String) params.get("merAppId");
        final String merUserId = (String) params.get("merUserId");
        final String outTradeNo = (String) params.get("outTradeNo");
        final String body = (String) params.get("body");
        final String detail = (String) params.get("detail");
        final String attach = (String) params.get("attach");
        final String confirmOrder = (String) params.get("confirmOrder");
        final String payAmt = (String) params.get("payAmt");
        final String discountAmt = (String) params.get("discountAmt");
        final String payFee = (String) params.get("payFee");
        final String goodsTag = (String) params.get("goodsTag");
        final String timeValid = (String) params.get("timeValid");
        final String deviceInfo = (String) params.get("deviceInfo");


        // Unlike RechargeSDK, the Activity is checked first, and the messages say which key is
        // empty.
        if (activity == null) {
            callback.onFail(generateReturnMap(ResultCode.PARAM_ERROR.toString(), "参数有误：activity为空！"));
            return;
        } else if (ParamChecks.isNull(openId)) {
            callback.onFail(generateReturnMap(ResultCode.PARAM_ERROR.toString(), "参数有误：openID为空！"));
            return;
        } else if (ParamChecks.isNull(personUnionId)) {
            callback.onFail(generateReturnMap(ResultCode.PARAM_ERROR.toString(), "参数有误：personUnionID为空！"));
            return;
        } else if (ParamChecks.isNull(merAppId)) {
            callback.onFail(generateReturnMap(ResultCode.PARAM_ERROR.toString(), "参数有误：merAppId为空！"));
            return;
        } else if (ParamChecks.isNull(merUserId)) {
            callback.onFail(generateReturnMap(ResultCode.PARAM_ERROR.toString(), "参数有误：merUserId为空！"));
            return;
        } else if (ParamChecks.isNull(outTradeNo)) {
            callback.onFail(generateReturnMap(ResultCode.PARAM_ERROR.toString(), "参数有误：outTradeNo为空！"));
            return;
        } else if (body == null) {
            callback.onFail(generateReturnMap(ResultCode.PARAM_ERROR.toString(), "参数有误：body为空！"));
            return;
        } else if (ParamChecks.isNull(detail)) {
            callback.onFail(generateReturnMap(ResultCode.PARAM_ERROR.toString(), "参数有误：detail为空！"));
            return;
        } else if (ParamChecks.isNull(attach)) {
            callback.onFail(generateReturnMap(ResultCode.PARAM_ERROR.toString(), "参数有误：attach为空！"));
            return;
        } else if (ParamChecks.isNull(confirmOrder)) {
            callback.onFail(generateReturnMap(ResultCode.PARAM_ERROR.toString(), "参数有误：confirmOrder为空！"));
            return;
        } else if (!ParamChecks.isJinE(payAmt)) {
            callback.onFail(generateReturnMap(ResultCode.PARAM_ERROR.toString(), "参数有误：payAmt！"));
            return;
        } else if (!ParamChecks.isDiscountJinE(discountAmt)) {
            callback.onFail(generateReturnMap(ResultCode.PARAM_ERROR.toString(), "参数有误：discountAmt！"));
            return;
        } else if (!ParamChecks.isDiscountJinE(payFee)) {
            callback.onFail(generateReturnMap(ResultCode.PARAM_ERROR.toString(), "参数有误：payFee！"));
            return;
        } else if (ParamChecks.isNull(goodsTag)) {
            callback.onFail(generateReturnMap(ResultCode.PARAM_ERROR.toString(), "参数有误：goodsTag为空！"));
            return;
        } else if (ParamChecks.isNull(timeValid)) {
            callback.onFail(generateReturnMap(ResultCode.PARAM_ERROR.toString(), "参数有误：timeValid为空！"));
            return;
        }

        // The request is built only after every check passes, so a failed check never reaches
        // PaymentServer.pay.
        final Map<String, Object> request = new HashMap<>();
        request.put("Context", activity);
        request.put("merAppId", merAppId);
        request.put("merUserId", merUserId);
        request.put("outTradeNo", outTradeNo);
        request.put("body", body);
        request.put("detail", detail);
        request.put("attach", attach);
        request.put("confirmOrder", confirmOrder);
        request.put("discountAmt", discountAmt);
        request.put("payAmt", payAmt);
        request.put("payFee", payFee);
        // limitPay "01" and feeType "CNY" are fixed, whatever the caller passes.
        request.put("limitPay", "01");
        request.put("feeType", "CNY");
        request.put("goodsTag", goodsTag);
        request.put("timeValid", timeValid);
        // deviceInfo can be null here. HashMap accepts null values, so the key is still present.
        request.put("deviceInfo", deviceInfo);
        request.put("terminalType", "android");

        // Logs the caller's amounts before the request so they can be compared with the server's
        // reply, logged below.
        WDLogUtil.e("DBG", "后台通讯前：订单金额:" + payAmt + ";支付金额:" + payFee + ";优惠金额:" + discountAmt);
        PaymentServer.pay(request, new WDResultCallback() {
            @Override
            public void onSucess(Map<String, Object> map) {
                WDLogUtil.e("DBG", "消费后台SUCCESS：" + map.toString());
                Object returnCode = map.get("returnCode");
                if ("00".equals(returnCode)) {
                    // These locals shadow the outer outTradeNo, discountAmt and payFee. From here
                    // on those names mean the server's values, while attach, goodsTag, timeValid,
                    // deviceInfo and detail still mean the caller's.
                    String outTradeNo = (String) map.get("outTradeNo");
                    String discountAmt = (String) map.get("discountAmt");
                    String payFee = (String) map.get("payFee");
                    String totalFee = (String) map.get("totalFee");
                    String random = (String) map.get("random");
                    String sign = (String) map.get("sign");
                    String merName = (String) map.get("merName");
                    String merId = (String) map.get("merId");

                    WDLogUtil.e("DBG", "后台返回订单金额:" + totalFee + ";支付金额:" + payFee + ";优惠金额:" + discountAmt);

                    // Only null is rejected, so an empty string from the server goes through to
                    // the Intent.
                    if (outTradeNo == null) {
                        callback.onFail(generateReturnMap(ResultCode.SERVER_ERROR.toString(), "参数有误：outTradeNo为空！"));
                        return;
                    } else if (discountAmt == null) {
                        callback.onFail(generateReturnMap(ResultCode.SERVER_ERROR.toString(), "参数有误：discountAmt为空！"));
                        return;
                    } else if (payFee == null) {
                        callback.onFail(generateReturnMap(ResultCode.SERVER_ERROR.toString(), "参数有误：payFee为空！"));
                        return;
                    } else if (totalFee == null) {
                        callback.onFail(generateReturnMap(ResultCode.SERVER_ERROR.toString(), "参数有误：totalFee为空！"));
                        return;
                    } else if (random == null) {
                        callback.onFail(generateReturnMap(ResultCode.SERVER_ERROR.toString(), "参数有误：random为空！"));
                        return;
                    } else if (sign == null) {
                        callback.onFail(generateReturnMap(ResultCode.SERVER_ERROR.toString(), "参数有误：sign为空！"));
                        return;
                    } else if (merName == null) {
                        callback.onFail(generateReturnMap(ResultCode.SERVER_ERROR.toString(), "参数有误：merName为空！"));
                        return;
                    } else if (merId == null) {
                        callback.onFail(generateReturnMap(ResultCode.SERVER_ERROR.toString(), "参数有误：merId为空！"));
                        return;
                    }

                    // Same order as in RechargeSDK: store the callback first, then start the
                    // activity that will report the final result.
                    WalletEntryActivtiy.callback = callback;
                    Intent intent = new Intent(activity, WalletEntryActivtiy.class);
                    intent.putExtra("PAY_TYPE", TYPE_SPEND);
                    intent.putExtra("openID", openId);
                    intent.putExtra("personUnionID", personUnionId);
                    intent.putExtra("mchName", merName);
                    intent.putExtra("mchID", merId);
                    intent.putExtra("outTradeNo", outTradeNo);
                    intent.putExtra("random", random);
                    intent.putExtra("sign", sign);
                    // The "payAmt" extra takes the server's totalFee. For example, a reply of
                    // totalFee "10.00", payFee "9.50" and discountAmt "0.50" gives payAmt "10.00",
                    // payFee "9.50" and discountAmt "0.50" in the Intent.
                    intent.putExtra("payAmt", totalFee);
                    intent.putExtra("payFee", payFee);
                    intent.putExtra("discountAmt", discountAmt);
                    intent.putExtra("feeType", "CNY");
                    // attach comes from the caller's map, captured as a final local, because the
                    // server reply's attach is never read.
                    intent.putExtra("attach", attach);
                    // The Intent always carries confirmOrder "N" and the fixed body text below.
                    // The caller's confirmOrder and body reach only the server request.
                    intent.putExtra("confirmOrder", "N");
                    intent.putExtra("limitPay", "01");
                    intent.putExtra("goodsTag", goodsTag);
                    intent.putExtra("timeValid", timeValid);
                    intent.putExtra("deviceInfo", deviceInfo);
                    intent.putExtra("body", "手机");
                    intent.putExtra("detail", detail);
                    activity.startActivity(intent);
                } else {
                    callback.onFail(map);
                }
            }

            @Override
            public void onFail(Map<String, Object> map) {
                // The failure map is logged in full and then forwarded unchanged.
                WDLogUtil.e("DBG", "消费后台FAIL：" + map.toString());
                callback.onFail(map);
            }
        });
    }

    /**
     * 提现
     *
     * @param params   参数
     * @param callback 回调
     */
    public void ExtractSDK(Map<String, Object> params, final WDResultCallback callback) {
        // Only six inputs are read. openID and personUnionID are final because the server callback
        // uses them for the Intent.
        final Activity activity = (Activity) params.get("Activity");
        final String openId = (String) params.get("openID");
        final String personUnionId = (String) params.get("personUnionID");
        String merAppId = (String) params.get("merAppId");
        String merUserId = (String) params.get("merUserId");
        String tranAmt = (String) params.get("tranAmt");

        if (activity == null) {
            callback.onFail(generateReturnMap(ResultCode.PARAM_ERROR.toString(), "activity参数有误"));
            return;
        } else if (ParamChecks.isNull(openId)) {
            callback.onFail(generateReturnMap(ResultCode.PARAM_ERROR.toString(), "openID参数有误"));
            return;
        } else if (ParamChecks.isNull(personUnionId)) {
            callback.onFail(generateReturnMap(ResultCode.PARAM_ERROR.toString(), "personUnionID参数有误"));
            return;
        } else if (ParamChecks.isNull(merAppId)) {
            callback.onFail(generateReturnMap(ResultCode.PARAM_ERROR.toString(), "merAppId参数有误"));
            return;
        } else if (ParamChecks.isNull(merUserId)) {
            callback.onFail(generateReturnMap(ResultCode.PARAM_ERROR.toString(), "merUserId参数有误"));
            return;
        } else if (!ParamChecks.isJinE(tranAmt)) {
            callback.onFail(generateReturnMap(ResultCode.PARAM_ERROR.toString(), "tranAmt参数有误"));
            return;
        }
        // Unlike the other two flows, no "Context" entry is added. The Activity is used only to
        // start the Intent.
        Map<String, Object> request = new HashMap<>();
        request.put("merAppId", merAppId);
        request.put("merUserId", merUserId);
        request.put("tranAmt", tranAmt);
        request.put("terminalType", "android");

        // Same pattern as the other flows: the request goes to PaymentServer.enchashment, and its
        // callback decides between the activity and a failure.
        PaymentServer.enchashment(request, new WDResultCallback() {
            @Override
            public void onSucess(Map<String, Object> map) {
                Object returnCode = map.get("returnCode");
                if ("00".equals(returnCode)) {
                    // This tranAmt shadows the caller's. From here the server's amount is the one
                    // used.
                    String tranAmt = (String) map.get("tranAmt");
                    String orderId = (String) map.get("orderId");
                    // Missing response fields here are reported as PARAM_ERROR, while the other
                    // two flows use SERVER_ERROR for the same case.
                    if (tranAmt == null) {
                        callback.onFail(generateReturnMap(ResultCode.PARAM_ERROR.toString(), "参数有误：tranAmt为空！"));
                        return;
                    } else if (orderId == null) {
                        callback.onFail(generateReturnMap(ResultCode.PARAM_ERROR.toString(), "参数有误：orderId为空！"));
                        return;
                    }
                    WalletEntryActivtiy.callback = callback;
                    Intent intent = new Intent(activity, WalletEntryActivtiy.class);
                    intent.putExtra("PAY_TYPE", TYPE_EXTRACT);
                    intent.putExtra("openID", openId);
                    intent.putExtra("personUnionID", personUnionId);
                    intent.putExtra("tranAmt", tranAmt);
                    // The server's orderId is passed under "outTradeNo", the same key RechargeSDK
                    // uses.
                    intent.putExtra("outTradeNo", orderId);
                    activity.startActivity(intent);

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
}
