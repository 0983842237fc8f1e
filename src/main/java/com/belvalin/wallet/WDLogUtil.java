package com.belvalin.wallet;

import android.util.Log;

/**
 * 日志管理工具类
 * 
 * 
 */
public class WDLogUtil
{

    /**
     * 日志TAG
     */
    private static final String TAG = "PersonalWallet SDK======";
    /**
     * Copied once when the class loads, so later changes to WDGlobalSetting.isDebug are not seen
     * here. Setting this field directly turns all logging on or off.
     */
    public static boolean isDebug = WDGlobalSetting.isDebug;

    /**
     * Static-only utility. The throw also blocks creation through reflection.
     */
    private WDLogUtil()
    {
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    /**
     * INFO日志
     * 
     * @param msg 输出信息
     */
    public static void i(Object msg)
    {
        // With debug on, a null msg throws NullPointerException from toString(). With debug off,
        // nothing is logged.
        if(isDebug)
        {
            Log.i(TAG, msg.toString());
        }
    }

    /**
     * DEBUG日志
     * 
     * @param msg 输出信息
     */
    public static void d(Object msg)
    {
        if(isDebug)
        {
            Log.d(TAG, msg.toString());
        }
    }

    /**
     * ERROR日志
     * 
     * @param msg 输出信息
     */
    public static void e(Object msg)
    {
        if(isDebug)
        {
            Log.e(TAG, msg.toString());
        }
    }

    /**
     * VERBOSE日志
     * 
     * @param msg 输出信息
     */
    public static void v(Object msg)
    {
        if(isDebug)
        {
            Log.v(TAG, msg.toString());
        }
    }

    /**
     * INFO日志
     * 
     * @param tag 日志TAG
     * @param msg 输出信息
     */
    public static void i(String tag, Object msg)
    {
        // The tagged variants use the caller's tag instead of the shared TAG.
        if(isDebug)
        {
            Log.i(tag, msg.toString());
        }
    }

    /**
     * DEBUG日志
     * 
     * @param tag 日志TAG
     * @param msg 输出信息
     */
    public static void d(String tag, Object msg)
    {
        if(isDebug)
        {
            Log.d(tag, msg.toString());
        }
    }

    /**
     * ERROR日志
     * 
     * @param tag 日志TAG
     * @param msg 输出信息
     */
    public static void e(String tag, Object msg)
    {
        if(isDebug)
        {
            Log.e(tag, msg.toString());
        }
    }

    /**
     * VERBOSE日志
     * 
     * @param tag 日志TAG
     * @param msg 输出信息
     */
    public static void v(String tag, Object msg)
    {
        if(isDebug)
        {
            Log.v(tag, msg.toString());
        }
    }

    /**
     * WARN日志
     * 
     * @param tag 日志TAG
     * @param msg 输出信息
     */
    public static void w(String tag, Object msg)
    {
        if(isDebug)
        {
            Log.w(tag, msg.toString());
        }
    }
}
