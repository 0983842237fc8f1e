package com.belvalin.android.healthcity_wonders.jpush;

public class ExampleUtil {

    /** True for null or blank text. */
    public static boolean isEmpty(String s) {
        // trim drops only characters up to a space, so "  " counts as empty.
        return s == null || s.trim().length() == 0;
    }
}
