/*
 * Reads a verification result carried in the intent's data URI, both at creation and when a reused
 * instance receives onNewIntent. It posts the raw query string to HttpHelper's verify URL on
 * PayManager's executor. It then combines the server reply with the URI's biz_content to decide
 * success, failure or an unknown result. The background task reports only through the handler,
 * with what 0 for fail, 1 for success and 10001 for unknown. The handler hands a WDPayResult to
 * the VertifyService callback and finishes the activity, and the biz_content field is shared
 * between the UI thread and the task.
 */
package cn.wd.checkout.api;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import cn.wd.checkout.processor.HttpHelper;
import cn.wd.checkout.processor.PayLog;
import cn.wd.checkout.processor.PayManager;
import cn.wd.checkout.processor.VertifyService;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ta.utdid2.android.utils.StringUtils;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * 处理 验证数据
 * 
 */
public class WDVertifyActivity extends Activity {

	protected static final String TAG = "WDVertifyActivity";
	private String biz_content;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// A plain coloured view is the whole screen, since the activity only stays open until a
		// result is delivered.
		View v = new View(getApplicationContext());
		v.setBackgroundColor(getResources().getColor(android.R.color.holo_blue_bright));
		setContentView(v);
		
		PayLog.debug(TAG,"onCreate(Bundle savedInstanceState)");
		
		Intent intent = this.getIntent();
		VertifyData(intent);

	}

	
	@Override
	protected void onNewIntent(Intent intent) {
		// A reused instance gets the new URI here, so each delivered intent is verified again.
		super.onNewIntent(intent);
		PayLog.debug(TAG,"onNewIntent(Intent intent)");

		VertifyData(intent);
	}

	/**
	 * With no data URI or an empty query nothing is posted and no result is ever reported for that
	 * intent.
	 */
	private void VertifyData(Intent intent) {
		Uri data = intent.getData();
		if (data != null) {
			String query = data.getQuery();
			data.getQueryParameter("sign");
			// Kept in a field so the executor task can read it after the HTTP reply. Each call
			// overwrites it, and it is null when the URI lacks the parameter.
			biz_content = data.getQueryParameter("biz_content");
			if (!StringUtils.isEmpty(query)) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						upData(query);
					}
				}).start();
			}
		}
	}

	/**
	 * The whole query string is posted unchanged as the request body. HTTP 200 with JSON code
	 * "10000" goes on to check biz_content. Any other code forwards the server's msg as 10001. A
	 * null response, a non-200 status, or a read or parse error also yields 10001.
	 */
	private void upData(final String query){
		PayManager.executor.execute(new Runnable() {
			
			@Override
			public void run() {
				HttpResponse response = null;
		    	String verifyUpdataURL = HttpHelper.getVerifyUrl();
				PayLog.info(TAG, "请求地址：URL="+ verifyUpdataURL);
				PayLog.debug(TAG, "请求数据：verifyUpdataURL="+ verifyUpdataURL + "::" + query);
				response = HttpHelper.post(verifyUpdataURL, query);
				
				if (response != null) {
					PayLog.info(TAG, "请求结果：StatusCode="+ response.getStatusLine().getStatusCode());
					if(response != null && response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK){
						String result;
						try {
				    		result =  EntityUtils.toString(response.getEntity(), "UTF-8");
				    		PayLog.debug(TAG, "返回数据："+ result);
				    		Gson gson = new Gson();
				    		Type type = new TypeToken<Map<String, Object>>(){}.getType();
				    		Map<String, Object> desiceSignMap = gson.fromJson(result, type);
				            // code must be a JSON string, because a numeric code parses as a
				            // Double and the cast throws, which the catch turns into 10001.
				            String code = (String) desiceSignMap.get("code");
				            if("10000".equals(code)){
				            	if(!StringUtils.isEmpty(biz_content)){
				            		PayLog.debug(TAG, "认证结果："+ biz_content);
				            		Map<String, Object> biz_contentMap = gson.fromJson(biz_content, type);
				            		// Example: biz_content {"passed":"true"} sends what 1, and any
				            		// other string value sends what 0. failed_reason is msg.obj in
				            		// both cases and is null when absent.
				            		String passed = (String) biz_contentMap.get("passed");
				            		String failed_reason = (String) biz_contentMap.get("failed_reason");
				            		if("true".equals(passed)){
				            			handler.sendMessage(handler.obtainMessage(1,failed_reason));
				            		}else{
				            			handler.sendMessage(handler.obtainMessage(0,failed_reason));
				            		}
				            	}else{
				            		handler.sendMessage(handler.obtainMessage(0,"认证不成功！"));
				            	}
				                
				            }else{
				            	handler.sendMessage(handler.obtainMessage(10001,(String) desiceSignMap.get("msg")));
				            }
						} catch (IOException | RuntimeException e) {
							PayLog.error(TAG, e.toString());
							handler.sendMessage(handler.obtainMessage(10001,"状态不明确，请发起结果查询！"));
						}
					}else{
						handler.sendMessage(handler.obtainMessage(10001,"状态不明确，请发起结果查询！"));
					}
				}else{
					PayLog.info(TAG, "请求结果：response为空");
					handler.sendMessage(handler.obtainMessage(10001,"状态不明确，请发起结果查询！"));
				}
			}
		});
	}
	
	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that
	 * constructs the activity, where finish and Toast may be called. Any what other than 0, 1 or
	 * 10001 is ignored and the activity stays open.
	 */
	private Handler handler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg)
		{
			WDCallBack callback = VertifyService.getInstance().getCallback();
	    	if(callback!=null)
	    	{
	    		switch (msg.what)
		    	{
			    	case 0: //失败
			    		callback.done(new WDPayResult("FAIL","FAIL",(String)msg.obj));
			    		finish();
			    		break;
			    	case 1: //成功
			    		callback.done(new WDPayResult("SUCCESS","SUCCESS",(String)msg.obj));
			    		finish();
			    		break;	
			    	case 10001: //结果未知
			    		callback.done(new WDPayResult("FAIL","RESULT_UNKNOWN",(String)msg.obj));
			    		finish();
			    		break;
		    	}
		    }else{
		    	// With no callback registered, the user only sees a prompt to query the result and
		    	// the activity closes.
		    	Toast.makeText(getApplicationContext(), "请查询认证结果！", Toast.LENGTH_SHORT).show();
	    		finish();
		    }
	    }
	};
	

	@Override
	protected void onDestroy() {
		super.onDestroy();	
		VertifyService.getInstance();
	}

}
