/*
 * Shows the personal page as a main-screen tab. The arguments carry the URL and navigation flag
 * into the inherited fields, and the base builds the layout with swipe-back turned off.
 * loadWebview opens url in the webView that PersonFragment_ViewBinding binds here.
 */
package com.belvalin.android.healthcity_wonders.ui.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.belvalin.android.healthcity_wonders.R;
import com.belvalin.android.healthcity_wonders.ui.base.BaseWebviewFragment;

/**
 * 个人
 */

public class PersonFragment extends BaseWebviewFragment {

    public static PersonFragment newInstance(String url, boolean hasNavigation) {
        PersonFragment fragment = new PersonFragment();
        Bundle args = new Bundle();
        args.putString("URL", url);
        args.putBoolean("hasNavigation", hasNavigation);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keys must match the ones written in newInstance; with no arguments the fields are
        // left untouched.
        if (getArguments() != null) {
            url = getArguments().getString("URL");
            hasNavigation = getArguments().getBoolean("hasNavigation");
        }
    }

    /**
     * Hides the inherited field of the same name, so loadWebview uses this bound view.
     */
    @BindView(R.id.webView)
    public BridgeWebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setSwipeBackEnable(false);//不予许侧滑
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void loadWebview() {
        webView.loadUrl(url);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
