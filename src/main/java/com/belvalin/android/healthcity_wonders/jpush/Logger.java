package com.belvalin.android.healthcity_wonders.jpush;

import android.util.Log;

/**
 * Push logging, on while enable is true.
 */
public class Logger {
    /**
     * Public and static: setting it to false silences every push log app-wide.
     */
    public static boolean enable = true;

    public static void i(String tag, String msg) {
        if (enable) {
            Log.i(tag, msg);
        }
    }
}
