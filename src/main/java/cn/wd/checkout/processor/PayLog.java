/*
 * Thin wrappers over android.util.Log that check CheckOut.isPrint() on every call, so switching
 * printing on or off takes effect at once, and with it off every call does nothing. The
 * one-argument forms use the tag "Checkout".
 */
package cn.wd.checkout.processor;

import android.util.Log;

import cn.wd.checkout.api.CheckOut;

/**
 * SDK 日志，仅在 CheckOut.setIsPrint(true) 时输出
 */
public class PayLog {

    private static final String TAG = "Checkout";

    public static void error(String msg) {
        error(TAG, msg);
    }

    public static void error(String tag, String msg) {
        if (CheckOut.isPrint()) {
            Log.e(tag, msg);
        }
    }

    public static void warn(String tag, String msg) {
        if (CheckOut.isPrint()) {
            Log.w(tag, msg);
        }
    }

    public static void info(String tag, String msg) {
        if (CheckOut.isPrint()) {
            Log.i(tag, msg);
        }
    }

    public static void debug(String tag, String msg) {
        if (CheckOut.isPrint()) {
            Log.d(tag, msg);
        }
    }

    public static void verbose(String msg) {
        if (CheckOut.isPrint()) {
            Log.v(TAG, msg);
        }
    }
}
