// Stand-in for the UnionPay SDK's com.unionpay.UPPayAssistEx: startPay opens the UnionPay payment
// screen (the stand-in com.unionpay.uppay.PayActivity) for a result, as the real plugin does.
package com.unionpay;

import android.app.Activity;
import android.content.Intent;

import com.unionpay.uppay.PayActivity;

public class UPPayAssistEx {

    /** request code of the payment screen; its answer comes back to onActivityResult */
    public static final int REQUEST_CODE = 10;

    /**
     * @param serverMode "00" production, "01" test environment
     * @return 0 when the payment screen was started, -1 for a missing tn or mode
     */
    public static int startPay(Activity activity, String spId, String sysProvider, String tn,
            String serverMode) {
        if (tn == null || tn.length() == 0 || !("00".equals(serverMode) || "01".equals(serverMode))) {
            return -1;
        }
        Intent intent = new Intent(activity, PayActivity.class);
        intent.putExtra("tn", tn);
        intent.putExtra("mode", serverMode);
        activity.startActivityForResult(intent, REQUEST_CODE);
        return 0;
    }
}
