/*
 * Starts an in-app payment through Alipay, WeChat or UnionPay and reports the outcome either to a
 * WDCallBack or to a Handler. A public reqPayAsync call stores appId and appSecret on the shared
 * PayManager, accepts only three channels and passes on to reqPaymentAsync. That method sets
 * PayManager's paying flag, keeps the caller's callback or handler in a static field, and then, on
 * PayManager.executor, validates the order fields, posts them to the channel's pay URL and parses
 * the JSON reply. On a success code it hands the parsed PayResponse to one of three launchers,
 * which open the WeChat SDK, run the Alipay PayTask or start WDUnionPaymentActivity. Handler
 * messages carry what = 0 on failure and obj as "CODE /detail", and most branches clear the paying
 * flag once they have reported.
 */
package cn.wd.checkout.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import cn.wd.checkout.api.WDReqParams.WDChannelTypes;
import cn.wd.checkout.processor.PayManager;
import cn.wd.checkout.processor.PayException;
import cn.wd.checkout.processor.HttpHelper;
import cn.wd.checkout.processor.PayLog;
import cn.wd.checkout.processor.PayRequest;
import cn.wd.checkout.processor.PayResponse;
import cn.wd.checkout.processor.Validator;
import cn.wd.checkout.processor.VertifyService;

import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * 第三方支付入口类（用于客户端发起第三方支付动作，支持支付宝、微信、银联）
 * 
 */
public class WDPay {

    private static final String TAG = "Checkout WDPay";
    /**
     * Lazily created by getInstance and reset by ReleasePayserver; both reqPaymentAsync overloads
     * are invoked on it.
     */
    private static WDPay instance = null;
    /**
     * Replaced by every initWechatPay call that gets past its argument checks; both WeChat support
     * checks read it and return false while it is null.
     */
    public static IWXAPI wxAPI = null;
    /**
     * Handler of the current handler-style request; launchers post to it whenever it is non-null,
     * so it is shared state across requests.
     */
    public static Handler payHandler = null;
    /**
     * Callback of the current callback-style request. Each entry point nulls the field of the
     * other style, so normally only one of payCallback and payHandler is set.
     */
    public static WDCallBack payCallback = null;

    /**
     * Private, so getInstance is the only place an instance is created.
     */
    private WDPay() {

    }

    /**
     * 释放仍在占用的资源
     */
    public static void ReleasePayserver() {
        // With instance cleared, the next getInstance builds a new object and nulls both report
        // fields again.
        instance = null;
        payCallback = null;
        if(payHandler != null) {
            // Passing null removes every pending message and runnable of this handler, so results
            // queued by an earlier payment are not delivered after release.
            payHandler.removeCallbacksAndMessages(null);
        }
        payHandler = null;
    }

    /**
     * Synchronized, so concurrent first calls create one instance. The report fields are reset
     * only when a new instance is made; an existing instance keeps whatever is stored.
     */
    public static synchronized WDPay getInstance() {
        if (instance == null) {
            instance = new WDPay();
            payCallback = null;
            payHandler = null;
        }
        return instance;
    }

