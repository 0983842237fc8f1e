// Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.WXAPIFactory and the WeChat app behind
// it. WeChat is not installed unless a test calls installWeChat(supportApi); an installed WeChat
// takes a PayReq only for the registered app id with every field filled, and keeps it (sent()).
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelpay.PayReq;

import java.util.ArrayList;
import java.util.List;

public class WXAPIFactory {

    /** API level an app must reach to be called through the SDK at all */
    private static final int MIN_SDK_API = 0x21020001;

    private static volatile int installedApi = 0;
    private static final List<PayReq> sent = new ArrayList<PayReq>();

    /** a test installs a WeChat with this support level (0 uninstalls it) */
    public static void installWeChat(int supportApi) {
        installedApi = supportApi;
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

    public static IWXAPI createWXAPI(Context context, final String appId) {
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
                return true;
            }
        };
    }
}
