// Stand-in for the utdid library's com.ta.utdid2.android.utils.StringUtils (only isEmpty, which
// cn.wd.checkout calls).
package com.ta.utdid2.android.utils;

public class StringUtils {

    /** true for null or "" */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
