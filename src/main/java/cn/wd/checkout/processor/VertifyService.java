/*
 * Runs an identity verification: validates the input, sends the request to the payment platform,
 * and on success opens the Alipay client at the returned URL. One shared instance keeps the
 * context, callback and data of the latest startVertify call, which openAlipay and
 * isAlipayInstalled read later. Network work runs on PayManager.executor; each failure path fills
 * one WDPayResult and reports it through callback.done.
 */
package cn.wd.checkout.processor;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import cn.wd.checkout.api.WDCallBack;
import cn.wd.checkout.api.WDPayResult;
import cn.wd.checkout.api.WDVertifyData;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.ta.utdid2.android.utils.StringUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * 认证管理
 */
public class VertifyService {
	protected static final String TAG = "WDVertifyService";

	/**
	 * Created on the first getInstance call and then reused, so each startVertify overwrites the
	 * fields below.
	 */
	static VertifyService instance;

	private VertifyService() {
	}

	public static VertifyService getInstance() {
		if (instance == null) {
			instance = new VertifyService();
		}
		return instance;
	}
	
	private Context context;

	private WDCallBack callback;

	private WDVertifyData vertifyData;

	public final WDVertifyData getVertifyData() {
		return vertifyData;
	}
	
	public final WDCallBack getCallback() {
		return callback;
	}
	
	/**
	 * The fields must be set first, because the background task and openAlipay read context and
	 * callback from them, not from the parameters.
	 */
	public void startVertify(Context con, final WDVertifyData vertifyData, WDCallBack callback) {
		this.context = con;
		this.vertifyData = vertifyData;
		this.callback = callback;
		
		// 如果前置条件不满足,就不能支付
		final WDPayResult result = new WDPayResult("FAIL", "UNKNOWN_WAY", "认证结果");
		String checkLegalResult = vertifyData.verParameters();
		// verParameters returns null when the data is acceptable, otherwise a message that becomes
		// detailInfo.
		if (null != checkLegalResult) {
			// 非空代表前置条件不满足
			result.setErrMsg("FAIL_INVALID_PARAMS");
			result.setResult("FAIL");
			result.setDetailInfo(checkLegalResult);
			this.callback.done(result);
			return;
		} 
		
		PayLog.info(TAG, "认证数据开始");
		
		// 银联直接返回"不支持"
		if (vertifyData.getVertifyChannel() == WDVertifyData.WDVertifyChannel.uppay_vertify) {
			result.setErrMsg("UNKNOWN_WAY");
			result.setDetailInfo("暂不支持银联认证渠道！");
			this.callback.done(result);
		} else {
			// From here on, callback.done is invoked on the executor's thread, not on the
			// caller's.
			PayManager.executor.execute(new Runnable() {
				public void run() {
					VertifyRequestBuilder rb = new VertifyRequestBuilder();
					String verifyURL = HttpHelper.getVerifyUrl();
					PayLog.info(TAG, "请求地址：URL=" + verifyURL);
					PayLog.debug(TAG, "请求数据：verifyURL=" + verifyURL + "::"+ rb.buildRequestParams(vertifyData));
					HttpResponse hrep = HttpHelper.sendRequest(verifyURL, rb.buildRequestParams(vertifyData));
					if (null != hrep) {
						PayLog.info(TAG, "返回结果：StatusCode=" + hrep.getStatusLine().getStatusCode()); 
					} else {
						PayLog.info(TAG, "请求数据：response为空"); 
						result.setErrMsg("FAIL_NETWORK_ISSUE");
						result.setDetailInfo("支付平台请求失败！");
					}
					// 获取返回的结果
					if (hrep != null && hrep.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
						try {
							String strResult = EntityUtils.toString(hrep.getEntity(),"UTF-8");
							PayLog.debug(TAG, "返回数据：" + strResult);
							// JSON数据转换到Map<String, Object>对象中
							Gson gson = rb.createGson();
							// Parsed as Map<String, Object>, Gson turns nested JSON objects into
							// LinkedTreeMap, which is why retdata is cast to that type.
							Map<String, Object> mapResult = gson
									.fromJson(strResult,
											new TypeToken<Map<String, Object>>() {}.getType());
							String retCode = (String) mapResult.get("retcode");
							// 打开支付宝
							if (("000000").equals(retCode)) {
								LinkedTreeMap<?, ?> retData = (LinkedTreeMap<?, ?>) mapResult.get("retdata");
								// On success, only alipay_vertify does anything; other channels
								// reach default and no callback is made here.
								switch (vertifyData.getVertifyChannel()) {
									case alipay_vertify:{
										String appid = (String) retData.get("appid");
										String transactionId = (String) retData.get("transaction_id");
										String alipayVertifyUrl = (String) retData.get("alipayvertify_url");
										String bizNo = (String) retData.get("biz_no");
										// 调用支付宝认证空间
										if (StringUtils.isEmpty(alipayVertifyUrl)) {
											result.setErrMsg("FAIL");
											result.setDetailInfo("认证请求失败！");
											VertifyService.this.callback.done(result);
										} else {
											openAlipay(alipayVertifyUrl, context);
										}
										break;
									}
									default:
										break;
								}
							
							} else {
								// 返回错误结果
								result.setErrMsg("FAIL_ERR_FROM_SERVER");
								result.setDetailInfo((String) mapResult.get("retmsg"));
								VertifyService.this.callback.done(result);
							}
						} catch (IOException | RuntimeException e) {
							result.setErrMsg("FAIL_NETWORK_ISSUE");
							result.setDetailInfo("支付平台请求失败！");
							VertifyService.this.callback.done(result);
						}
					} else {
						result.setErrMsg("FAIL_NETWORK_ISSUE");
						result.setDetailInfo("支付平台请求失败！");
						VertifyService.this.callback.done(result);
					}
				}
			});
			
		}
	}

	/**
	 * 打开支付宝客户单调起认证空间
	 */
	private void openAlipay(String alipayVertifyUrl, Context context) {
		// If the Alipay client is not found, the callback gets ALIPAY_VERSION_ERROR instead of a
		// launch attempt.
		if (isAlipayInstalled()) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// The verification URL is URL-encoded so it can travel as one query parameter; the
			// single-argument encode uses the platform's default charset.
			intent.setData(Uri.parse("alipays://platformapi/startapp?appId=20000067&url=" + URLEncoder.encode(alipayVertifyUrl)));
			context.startActivity(intent);
		} else {
			callback.done(new WDPayResult("FAIL","ALIPAY_VERSION_ERROR", "支付宝应用不存在或版本不支持"));
		}
	}

	/**
	 * 判断支付宝客户端是否已安装
	 */
	private boolean isAlipayInstalled() {
		PackageManager pm = context.getPackageManager();
		Intent it = new Intent(Intent.ACTION_VIEW);
		it.setData(Uri.parse("alipays://"));
		List<ResolveInfo> list = pm.queryIntentActivities(it, PackageManager.GET_RESOLVED_FILTER);
		return list != null && list.size() > 0;
	}
}
