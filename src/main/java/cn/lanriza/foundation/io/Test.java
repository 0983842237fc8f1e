/*
 * Declares two native test entry points backed by the union-jni library, one of which returns a
 * map.
 */
package cn.lanriza.foundation.io;

import android.content.Context;

import java.util.Map;

public class Test {

    static {
        System.loadLibrary("union-jni");
    }

    public native static void test(Context context);

    public native static Map<String, byte[]> testReturnMap();

}