    /**
     * <p>
     * 支持 UnionPay 银联移动支付 , alipay 支付宝支付 、 wepay 微信支付三种基于 app 客户端的支付类型。该接口会自动检查微信版本是否支持发起支付请求。
     * </p>
     * 
     * @param context 上下文
     * @param appId 设置支付平台 appId
     * @param appSecret 设置支付平台 appSecret
     * @param channelType 支付渠道。目前支持 UnionPay银联、 alipay 支付宝支付 、 wepay 微信支付三种基于 app 客户端的支付类型。
     * @param submerno 商户号
     * @param title 订单标题。32个字节内, 汉字以2个字节计。
     * @param billTitleDesc 商品描述，不可为空
     * @param billTotalFee 订单价格。以分为单位的正整数, 比如100表示1元
     * @param billNum 订单号。必须是长度8~32位字母和数字组合的字符串
     * @param billNumDesc 订单号描述
     * @param optional 用户自定义参数，Map类型【可选】
     * @param mCallback 支付状态回调【必传】
     */
    public static void reqPayAsync(final Context context, String appId, String appSecret,
            final WDReqParams.WDChannelTypes channelType, final String submerno,
            final String title, final String billTitleDesc, final Long billTotalFee,
            final String billNum, final String billNumDesc, Map<String, String> optional,
            final WDCallBack mCallback) {

        // Guarantees WDPay.instance is non-null before it is dereferenced below. Clearing
        // payHandler means the launchers report only to this request's callback.
        getInstance();
        payHandler = null;
        WDPayResult rlt = null;

        // Without a callback there is nowhere to report, so the request is only logged and
        // dropped.
        if (null == mCallback) {
            PayLog.error(TAG, "请初始化callback");
            return;
        }
        // Credentials go onto the PayManager singleton before any channel work. Only null is
        // rejected here; empty strings pass.
        if (appId != null && appSecret != null) {
            PayManager manager = PayManager.getInstance();
            manager.appId = appId;
            manager.appSecret = appSecret;
        } else {
            mCallback.done(new WDPayResult("FAIL", "FAIL_INVALID_PARAMS",
                    "parameters: 请设置支付平台appId和appSecret"));
            return;
        }
        // Only these three channels are accepted; any other value, including null, gets
        // UNKNOWN_WAY. billTimeout is passed as null.
        if (WDChannelTypes.alipay.equals(channelType)
                || WDChannelTypes.wepay.equals(channelType)
                || WDChannelTypes.uppaydirect_appand.equals(channelType)) {
            // Returns once the work is queued; the result arrives later from the executor thread.
            WDPay.instance.reqPaymentAsync(context, channelType, submerno, title,
                    billTitleDesc, billTotalFee, billNum, billNumDesc, null, optional, mCallback);
        } else {
            rlt = new WDPayResult("FAIL", "UNKNOWN_WAY", "暂不支持的支付渠道！");
            if (rlt != null && null != mCallback) {
                mCallback.done(rlt);

            }
        }
    }

    /**
     * Thin wrapper so every state change goes through PayManager.setPaying with the caller's
     * context.
     */
    private void setPayingState(Context context, boolean isPayingState) {
        PayManager.getInstance().setPaying(context, isPayingState);

    }

    /**
     * <p>
     * 支持 UnionPay 银联移动支付 , alipay 支付宝支付 、 wepay 微信支付三种基于 app 客户端的支付类型。该接口会自动检查微信版本是否支持发起支付请求。
     * 结果通过消息处理器返回。
     * </p>
     * 
     * @param context 上下文
     * @param appId 设置支付平台 appId
     * @param appSecret 设置支付平台 appSecret
     * @param channelType 支付渠道。目前支持 UnionPay银联、 alipay 支付宝支付 、 wepay 微信支付三种基于 app 客户端的支付类型。
     * @param submerno 商户号
     * @param title 订单标题。32个字节内, 汉字以2个字节计。
     * @param billTitleDesc 商品描述，不可为空
     * @param billTotalFee 订单价格。以分为单位的正整数, 比如100表示1元
     * @param billNum 订单号。必须是长度8~32位字母和数字组合的字符串
     * @param billNumDesc 订单号描述
     * @param optional 用户自定义参数，Map类型【可选】
     * @param mHandler 初始化的消息处理器【必传】
     */
    private static void reqPayAsync(final Context context, String appId, String appSecret,
            final WDReqParams.WDChannelTypes channelType, final String submerno,
            final String title, final String billTitleDesc, final Long billTotalFee,
            final String billNum, final String billNumDesc, Map<String, String> optional,
            final Handler mHandler) {

        // Mirrors the callback variant, but failures become messages with what = 0 and obj "CODE
        // /detail", for example "UNKNOWN_WAY /暂不支持的支付渠道！".
        getInstance();
        payCallback = null;

        if (null == mHandler) {
            PayLog.error(TAG, "请初始化mHandler");
            return;
        }
        if (appId != null && appSecret != null) {
            PayManager manager = PayManager.getInstance();
            manager.appId = appId;
            manager.appSecret = appSecret;
        } else {
            // obtainMessage binds the message to mHandler, and sendMessage delivers it on that
            // handler's looper thread.
            Message msg = mHandler.obtainMessage();
            msg.what = 0;
            msg.obj = "FAIL_INVALID_PARAMS /parameters: 请设置支付平台appId和appSecret";
            mHandler.sendMessage(msg);
            return;
        }
        if (WDChannelTypes.alipay.equals(channelType)
                || WDChannelTypes.wepay.equals(channelType)
                || WDChannelTypes.uppaydirect_appand.equals(channelType)) {
            WDPay.instance.reqPaymentAsync(context, channelType, submerno, title,
                    billTitleDesc, billTotalFee, billNum, billNumDesc, null, optional, mHandler);
        } else {
            if (null != mHandler) {
                Message msg = mHandler.obtainMessage();
                msg.what = 0;
                msg.obj = "UNKNOWN_WAY /暂不支持的支付渠道！";
                mHandler.sendMessage(msg);

            }
        }

    }

