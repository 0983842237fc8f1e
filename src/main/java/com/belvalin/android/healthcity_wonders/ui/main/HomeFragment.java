/*
 * Shows the home web page and, for some channels, a title bar that fades in as the page scrolls.
 * onCreateView reads the channel from manifest meta-data. A channel in NEWVERSION, or deqing, but
 * not yunnan, gets its own home layout with a scroll-reporting web view; any other channel falls
 * back to the base layout. onScrollChanged then switches the title bar between transparent and the
 * primary colour, and loadWebview opens url in the inherited webView.
 */
package com.belvalin.android.healthcity_wonders.ui.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.belvalin.android.healthcity_wonders.ChannalContants;
import com.belvalin.android.healthcity_wonders.R;
import com.belvalin.android.healthcity_wonders.ui.base.BaseWebviewFragment;
import com.belvalin.android.healthcity_wonders.ui.view.ScrollWebview;
import com.belvalin.common.utils.LogUtil;
import com.belvalin.common.utils.ManifestUtil;

import java.util.Arrays;

/**
 * 首页
 */

public class HomeFragment extends BaseWebviewFragment implements ScrollWebview.OnScrollChangeListener{

    public static HomeFragment newInstance(String url, boolean hasNavigation) {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putString("URL", url);
        args.putBoolean("hasNavigation", hasNavigation);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            url = getArguments().getString("URL");
            hasNavigation = getArguments().getBoolean("hasNavigation");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setSwipeBackEnable(false);//不予许侧滑
        // channel is inherited and is read again by onScrollChanged on every scroll event, so it
        // must be set here first.
        channel = ManifestUtil.getMetaDataValueByName(_mActivity, "SD");
        View view;
        if((Arrays.asList(ChannalContants.NEWVERSION).contains(channel)||ChannalContants.CHANNAL.deqing.toString().equals(channel)) && !ChannalContants.CHANNAL.yunnan.toString().equals(channel)){
            // deqing gets its own layout variant; every other qualifying channel shares the
            // standard home layout.
            if("deqing".equals(channel)){
                view = inflater.inflate(R.layout.fragment_home_webview_dq, container, false);
            }else{
                view = inflater.inflate(R.layout.fragment_home_webview, container, false);
            }
            // This branch bypasses super.onCreateView, so binding, navigation setup and web view
            // setup are done here, before the scroll listener is attached.
            ButterKnife.bind(this,view);
            setNavigation(hasNavigation);
            initWebview();
            // The title bar starts transparent, matching the state onScrollChanged gives near the
            // top of the page.
            if(!ChannalContants.CHANNAL.yunnan.toString().equals(channel)){
                llTitle.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            }
            // Both home layouts must declare R.id.webView as a ScrollWebview, or this lookup throws.
            ScrollWebview scrollWebView = view.findViewById(R.id.webView);
            scrollWebView.setOnScrollChangeListener(this);
        }else{
            // No scroll listener is attached on this path.
            view = super.onCreateView(inflater, container, savedInstanceState);
        }
        return view;
    }

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
    }

    @Override
    public void loadWebview() {
        LogUtil.i("loadWebview",url);
        webView.loadUrl(url);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onScrollChanged(float y) {
        if(!ChannalContants.CHANNAL.yunnan.toString().equals(channel)){
            // 标题栏在顶部附近透明，滚动超过500后显示主题色
            if(y<500){
                llTitle.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            }else {
                llTitle.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            }
        }
    }
}
