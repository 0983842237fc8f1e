package com.belvalin.android.healthcity_wonders.util.maidian;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONArray;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 埋点: the session's logId, the web view's user agent, the queue of click records, and device
 * facts for the login record.
 */
public class Utils {
    /** Session id the tracking server handed out at login ("" before). */
    public static String logId = "";
    public static String userAgent = "";
    /** Click/article records waiting for MdUtil.clickMdCommit. */
    public static JSONArray clickBQ_jsonarray = new JSONArray();

    public static String getRelease() {
        return Build.VERSION.RELEASE;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** UTF-8 form encoding; "" for null. */
    public static String toURLEncoded(String text) {
        // Null becomes "" so the result can go straight into a form body.
        if (text == null) {
            return "";
        }
        try {
            // Form encoding, for example "a b&c" becomes "a+b%26c".
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
