package com.belvalin.common.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Reads the application's meta-data from the manifest (the channel is the meta-data "SD").
 */
public class ManifestUtil {

    /** The value of the application meta-data {@code name}, or "" when it is missing. */
    public static String getMetaDataValueByName(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // metaData is null when the application declares no meta-data at all. Numeric values
            // come back as numbers, so String.valueOf turns 123 into "123".
            Object value = metaData == null ? null : metaData.get(name);
            return value == null ? "" : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e("ManifestUtil", e.toString());
            return "";
        }
    }
}
