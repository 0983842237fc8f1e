package com.belvalin.common.utils;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's logging: one tag for the one-argument calls, and pretty-printed JSON.
 */
public class LogUtil {

    public static final String TAG = "healthcity";
    /**
     * When false, every method here logs nothing, errors included.
     */
    public static boolean isDebug = true;

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        // String.valueOf makes a null message log as "null" instead of failing.
        if (isDebug) Log.i(tag, String.valueOf(msg));
    }

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (isDebug) Log.d(tag, String.valueOf(msg));
    }

    public static void w(String msg) {
        w(TAG, msg);
    }

    public static void w(String tag, String msg) {
        if (isDebug) Log.w(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        if (isDebug) Log.e(tag, String.valueOf(msg));
    }

    /** Logs a message that may be longer than one logcat line (about 4000 characters). */
    public static void iLogger(String tag, String msg) {
        String text = String.valueOf(msg);
        // The start == 0 term still logs one empty line for empty text. A 9000-character message
        // goes out as 4000, 4000 and 1000 characters.
        for (int start = 0; start < text.length() || start == 0; start += 4000) {
            i(tag, text.substring(start, Math.min(text.length(), start + 4000)));
        }
    }

    /** Logs a JSON object or array indented; other text as it is. */
    public static void json(String tag, String json) {
        String text = json == null ? "" : json.trim();
        try {
            if (text.startsWith("{")) {
                text = new JSONObject(text).toString(2);
            } else if (text.startsWith("[")) {
                text = new JSONArray(text).toString(2);
            }
        } catch (JSONException e) {
            // Invalid JSON is reported, and the text is then still logged unindented.
            e(tag, "invalid json: " + e.getMessage());
        }
        iLogger(tag, text);
    }
}