    /**
     * 初始化微信支付
     * 
     * @param context 上下文
     * @param wxAppId 微信开放平台应用id
     * @return 出错信息，成功时为 null
     */
    private static String initWechatPay(Context context, String wxAppId) {

        // Returns null on success or an error string; the same text is also logged.
        if (null == context) {
            PayLog.error(TAG, "Error: initWechatPay里，context参数不能为null.");
            return "Error: initWechatPay里，context参数不能为null.";
        }

        if (null == wxAppId || wxAppId.length() == 0) {
            PayLog.error(TAG, "Error: initWechatPay里，wx_appid必须为合法的微信AppID.");
            return "Error: initWechatPay里，wx_appid必须为合法的微信AppID.";
        }
        String response = null;
        // Creates a new API object on every call, replacing the static one, and stores the app id
        // on PayManager even if registration later fails. The app is registered only after the
        // support check passes.
        wxAPI = WXAPIFactory.createWXAPI(context, null);
        PayManager.getInstance().wxAppId = wxAppId;
        try {
            // The support check runs against the object just created above.
            if (isWXPaySupported()) {
                wxAPI.registerApp(wxAppId);
            } else {
                response = "Error: 安装的微信版本不支持支付.";
                PayLog.warn(TAG, "Error: 安装的微信版本不支持支付.");
            }
        } catch (Exception e) {
            response = "Error: 无法注册微信 " + wxAppId + ". Exception: " + e.getMessage();
            PayLog.error(TAG, response);
        }
        return response;
    }

    /**
     * 判断 微信是否支持Native支付
     */
    public static boolean isWXPaySupported() {
        // Compares the installed client's reported API level with a fixed threshold; a null wxAPI
        // yields false without any call.
        return wxAPI != null && wxAPI.getWXAppSupportAPI() >= 0x22000001;
    }

    /**
     * 判断微信客户端是否已经安装并支持API
     */
    public static boolean isWXAppInstalledAndSupported() {
        // Short-circuits, so isWXAppInstalled and isWXAppSupportAPI are called only when wxAPI
        // exists.
        return wxAPI != null && wxAPI.isWXAppInstalled() && wxAPI.isWXAppSupportAPI();
    }

