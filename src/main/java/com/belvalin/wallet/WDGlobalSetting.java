package com.belvalin.wallet;

import com.belvalin.wdpwsdk.SdkConfig;

/**
 * 钱包SDK全局设置
 */
public class WDGlobalSetting {

    /**
     * 是否输出日志
     */
    public static boolean isDebug = SdkConfig.DEBUG;

    /**
     * 网络超时（毫秒）
     */
    public static int networkTimeout = 30000;

    /**
     * 钱包平台服务器根地址
     */
    public static String serverUrl = System.getProperty("wdpw.server", "http://127.0.0.1:8680");
}
