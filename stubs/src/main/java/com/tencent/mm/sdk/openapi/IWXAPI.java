// Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.IWXAPI (the calls cn.wd.checkout makes).
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelpay.PayReq;

public interface IWXAPI {
    boolean registerApp(String appId);

    int getWXAppSupportAPI();

    boolean isWXAppInstalled();

    boolean isWXAppSupportAPI();

    boolean sendReq(PayReq req);

    /** hands WeChat's answer in the intent it started the app's wxapi entry with to the handler */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
