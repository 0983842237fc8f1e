// Stand-in for the UnionPay app's payment screen that UPPayAssistEx.startPay opens. It answers
// pay_result "cancel" unless a test has called answerNextPay ("success", "fail", "cancel"); a tn
// that is not a UnionPay transaction number (digits) answers "fail".
package com.unionpay.uppay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PayActivity extends Activity {

    private static String nextAnswer;

    public static synchronized void answerNextPay(String payResult) {
        nextAnswer = payResult;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String tn = getIntent().getStringExtra("tn");
        String answer;
        synchronized (PayActivity.class) {
            answer = nextAnswer == null ? "cancel" : nextAnswer;
            nextAnswer = null;
        }
        if (tn == null || !tn.matches("\\d{10,}")) {
            answer = "fail";
        }
        setResult(RESULT_OK, new Intent().putExtra("pay_result", answer));
        finish();
    }
}
