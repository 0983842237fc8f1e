package com.belvalin.android.healthcity_wonders.ui.hx.utils;

import android.content.Context;

import com.belvalin.common.utils.SPUtils;

/**
 * The chat screens' saved values, in the app's settings file (so values the app saved through
 * SPUtils, such as the cookie, read back here too).
 */
public class SharedPreferencesUtils {

    public static void setParam(Context context, String key, Object object) {
        SPUtils.put(context, key, object);
    }

    /** The stored value of the default's type, or the default. */
    public static Object getParam(Context context, String key, Object defaultObject) {
        // Returns an Object, so the caller must cast it to the default's type.
        return SPUtils.get(context, key, defaultObject);
    }
}
