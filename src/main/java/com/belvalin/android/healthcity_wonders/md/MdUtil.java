/*
 * Builds JSON log records and sends them to a server whose base address is read from shared
 * preferences under the coverUrl string key. loginMd posts device details on a background thread
 * and stores the reply as Utils.logId. clickCount and articleClickCount append records carrying
 * that logId to the shared queue Utils.clickBQ_jsonarray. clickMdCommit posts that queue in
 * batches and schedules its next run through a Handler message. logoutMd sends a closing record
 * only when logId is set.
 */
package com.belvalin.android.healthcity_wonders.md;

import android.os.Handler;
import android.text.TextUtils;

import com.belvalin.android.healthcity_wonders.AppApplication;
import com.belvalin.android.healthcity_wonders.R;
import com.belvalin.android.healthcity_wonders.util.maidian.FormatDate;
import com.belvalin.android.healthcity_wonders.util.maidian.NetHttp;
import com.belvalin.android.healthcity_wonders.util.maidian.Utils;
import com.belvalin.common.utils.LogUtil;
import com.belvalin.common.utils.SPUtils;

import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MdUtil {
    // 点击事件 bq 点击编号
    public static void clickCount(String bqName) {
        // Only appends to the queue, and nothing is sent here; any exception is printed and the
        // record is dropped.
        try {
            JSONObject clickBQ_obj = new JSONObject();
            // If Utils.logId is still null, org.json's put removes the key, so the record is
            // queued without a logId.
            clickBQ_obj.put("logId", Utils.logId);
            clickBQ_obj.put("bqName", bqName);
            clickBQ_obj.put("type", "click");
            int nDay = 0;
            String time = FormatDate.nDaysSecondtoday(nDay);
            clickBQ_obj.put("logTime", time);
            // Appends to the shared queue that clickMdCommit later sends and trims, so callers
            // belong on the main thread, where the trim also runs.
            Utils.clickBQ_jsonarray.put(clickBQ_obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //登录-点击登录按钮
    public static void loginMd() {
        LogUtil.i("loginMd====","loginMd");
        try {
            // The record holds OS, device and app version details plus fixed area and system
            // labels; ua is whatever Utils.userAgent holds at this moment.
            JSONObject loginData = new JSONObject();
            loginData.put("type", "login");
            loginData.put("os", "Android");
            loginData.put("osVersion", Utils.getRelease());
            loginData.put("ManufacturerVersion", Utils.getManufacturer() + "/" + Utils.getModel());
            loginData.put("versionName", Utils.getVersionName(AppApplication.getContextObject()));
            loginData.put("area", "烟台");
            loginData.put("ssxt", "健康城市");
            loginData.put("ua", Utils.userAgent);
            // The base address is read with the coverUrl string resource as key; if it is unset
            // the default is empty, leaving only the relative path.
            String mdUrl= (String) SPUtils.get(AppApplication.getContextObject(), AppApplication.getContextObject().getResources().getString(R.string.coverUrl),"");
            LogUtil.i("mdUrl==",mdUrl);
            final String loginmdurl = mdUrl + "/recordLog/recordLoginData";
            LogUtil.i("loginmdurl", loginmdurl);
            // The POST runs on a new thread because Android forbids network calls on the main
            // thread, so loginMd returns before any reply.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Whatever executeHttpPost returns becomes Utils.logId; until then logoutMd
                    // sends nothing and clickMdCommit only reschedules.
                    Utils.logId = NetHttp.executeHttpPost(loginmdurl, "loginData=" +
                            Utils.toURLEncoded(loginData.toString()));

                }
            }).start();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void logoutMd() {
        LogUtil.i("loginoutmd===");
        // The check runs on the caller's thread before the worker starts; with no logId, nothing
        // is sent.
        if (!TextUtils.isEmpty(Utils.logId)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject logOutData = new JSONObject();
                        logOutData.put("logId", Utils.logId);
                        logOutData.put("type", "loginOut");
                        String mdUrlLogOut= (String) SPUtils.get(AppApplication.getContextObject(), AppApplication.getContextObject().getResources().getString(R.string.coverUrl),"");
                        // Sends the record as the logData query parameter of a GET to the base
                        // address read just above; the response is ignored.
                        NetHttp.executeHttpGet(mdUrlLogOut+ "?logData=" + logOutData.toString());
                        LogUtil.i("退出埋点成功");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    //文章复合埋点
    public static void articleClickCount(String bqName) {
        LogUtil.i("articleClickCount=========",bqName);

        // Same record shape as clickCount but typed article, queued in the same array and sent by
        // the same batch.
        try {
            JSONObject clickBQ_obj = new JSONObject();
            clickBQ_obj.put("logId", Utils.logId);
            clickBQ_obj.put("bqName", bqName);
            clickBQ_obj.put("type", "article");
            int nDay = 0;
            String time = FormatDate.nDaysSecondtoday(nDay);
            clickBQ_obj.put("logTime", time);
            Utils.clickBQ_jsonarray.put(clickBQ_obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //点击事件
    public static void clickMdCommit(final Handler handler, final int clickMdWhat, final int defaultDelay) {
        //每间隔默认时间对点击事件提交一次
        if (Utils.clickBQ_jsonarray.length() > 0 &&
                !TextUtils.isEmpty(Utils.logId)) {
            // Sends the whole queue only when something is queued and a logId exists; otherwise it
            // just asks the handler to call back after defaultDelay ms. The batch is taken here, on
            // the main thread where records are queued.
            final int sent = Utils.clickBQ_jsonarray.length();
            // The batch is a string snapshot, so appends made during the send don't change it;
            // sent counts its records so they can be cut from the front after success.
            final String batch = Utils.clickBQ_jsonarray.toString();
            // Each commit makes a single-thread executor so the network call runs off the main
            // thread.
            Executors.newSingleThreadExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    // dysj is read in seconds (default 180) and turned into ms, e.g. 180 × 1000 =
                    // 180000 ms between later sends.
                    int dysjTemp = ((int) SPUtils.get(AppApplication.getContextObject(),
                            AppApplication.getContextObject().getString(R.string.dysj), 180)) * 1000;
                    String mdUrl= (String) SPUtils.get(AppApplication.getContextObject(), AppApplication.getContextObject().getResources().getString(R.string.coverUrl),"");
                    final String clickUrl = mdUrl + "/recordLog/clickBQ";
                    // The whole batch goes URL-encoded as the recordClick form field.
                    String result = NetHttp.executeHttpPost(clickUrl,
                            "recordClick=" + Utils.toURLEncoded(batch));
                    try {
                        JSONObject resultObject = new JSONObject(result);
                        // optBoolean reads a missing state as false, so the queue is kept.
                        if (resultObject.optBoolean("state")) {
                            //如果上次的提交完成，则把数组清除。
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The sent records leave the queue on the main thread; records
                                    // queued while the batch was on its way stay for the next send.
                                    JSONArray rest = new JSONArray();
                                    // Copies from index sent onward: e.g. with 5 sent and 2 queued
                                    // meanwhile, the 2 new records land at indices 0 and 1.
                                    for (int i = sent; i < Utils.clickBQ_jsonarray.length(); i++) {
                                        rest.put(Utils.clickBQ_jsonarray.opt(i));
                                    }
                                    Utils.clickBQ_jsonarray = rest;
                                    LogUtil.i("清除clickMdCommit", Utils.clickBQ_jsonarray.length() + "");
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();

                    }
                    // Sent or not (state false, a bad body, no answer), the next send is dysjTemp ms
                    // later; unsent records stay queued.
                    handler.sendEmptyMessageDelayed(clickMdWhat, dysjTemp);
                }
            });
        } else {
            // Nothing queued or no logId yet, so retry after the caller's defaultDelay instead of
            // the dysj interval; the loop goes on only if the handler's clickMdWhat handling calls
            // this method again.
            LogUtil.i("dysj", defaultDelay + "");
            handler.sendEmptyMessageDelayed(clickMdWhat,defaultDelay);
        }
    }
}
