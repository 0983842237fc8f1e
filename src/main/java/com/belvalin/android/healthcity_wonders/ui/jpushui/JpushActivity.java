package com.belvalin.android.healthcity_wonders.ui.jpushui;

import android.os.Bundle;

import com.belvalin.android.healthcity_wonders.AppApplication;
import com.belvalin.android.healthcity_wonders.HtmlUrl;
import com.belvalin.android.healthcity_wonders.R;
import com.belvalin.common.utils.LogUtil;
import com.belvalin.common.utils.SPUtils;

import me.yokeyword.fragmentation.anim.DefaultHorizontalAnimator;
import me.yokeyword.fragmentation.anim.FragmentAnimator;
import me.yokeyword.fragmentation_swipeback.SwipeBackActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class JpushActivity extends SwipeBackActivity {
    private JpushFragment toFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jpush);
        HtmlUrl.hostIp = (String) SPUtils.get(AppApplication.getContextObject(), getString(R.string.serverurl), HtmlUrl.hostIp);
        HtmlUrl.loginUrl = HtmlUrl.hostIp + getString(R.string.loginPath);
        LogUtil.i("myip", HtmlUrl.hostIp);

        Bundle jpushBundle  = getIntent().getBundleExtra("JPush");
        LogUtil.i("jpushBundle===" + jpushBundle );
        if (jpushBundle != null) {
            for (String key : jpushBundle.keySet()) {
                LogUtil.i("BundleContent", "Key=" + key + ", content=" + jpushBundle.getString(key));
            }
        }
        String url = "";
        if (jpushBundle != null) {
            String extra = jpushBundle.getString("cn.jpush.android.EXTRA");
            LogUtil.i("extra===", extra + "---");
            try {
                JSONObject extraJson = new JSONObject(extra);
                String extraStr = extraJson.getString("androidNotification extras key");
                LogUtil.i("extraStr===", extraStr + "---");
                JSONObject notificationExtras = new JSONObject(extraStr);
                JSONObject params = notificationExtras.getJSONObject("params");
                LogUtil.i("params===", params.toString() + "---");
                url = params.getString("url");
                LogUtil.i("url===", url + "---");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (savedInstanceState == null) {
            /* 加载根Fragment */
            toFragment = JpushFragment.newInstance(url, false);
            loadRootFragment(R.id.fl_container, toFragment);

        }
    }

    @Override
    public FragmentAnimator onCreateFragmentAnimator() {
        // 设置横向动画
        return new DefaultHorizontalAnimator();
    }

}