    /**
     * Callback-style worker. The checks before execute run on the caller's thread, and everything
     * inside run calls mCallback.done from the executor thread, not from the UI thread.
     */
    private void reqPaymentAsync(final Context context,
            final WDReqParams.WDChannelTypes channelType, final String submerno,
            final String title, final String billTitleDesc, final Long billTotalFee,
            final String billNum, final String billNumDesc, final Integer billTimeout,
            Map<String, String> optional, final WDCallBack mCallback) {
        if (null == mCallback) {
            PayLog.error(TAG, "请初始化callback");
            return;
        }
        // Only one payment at a time: a request made while the flag is set is dropped with a log
        // only, and its callback is never invoked.
        if (PayManager.getInstance().isPaying()) {
            PayLog.error(TAG, "已经在处理支付，此次支付请求抛弃！！！！！！");
            return;
        }
        // The flag is set before queueing, so a request arriving while this one still waits in the
        // executor is rejected too.
        setPayingState(context, true);
        // Stored statically because the launchers receive only the context and the response.
        payCallback = mCallback;
        PayManager.executor.execute(new Runnable() {

            @Override
            public void run() {
                PayRequest pingppReq = null;
                try {
                    // If PayRequest construction throws PayException, the failure is reported as
                    // FAIL_EXCEPTION and the flag is cleared.
                    pingppReq = new PayRequest(channelType);
                } catch (PayException e) {
                    mCallback.done(new WDPayResult("FAIL", "FAIL_EXCEPTION", e.getMessage()));
                    setPayingState(context, false);
                    return;
                }

                // A null result means every check passed and the fields were copied into the
                // request; otherwise the message is the reason for the failure.
                String result = prepareParametersForPay(submerno, title, billTitleDesc,
                        billTotalFee, billNum, billNumDesc, optional, pingppReq);
                if (result != null) {
                    mCallback.done(new WDPayResult("FAIL", "FAIL_INVALID_PARAMS", result));
                    setPayingState(context, false);
                    return;
                }
                // Set after validation; both public entry points pass null here.
                pingppReq.billTimeout = billTimeout;

                String payURL = HttpHelper.getPayUrl(channelType);
                PayLog.info(TAG, "请求数据：payURL=" + payURL + "::" + pingppReq.toQueryString());

                // The query string is built twice, once for the log and once for the post. A null
                // response is treated as a network failure.
                HttpResponse response = HttpHelper.post(payURL, pingppReq.toQueryString());
                if (null == response) {
                    PayLog.verbose("null == response");
                    mCallback.done(new WDPayResult("FAIL", "FAIL_NETWORK_ISSUE", "Network Error"));
                    setPayingState(context, false);
                    return;
                }
                WDPayResult rlt = null;
                // Only HTTP 200 is parsed; any other status is reported as FAIL_NETWORK_ISSUE
                // "Network Error".
                if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
                    try {

                        String ret = EntityUtils.toString(response.getEntity(), "UTF-8");
                        PayLog.info(TAG, "返回数据：" + ret);

                        Gson gson = new Gson();
                        Type type = new TypeToken<Map<String, Object>>() {
                        }.getType();
                        // Parsed first as a generic map to read retcode and retmsg, with "succ" as
                        // the default success value.
                        Map<String, Object> map = gson.fromJson(ret, type);
                        String resultCode = (String) map.get("retcode");
                        String successFlag = "succ";
                        PayResponse responseBean = null;

                        // For these five channel names the success value becomes "000000" and the
                        // code is taken from PayResponse.getRetCode instead. For example, a wepay
                        // reply whose getRetCode is "000000" matches and goes to
                        // reqWXPaymentViaAPP.
                        if (WDChannelTypes.alipay.name().equals(channelType.name())
                                || WDChannelTypes.wepay.name().equals(channelType.name())
                                || WDChannelTypes.alipay_appand.name().equals(channelType.name())
                                || WDChannelTypes.wepay_appand.name().equals(channelType.name())
                                || WDChannelTypes.uppaydirect_appand.name().equals(channelType.name())) {
                            successFlag = "000000";
                            responseBean = gson.fromJson(ret, PayResponse.class);
                            if (responseBean != null) {
                                resultCode = responseBean.getRetCode();
                            }
                        }

                        // On success the chosen launcher takes over clearing the paying flag and
                        // reporting; the default branch reports and clears here.
                        if (successFlag.equals(resultCode)) {
                            switch (channelType) {
                                case wepay:
                                    reqWXPaymentViaAPP(context, responseBean);
                                    break;
                                case alipay:
                                    reqAliPaymentViaAPP(context, responseBean);
                                    break;

                                case uppaydirect_appand:
                                    reqUnionPaymentViaAPP(context, responseBean);
                                    break;

                                default:
                                    rlt = new WDPayResult("FAIL", "FAIL_INVALID_PARAMS",
                                            "channelType参数不合法");
                                    mCallback.done(rlt);
                                    setPayingState(context, false);
                                    break;
                            }
                        } else {
                            // String.valueOf renders a missing retmsg as "null".
                            rlt = new WDPayResult("FAIL", "FAIL_ERR_FROM_SERVER",
                                    String.valueOf(map.get("retmsg")));
                            mCallback.done(rlt);
                            setPayingState(context, false);
                        }




                    } catch (IOException | RuntimeException e) {

                        rlt = new WDPayResult("FAIL", "FAIL_NETWORK_ISSUE", "Invalid Response");
                        mCallback.done(rlt);
                        setPayingState(context, false);
                    }
                } else {
                    PayLog.error("payStatusCode = " + response.getStatusLine().getStatusCode());
                    rlt = new WDPayResult("FAIL", "FAIL_NETWORK_ISSUE", "Network Error");
                    mCallback.done(rlt);
                    setPayingState(context, false);
                    return;
                }


            }
        });
    }

    /**
     * Handler-style worker with the same flow as the callback overload. Inside run it posts
     * through the static payHandler that is set just below, not through the parameter itself.
     */
    private void reqPaymentAsync(final Context context,
            final WDReqParams.WDChannelTypes channelType, final String submerno,
            final String title, final String billTitleDesc, final Long billTotalFee,
            final String billNum, final String billNumDesc, final Integer billTimeout,
            Map<String, String> optional, final Handler mHandler) {
        if (null == mHandler) {
            PayLog.error(TAG, "请初始化mHandler");
            return;
        }
        // The same single-payment rule applies: a concurrent request is logged and dropped, and no
        // message is sent for it.
        if (PayManager.getInstance().isPaying()) {
            PayLog.error(TAG, "正在处理支付中，此次支付请求抛弃！！！！！！");
            return;
        }
        setPayingState(context, true);
        payHandler = mHandler;

        PayManager.executor.execute(new Runnable() {

            @Override
            public void run() {
                PayRequest pingppReq = null;
                try {
                    pingppReq = new PayRequest(channelType);
                } catch (PayException e) {
                    Message msg = payHandler.obtainMessage();
                    msg.what = 0;
                    msg.obj = "FAIL_EXCEPTION /" + e.getMessage();
                    payHandler.sendMessage(msg);

                    setPayingState(context, false);
                    return;
                }

                String result = prepareParametersForPay(submerno, title, billTitleDesc,
                        billTotalFee, billNum, billNumDesc, optional, pingppReq);
                if (result != null) {
                    Message msg = payHandler.obtainMessage();
                    msg.what = 0;
                    msg.obj = "FAIL_INVALID_PARAMS /" + result;

                    payHandler.sendMessage(msg);

                    setPayingState(context, false);
                    return;
                }
                pingppReq.billTimeout = billTimeout;

                // Builds the URL and the request in the same way as the callback overload.
                String payURL = HttpHelper.getPayUrl(channelType);
                PayLog.info(TAG, "请求数据：payURL=" + payURL + "::" + pingppReq.toQueryString());

                HttpResponse response = HttpHelper.post(payURL, pingppReq.toQueryString());
                if (null == response) {

                    Message msg = payHandler.obtainMessage();
                    msg.what = 0;
                    msg.obj = "FAIL_NETWORK_ISSUE /Network Error";
                    payHandler.sendMessage(msg);

                    setPayingState(context, false);
                    return;
                }
                // The status handling matches the callback overload; only the reporting differs.
                if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
                    try {

                        String ret = EntityUtils.toString(response.getEntity(), "UTF-8");
                        // The body is logged through verbose here, while the callback overload
                        // logs it through info.
                        PayLog.verbose("ret=" + ret);

                        Gson gson = new Gson();
                        Type type = new TypeToken<Map<String, Object>>() {
                        }.getType();
                        // The same retcode rules as in the callback overload: "succ" by default,
                        // and "000000" read through PayResponse for the five listed channels.
                        Map<String, Object> map = gson.fromJson(ret, type);
                        String resultCode = (String) map.get("retcode");
                        String successFlag = "succ";
                        PayResponse responseBean = null;

                        if (WDChannelTypes.alipay.name().equals(channelType.name())
                                || WDChannelTypes.wepay.name().equals(channelType.name())
                                || WDChannelTypes.alipay_appand.name().equals(channelType.name())
                                || WDChannelTypes.wepay_appand.name().equals(channelType.name())
                                || WDChannelTypes.uppaydirect_appand.name().equals(channelType.name())) {
                            successFlag = "000000";
                            responseBean = gson.fromJson(ret, PayResponse.class);
                            if (responseBean != null) {
                                resultCode = responseBean.getRetCode();
                            }
                        }
                        if (successFlag.equals(resultCode)) {
                            switch (channelType) {
                                case wepay:
                                    reqWXPaymentViaAPP(context, responseBean);
                                    break;
                                case alipay:
                                    reqAliPaymentViaAPP(context, responseBean);
                                    break;
                                case uppaydirect_appand:
                                    reqUnionPaymentViaAPP(context, responseBean);
                                    break;
                                default:
                                    Message msg = payHandler.obtainMessage();
                                    msg.what = 0;
                                    msg.obj = "FAIL_INVALID_PARAMS /channelType参数不合法";

                                    payHandler.sendMessage(msg);

                                    setPayingState(context, false);
                                    break;
                            }
                        } else {
                            Message msg = payHandler.obtainMessage();
                            msg.what = 0;
                            // Plain concatenation, so a missing retmsg appears as
                            // "FAIL_ERR_FROM_SERVER /null".
                            msg.obj = "FAIL_ERR_FROM_SERVER /" + map.get("retmsg");

                            payHandler.sendMessage(msg);

                            setPayingState(context, false);
                        }


                    } catch (IOException | RuntimeException e) {

                        Message msg = payHandler.obtainMessage();
                        msg.what = 0;
                        msg.obj = "FAIL_NETWORK_ISSUE /Invalid Response";

                        payHandler.sendMessage(msg);
                        setPayingState(context, false);
                    }
                } else {

                    Message msg = payHandler.obtainMessage();
                    msg.what = 0;
                    msg.obj = "FAIL_NETWORK_ISSUE /Network Error";
                    payHandler.sendMessage(msg);

                    setPayingState(context, false);
                    return;
                }

            }
        });
    }

    /**
     * The checks run in order and the first failure returns its message; the request is filled
     * only when all of them pass. submerno, billNumDesc and optional are not checked. For example,
     * billTotalFee 0 returns "parameters: billTotalFee 0 格式不正确...".
     */
    private String prepareParametersForPay(String submerno, String title, String billTitleDesc,
            Long billTotalFee, String billNum, String billNumDesc, Map<String, String> optional,
            PayRequest pingppReq) {

        if (!Validator.isWithinGbkLength(title)) {
            return "parameters: 不合法的参数-订单标题长度不合法, 32个字节内, 汉字以2个字节计";
        } else if (!Validator.isValidAlphanumeric(billNum)) {
            return "parameters: 订单号必须是长度8~32位字母和数字组合的字符串";

        } else if (billTotalFee <= 0) {
            return "parameters: billTotalFee " + billTotalFee + " 格式不正确, 必须是以分为单位的正整数, 比如100表示1元";
        } else if (!Validator.isValidString(billTitleDesc)) {
            return "parameters: billTitle_desc " + billTitleDesc + "商品描述不可为空！";
        } else {
            pingppReq.title = title;
            pingppReq.billTitleDesc = billTitleDesc;
            pingppReq.billTotalFee = billTotalFee;
            pingppReq.billNum = billNum;
            pingppReq.billNumDesc = billNumDesc;
            pingppReq.optional = optional;
            pingppReq.submerno = submerno;
            return null;
        }

    }

    /**
     * Copies seven fields from the body's WeChat section into the SDK's PayReq. A null body or
     * WeChat section would throw here, and the worker's catch reports that as "Invalid Response".
     */
    private void reqWXPaymentViaAPP(Context context, PayResponse response) {
        if (response == null) {
            PayLog.error("reqWXPaymentViaAPP-responseBean = null");
            return;
        }
        PayReq request = new PayReq();
        request.appId = response.getBody().getWechatPay().getAppid();
        request.partnerId = response.getBody().getWechatPay().getPartnerId();
        request.prepayId = response.getBody().getWechatPay().getPrepayId();
        request.packageValue = response.getBody().getWechatPay().getPackageValue();
        request.nonceStr = response.getBody().getWechatPay().getNonceStr();
        request.timeStamp = response.getBody().getWechatPay().getTimeStamp();
        request.sign = response.getBody().getWechatPay().getSign();
        // Recreates wxAPI and registers the app id taken from the server reply; the following
        // check evaluates support on that new object.
        initWechatPay(context, request.appId);
        // Both checks must hold before sendReq is called; otherwise WEIXIN_VERSION_ERROR goes to
        // whichever of callback and handler is set.
        if (isWXAppInstalledAndSupported() && isWXPaySupported()) {
            if (wxAPI != null) {
                wxAPI.sendReq(request);
            } else {
                if (payCallback != null) {
                    payCallback.done(new WDPayResult("FAIL", "FAIL_EXCEPTION", "Error: 微信API为空"));
                }
                if (payHandler != null) {
                    Message msg = payHandler.obtainMessage();
                    msg.what = 0;
                    msg.obj = "FAIL_EXCEPTION /Error: 微信API为空";

                    payHandler.sendMessage(msg);
                }
            }
        } else {
            // Reports to both the callback and the handler when both are set, and logs any that
            // are missing.
            if (payCallback != null) {
                payCallback.done(new WDPayResult("FAIL", "WEIXIN_VERSION_ERROR", "微信版本不支持支付操作"));

            } else {
                PayLog.error(TAG, "请初始化callback");
            }

            if (payHandler != null) {
                Message msg = payHandler.obtainMessage();
                msg.what = 0;
                msg.obj = "WEIXIN_VERSION_ERROR /微信版本不支持支付操作";

                payHandler.sendMessage(msg);
            } else {
                PayLog.error(TAG, "请初始化payHandler");
            }

        }
        // The flag is cleared once sendReq returns, before WeChat reports the payment outcome; the
        // outcome comes back through WDWechatPaymentActivity (the app's wxapi.WXPayEntryActivity).
        setPayingState(context, false);
    }

    /**
     * UnionPay launcher: passes the server's tn and payMode to WDUnionPaymentActivity. The context
     * must be an Activity for the cast below.
     */
    private void reqUnionPaymentViaAPP(final Context context, PayResponse response) {
        if (response == null) {
            PayLog.error("reqAliPaymentViaAPP-responseBean = null");
            return;
        }
        PayResponse.Body channel = response.getBody();
        // A response without a body is reported as FAIL_INVALID_PARAMS to both the callback and
        // the handler, and the flag is cleared.
        if (channel == null) {
            if (payCallback != null) {
                payCallback.done(new WDPayResult("FAIL_ERR_FROM_SERVER", "FAIL_INVALID_PARAMS",
                        " /channelType参数不合法"));
            }
            if (payHandler != null) {
                Message msg = payHandler.obtainMessage();
                msg.what = 0;
                // The resulting obj is "FAIL_INVALID_PARAMS / /channelType参数不合法".
                msg.obj = "FAIL_INVALID_PARAMS" + " /" + " /channelType参数不合法";

                payHandler.sendMessage(msg);
            }
            setPayingState(context, false);
        } else {
            String tn = channel.getTn();
            String payMode = channel.getPayMode();
            Intent intent = new Intent();
            intent.setClass((Activity) context,
                    WDUnionPaymentActivity.class);
            intent.putExtra("tn", tn);
            intent.putExtra("payMode", payMode);
            // The flag is cleared right after startActivity, and nothing is reported here on this
            // path.
            context.startActivity(intent);
            setPayingState(context, false);

        }
    }

    /**
     * Alipay launcher. PayTask.pay returns its result string directly, so this method runs on the
     * executor thread and reports the final outcome itself.
     */
    private void reqAliPaymentViaAPP(final Context context, PayResponse response) {

        WDPayResult rlt = null;
        if (response == null) {
            PayLog.error("reqAliPaymentViaAPP-responseBean = null");
            return;
        }
        PayResponse.Body channel = response.getBody();
        // Becomes msg.what: 1 for success, -1 for cancel and 0 for any failure.
        int resultStatus = 1;
        String errorMsg = "";
        String errorCode = "";
        String memo = "";
        // A reply without a body is reported as a failure with what = 0.
        if (channel == null) {
            errorCode = "FAIL_ERR_FROM_SERVER";
            errorMsg = "FAIL_INVALID_PARAMS";
            resultStatus = 0;
            memo = " /channelType参数不合法";
        } else {

            String Order = channel.getAlipayOrder();
            PayTask alipay = new PayTask((Activity) context);

            String result = alipay.pay(Order, true);

            // Captures the digits inside the braces after "resultStatus=". For example,
            // "resultStatus={6001};memo={}" gives "6001", which maps to CANCEL. When nothing
            // matches, resultCode stays "" and the result falls into the final branch with memo
            // "未知错误 /".
            Pattern pattern = Pattern.compile("resultStatus=\\{(\\d+?)\\}");
            Matcher matcher = pattern.matcher(result);

            String resultCode = "";
            if (matcher.find()) {
                resultCode = matcher.group(1);
            }

            // 9000 keeps status 1 and yields SUCCESS; 8000 means the order is still processing and
            // success cannot be confirmed; 4000 and 6002 get their own failure memos.
            if (resultCode.equals("9000")) {
                errorMsg = "SUCCESS";
                errorCode = "SUCCESS";
                memo = "SUCCESS";
            } else if (resultCode.equals("6001")) {
                errorMsg = "CANCEL";
                errorCode = "CANCEL";
                memo = "CANCEL";
                resultStatus = -1;
            } else if (resultCode.equals("8000")) {
                errorCode = "FAIL";
                errorMsg = "RESULT_PAYING_UNCONFIRMED";
                memo = "订单正在处理中，无法获取成功确认信息";
                resultStatus = 0;
            } else {
                errorCode = "FAIL";
                errorMsg = "FAIL_ERR_FROM_CHANNEL";
                resultStatus = 0;
                if (resultCode.equals("4000")) {
                    memo = "订单支付失败";
                } else if (resultCode.equals("6002")) {
                    memo = "网络连接出错";
                } else {
                    memo = "未知错误 /" + resultCode;
                }
            }
        }
        // Arguments are ordered as code, detail code and memo, so a success yields
        // WDPayResult("SUCCESS", "SUCCESS", "SUCCESS").
        rlt = new WDPayResult(errorCode, errorMsg, memo);
        if (payCallback != null) {
            payCallback.done(rlt);
        }
        if (payHandler != null) {
            Message msg = payHandler.obtainMessage();
            msg.what = resultStatus;
            // For example, a cancel posts what = -1 with obj "CANCEL /CANCEL".
            msg.obj = errorMsg + " /" + memo;
            payHandler.sendMessage(msg);
        }
        // Cleared only after both report targets have been notified.
        setPayingState(context, false);

    }

    /**
     * 支付验证接口
     */
    public static void wDVertify(Context context, WDVertifyData vertifyData, WDCallBack callback) {
        // A null callback is only printed to standard output; otherwise verification is handed
        // entirely to VertifyService.
        if(null == callback) {
            System.out.println("WDCallBack = null");
            return;
        }
        VertifyService.getInstance().startVertify(context, vertifyData, callback);

    }

    /**
     * PayPal 支付环境
     */
    public enum PAYPAL_PAY_TYPE {
        SANDBOX, LIVE
    }

}
