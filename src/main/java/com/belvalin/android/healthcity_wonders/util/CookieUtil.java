package com.belvalin.android.healthcity_wonders.util;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.belvalin.android.healthcity_wonders.HtmlUrl;

/**
 * Hands the cookie saved at login back to the WebView for the pages of the server.
 */
public class CookieUtil {

    /** cookieStr is the "a=1; b=2" string CookieManager gave at login. */
    public static void syncCookie(Context context, String cookieStr) {
        // createInstance must run before getInstance().sync() below.
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (!TextUtils.isEmpty(cookieStr)) {
            // Each "name=value" part is set separately on HtmlUrl.hostIp, and blank parts, as
            // after a trailing ";", are skipped. A null or empty string sets nothing, but the sync
            // still runs.
            for (String cookie : cookieStr.split(";")) {
                if (!TextUtils.isEmpty(cookie.trim())) {
                    cookieManager.setCookie(HtmlUrl.hostIp, cookie.trim());
                }
            }
        }
        CookieSyncManager.getInstance().sync();
    }
}
