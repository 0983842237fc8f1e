/*
 * Launches a UnionPay payment from onResume using the intent's "tn" and "payMode" extras and
 * reports the outcome through the static WDPay.payCallback and WDPay.payHandler. Blank or missing
 * parameters skip the plugin and report a failure right away. Otherwise UPPayAssistEx.startPay
 * hands control to the plugin, whose answer comes back in onActivityResult. There each outcome
 * becomes a result/code/memo triple for the callback and a what flag plus a "code /memo" string
 * for the handler, and the activity then finishes.
 */
package cn.wd.checkout.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import cn.wd.checkout.processor.PayLog;

import com.ta.utdid2.android.utils.StringUtils;
import com.unionpay.UPPayAssistEx;

@SuppressWarnings("unused")
public class WDUnionPaymentActivity extends Activity 
{
    @SuppressWarnings("unused")
	private static final String TAG = "BCUnionPaymentActivity";
    
    public static final int PLUGIN_NOT_INSTALLED = -1;
    public static final int PLUGIN_NEED_UPGRADE = 2;
    private int value;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume()
    {
    	super.onResume();
    	int flag = 0;
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			String tn = bundle.getString("tn");
			String mode = bundle.getString("payMode");
			// A null or whitespace-only tn, or an empty payMode, counts as missing parameters, so
			// the plugin is never started.
			if (tn == null || "".equals(tn.trim()) || StringUtils.isEmpty(mode)) {
				callback();
			}else{
				 // Example: payMode "2" selects server mode "01", while any other non-empty value,
				 // such as "1", keeps "00".
				 String serverMode = "00";
				 if("2".equals(mode)){
					 serverMode = "01";
				 }
			     // startPay's return code is only logged here, and the payment outcome itself
			     // arrives later in onActivityResult.
			     flag = UPPayAssistEx.startPay(this, null, null, tn, serverMode);
			     PayLog.verbose("返回信息:"+ flag + "  " +(flag == 0));
			}
		}else{
			callback();
		}
    }
    
    /**
     * Sends FAIL/FAIL_EXCEPTION to the callback and a what-0 message to the handler. The activity
     * finishes only when at least one of the two listeners is set; with neither set it only logs.
     */
    private void callback()
    {
    	if(WDPay.payCallback!=null)
	    {
	    	WDPay.payCallback.done(new WDPayResult("FAIL","FAIL_EXCEPTION","银联支付参数为空！"));
	    	finish();
	    }else{
	    	PayLog.error(TAG,"payCallback NULL" );
	    }
	    
	    if(WDPay.payHandler!=null)
	    {
		    Message message = WDPay.payHandler.obtainMessage();
		    message.what = 0;
		    message.obj = "FAIL_EXCEPTION /银联支付参数为空！";
		    WDPay.payHandler.sendMessage(message);
		    finish();
	    }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent dataOrg)
    {
	    String result = "FAIL";//"success" - 支付成功, "fail" - 支付失败,"cancel" - 取消支付,
		String code = "FAIL_ERR_FROM_CHANNEL";
		String memo = "银联支付:";
		// flag becomes the handler's message.what: 1 for success, -1 for cancel, and 0 for fail or
		// for a missing or unknown result.
		int flag = 0;
	    Bundle data = dataOrg == null ? null : dataOrg.getExtras();
        String payResult = data == null ? null : data.getString("pay_result");
        
        // A null Intent, null extras or a missing pay_result all land here. A pay_result other
        // than the three known words keeps the initial FAIL/FAIL_ERR_FROM_CHANNEL with only the
        // memo prefix.
        if (payResult == null){
	    	result = "FAIL";
			code = "FAIL_ERR_FROM_CHANNEL";
	        memo += "invalid pay_result"; 
		}else if(payResult.equalsIgnoreCase("success")) {
			flag = 1;
			result = "SUCCESS";
			code = "SUCCESS";
	        memo += "支付成功！";
		}else if(payResult.equalsIgnoreCase("fail")){
			result = "FAIL";
	        code = "FAIL";
	        memo += "支付失败！";
		}else if(payResult.equalsIgnoreCase("cancel")){
			flag = -1;
			result = "CANCEL";
			code = "CANCEL";
	        memo += "用户取消了支付";
		}
			
	    if(WDPay.payCallback!=null)
	    {
	    	WDPay.payCallback.done(new WDPayResult(result,code, memo));
	    }
	    //*****以下是消息回调
		    
	    if(WDPay.payHandler!=null)
	    {
		    Message message = WDPay.payHandler.obtainMessage();
		    message.what = flag;
		    // Example: for success the handler gets what 1 and an obj of "SUCCESS /" followed by
		    // the prefixed memo.
		    message.obj = code + " /" + memo;
		    WDPay.payHandler.sendMessage(message);
	    }
	    // Finishes whether or not any listener was notified.
	    finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
