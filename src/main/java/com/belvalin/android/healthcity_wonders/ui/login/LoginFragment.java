package com.belvalin.android.healthcity_wonders.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.belvalin.android.healthcity_wonders.AppApplication;
import com.belvalin.android.healthcity_wonders.HtmlUrl;
import com.belvalin.android.healthcity_wonders.R;
import com.belvalin.android.healthcity_wonders.ui.base.BaseWebviewFragment;
import com.belvalin.android.healthcity_wonders.ui.hx.ui.MyChatActivity;
import com.belvalin.android.healthcity_wonders.ui.jpushui.JpushActivity;
import com.belvalin.android.healthcity_wonders.util.DrawableUtil;
import com.belvalin.common.utils.LogUtil;
import com.belvalin.common.utils.SPUtils;

import me.yokeyword.eventbusactivityscope.EventBusActivityScope;
import me.yokeyword.fragmentation.SupportFragment;

import org.greenrobot.eventbus.Subscribe;

/**
 * 功能介绍:登陆
 */

public class LoginFragment extends BaseWebviewFragment {

    CountDownTimer countDownTimer;

    public static LoginFragment newInstance(String url, boolean hasNavigation, boolean isLoginOUt) {
        LoginFragment loginFragment = new LoginFragment();
        Bundle mbundle = new Bundle();
        mbundle.putString("URL", url);
        mbundle.putBoolean("hasNavigation", hasNavigation);
        mbundle.putBoolean("LOGINOUT", isLoginOUt);
        loginFragment.setArguments(mbundle);
        return loginFragment;
    }

    public static LoginFragment newInstanceHX(String url, boolean hasNavigation, boolean isLoginOUt, Bundle hxbundle) {
        LoginFragment loginFragment = new LoginFragment();
        Bundle mbundle = new Bundle();
        mbundle.putString("URL", url);
        mbundle.putBoolean("hasNavigation", hasNavigation);
        mbundle.putBoolean("LOGINOUT", isLoginOUt);
        mbundle.putBundle("HXBUNDLE", hxbundle);
        loginFragment.setArguments(mbundle);
        return loginFragment;
    }

    public static LoginFragment newInstanceJpush(String url, boolean hasNavigation, boolean isLoginOUt, Bundle jPushbundle) {
        LoginFragment loginFragment = new LoginFragment();
        Bundle mbundle = new Bundle();
        mbundle.putString("URL", url);
        mbundle.putBoolean("hasNavigation", hasNavigation);
        mbundle.putBoolean("LOGINOUT", isLoginOUt);
        mbundle.putBundle("JPUSHBUNDLE", jPushbundle);
        loginFragment.setArguments(mbundle);
        return loginFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            url = getArguments().getString("URL");
            hasNavigation = getArguments().getBoolean("hasNavigation");
            isLoginOut = getArguments().getBoolean("LOGINOUT");
            jpushBundle = getArguments().getBundle("JPUSHBUNDLE");
            hxBundle = getArguments().getBundle("HXBUNDLE");
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (!EventBusActivityScope.getDefault(_mActivity).isRegistered(this)) {
            EventBusActivityScope.getDefault(_mActivity).register(this);
        }
        if (!isLoginOut) {
            imgGuide.setVisibility(View.VISIBLE);
            FragmentActivity fragmentActivity = getActivity();
            if (fragmentActivity != null) {
                DrawableUtil.scaleImage(fragmentActivity, imgGuide, R.drawable.guide);
            }
        }
        countDownTimer = new CountDownTimer(3000, 3000) {

            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                Animation anim = AnimationUtils.loadAnimation(AppApplication.getContextObject(),
                        R.anim.translate_out_from_right);

                imgGuide.setAnimation(anim);
                imgGuide.setVisibility(View.GONE);
            }
        };
        countDownTimer.start();
        setServiceUrl();


        boolean isCity = "city".equals(channel) || "newcity".equals(channel);
        if (isCity) {
            this.settingImageview.setVisibility(View.VISIBLE);
            this.settingImageview.setOnClickListener(v -> start(SetServerFragment.newInstance()));
        }


        setSwipeBackEnable(false);
        return view;
    }

    @Override
    public void loadWebview() {
        LogUtil.i("login====loadWebview", HtmlUrl.loginUrl);
        webView.loadUrl(HtmlUrl.loginUrl);
    }

    private void setServiceUrl() {
        String hostIp = (String) SPUtils.get(AppApplication.getContextObject(), getString(R.string.serverurl), HtmlUrl.hostIp);
        HtmlUrl.hostIp = hostIp;
        HtmlUrl.loginUrl = hostIp + getString(R.string.loginPath);
        LogUtil.i("login====setServiceUrl", HtmlUrl.loginUrl);
        HtmlUrl.homeUrl = hostIp + getString(R.string.homePath);
        HtmlUrl.treatUrl = hostIp + getString(R.string.treatPath);
        HtmlUrl.healthUrl = hostIp + getString(R.string.healthPath);
        HtmlUrl.tzUrl = hostIp + getString(R.string.tzPath);
        HtmlUrl.personUrl = hostIp + getString(R.string.personPath);
    }

    @Subscribe
    public void startBrotherFragment(SupportFragment targetFragment) {
        start(targetFragment);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBusActivityScope.getDefault(_mActivity).unregister(this);
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    ////接收点击信息  我的会话//////////////////
    @Override
    protected void showHX() {
        super.showHX();
        if (hxBundle != null) {//转到我的会话
            String touserId = hxBundle.getString("toUserId");

            String easeUserName = (String) SPUtils.get(AppApplication.getContextObject(), getString(R.string.easeUserName), "");
            LogUtil.i("hxBundle==", touserId + "dddd" + easeUserName);
            if (!TextUtils.isEmpty(easeUserName) && easeUserName.equals(touserId)) {
                Intent intent = new Intent(AppApplication.getContextObject(), MyChatActivity.class);
                intent.putExtra("conversation", hxBundle);
                startActivity(intent);
            }
        }
    }

    ////接收极光信息  极光推送//////////////////
    @Override
    protected void showJPush() {
        super.showJPush();
        if (jpushBundle != null) {//转到极光推送的页面
            Intent intent = new Intent(AppApplication.getContextObject(), JpushActivity.class);
            intent.putExtra("JPush", jpushBundle);
            startActivity(intent);
        }
    }

    @Override
    protected void login() {
        super.login();
    }
}
