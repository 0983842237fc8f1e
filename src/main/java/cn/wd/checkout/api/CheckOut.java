/*
 * Process-wide static settings read by PayLog and HttpHelper; they are plain fields, so set them
 * before payments start.
 */
package cn.wd.checkout.api;

/**
 * SDK 全局设置：日志输出开关、支付平台地址
 */
public class CheckOut {

    private static boolean isPrint = false;
    /**
     * Empty by default, which makes HttpHelper fall back to its own serverRoot.
     */
    private static String networkWay = "";

    /**
     * 是否输出 SDK 日志（PayLog）
     */
    public static void setIsPrint(boolean print) {
        isPrint = print;
    }

    public static boolean isPrint() {
        return isPrint;
    }

    /**
     * 支付平台根地址；为空时使用 HttpHelper.serverRoot（默认生产环境）
     */
    public static void setNetworkWay(String way) {
        networkWay = way;
    }

    public static String getNetworkWay() {
        return networkWay;
    }
}
