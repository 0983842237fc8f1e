// Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.WXAPIFactory and the WeChat app behind
// it. WeChat is not installed unless a test calls installWeChat(supportApi); an installed WeChat
// takes a PayReq only for the registered app id with every field filled, keeps it (sent()) and
// answers as WeChat does: it starts the app's <package>.wxapi.WXPayEntryActivity with its result,
// cancelled (-2) unless a test has called answerNextPay.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;

import java.util.ArrayList;
import java.util.List;

public class WXAPIFactory {

    /** API level an app must reach to be called through the SDK at all */
    private static final int MIN_SDK_API = 0x21020001;

    private static volatile int installedApi = 0;
    private static final List<PayReq> sent = new ArrayList<PayReq>();
    private static final String ERR_CODE = "wx_resp_err_code";
    private static final String ERR_STR = "wx_resp_err_str";

    private static int nextErrCode = -2;
    private static String nextErrStr;

    /** the answer the installed WeChat gives the next payment (0 paid, -2 cancelled, else failed) */
    public static synchronized void answerNextPay(int errCode, String errStr) {
        nextErrCode = errCode;
        nextErrStr = errStr;
    }

    /** a test installs a WeChat with this support level (0 uninstalls it) */
    public static void installWeChat(int supportApi) {
        installedApi = supportApi;
        answerNextPay(-2, null);
        synchronized (sent) {
            sent.clear();
        }
    }

    /** the pay requests the installed WeChat has taken */
    public static List<PayReq> sent() {
        synchronized (sent) {
            return new ArrayList<PayReq>(sent);
        }
    }

    public static IWXAPI createWXAPI(final Context context, final String appId) {
        return new IWXAPI() {
            private String registered = appId;

            public boolean registerApp(String id) {
                if (installedApi == 0 || id == null || id.length() == 0) {
                    return false;
                }
                registered = id;
                return true;
            }

            public int getWXAppSupportAPI() {
                return installedApi;
            }

            public boolean isWXAppInstalled() {
                return installedApi != 0;
            }

            public boolean isWXAppSupportAPI() {
                return installedApi >= MIN_SDK_API;
            }

            public boolean sendReq(PayReq req) {
                if (installedApi == 0 || registered == null || !registered.equals(req.appId)) {
                    return false;
                }
                for (String f : new String[] {req.partnerId, req.prepayId, req.packageValue,
                        req.nonceStr, req.timeStamp, req.sign}) {
                    if (f == null || f.length() == 0) {
                        return false;
                    }
                }
                synchronized (sent) {
                    sent.add(req);
                }
                final Intent answer = new Intent().setClassName(context.getPackageName(),
                        context.getPackageName() + ".wxapi.WXPayEntryActivity")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                synchronized (WXAPIFactory.class) {
                    answer.putExtra(ERR_CODE, nextErrCode).putExtra(ERR_STR, nextErrStr);
                    nextErrCode = -2;
                    nextErrStr = null;
                }
                new Handler(Looper.getMainLooper()).post(() -> context.startActivity(answer));
                return true;
            }

            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra(ERR_CODE)) {
                    return false;
                }
                BaseResp resp = new BaseResp();
                resp.errCode = intent.getIntExtra(ERR_CODE, -1);
                resp.errStr = intent.getStringExtra(ERR_STR);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
