package com.belvalin.android.healthcity_wonders.util;

import com.belvalin.android.healthcity_wonders.R;

/**
 * The page names native images by their drawable name.
 */
public class ReflectUtil {

    /** R.drawable.&lt;name&gt;, or 0 (no image) when there is none. */
    public static int getResourceByReflect(String imageName) {
        try {
            // imageName must equal the field name exactly. A null, unknown or unreadable name
            // gives 0.
            return R.drawable.class.getField(imageName).getInt(null);
        } catch (Exception e) {
            return 0;
        }
    }
}
