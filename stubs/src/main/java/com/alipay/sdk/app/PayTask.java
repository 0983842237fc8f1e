// Stand-in for the Alipay SDK's com.alipay.sdk.app.PayTask (the Alipay app cannot be had here).
// pay() answers a cancelled payment (resultStatus 6001) unless a test has called answerNextPay;
// an order string without out_trade_no fails (4000).
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    private static String nextStatus;
    private static String lastOrder;

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /** the resultStatus the next pay() reports (9000 paid, 8000 unconfirmed, 4000 failed, ...) */
    public static synchronized void answerNextPay(String resultStatus) {
        nextStatus = resultStatus;
    }

    /** the order string the last pay() received */
    public static synchronized String lastOrder() {
        return lastOrder;
    }

    public String pay(String orderInfo, boolean showPayLoading) {
        String status;
        synchronized (PayTask.class) {
            lastOrder = orderInfo;
            // No payment is made here, unlike Alipay; the status is canned.
            status = nextStatus == null ? "6001" : nextStatus;
            nextStatus = null;
        }
        if (activity == null || orderInfo == null || !orderInfo.contains("out_trade_no=")) {
            status = "4000";
        }
        String result = "9000".equals(status) ? orderInfo + "&success=\"true\"" : "";
        return "resultStatus={" + status + "};memo={};result={" + result + "}";
    }
}
