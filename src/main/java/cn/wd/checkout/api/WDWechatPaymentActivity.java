/*
 * Receives the payment reply intent and lets the SDK dispatch it to onResp. onResp maps the error
 * code to a result, reports to both the static WDPay callback and the handler, then closes the
 * activity. PayManager.wxAppId must be set before this activity launches.
 */
package cn.wd.checkout.api;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;

import cn.wd.checkout.processor.PayManager;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信支付结果页：微信把支付结果交给应用的 <package>.wxapi.WXPayEntryActivity（清单里指向本页的
 * activity-alias），本页把结果交给 WDPay.payCallback 和 payHandler，与 WDUnionPaymentActivity 相同。
 */
public class WDWechatPaymentActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // handleIntent parses the launching intent and calls back onResp on this instance.
        WXAPIFactory.createWXAPI(this, PayManager.getInstance().wxAppId).handleIntent(getIntent(), this);
    }

    @Override
    public void onResp(BaseResp resp) {
        String result = "FAIL";
        String code = "FAIL_ERR_FROM_CHANNEL";
        String memo = "微信支付:" + resp.errStr;
        int flag = 0;
        // errCode 0 is success and -2 is a user cancel; any other code falls through to FAIL, with
        // the channel's errStr in the memo.
        if (resp.errCode == 0) {
            flag = 1;
            result = "SUCCESS";
            code = "SUCCESS";
            memo = "微信支付:支付成功！";
        } else if (resp.errCode == -2) {
            flag = -1;
            result = "CANCEL";
            code = "CANCEL";
            memo = "微信支付:用户取消了支付";
        }
        if (WDPay.payCallback != null) {
            WDPay.payCallback.done(new WDPayResult(result, code, memo));
        }
        if (WDPay.payHandler != null) {
            Message message = WDPay.payHandler.obtainMessage();
            message.what = flag;
            // The handler gets what = 1 for success, -1 for cancel and 0 for failure, with obj in
            // the form "code /memo", for example "CANCEL /微信支付:用户取消了支付".
            message.obj = code + " /" + memo;
            WDPay.payHandler.sendMessage(message);
        }
        // Finishes right after reporting, so the activity closes as soon as the result is handed
        // on.
        finish();
    }
}
