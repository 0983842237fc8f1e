/*
 * Shows one web page as a tab of the main screen. newInstance packs the URL and navigation flag
 * into the arguments, and onCreate copies them into the inherited url and hasNavigation fields.
 * The base onCreateView builds the layout with swipe-back turned off, and the title bar is then
 * recoloured. loadWebview opens url in the webView bound here.
 */
package com.belvalin.android.healthcity_wonders.ui.main;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.belvalin.android.healthcity_wonders.AppApplication;
import com.belvalin.android.healthcity_wonders.R;
import com.belvalin.android.healthcity_wonders.ui.base.BaseWebviewFragment;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 健康
 */

public class HealthFragment extends BaseWebviewFragment implements EasyPermissions.PermissionCallbacks{

    private static final int RC_CAMERA_PERM = 123;
    private int REQUEST_CODE = 1;
    private int RESULT_OK = 161;

    /**
     * Hides the inherited webView that HomeFragment uses. loadWebview here reads this field, which
     * HealthFragment_ViewBinding fills from R.id.webView.
     */
    @BindView(R.id.webView)
    public BridgeWebView webView;

    public static HealthFragment newInstance(String url, boolean hasNavigation) {
        HealthFragment fragment = new HealthFragment();
        Bundle args = new Bundle();
        args.putString("URL", url);
        args.putBoolean("hasNavigation", hasNavigation);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, url and hasNavigation are left as they are. The keys must match the
        // ones written in newInstance.
        if (getArguments() != null) {
            url = getArguments().getString("URL");
            hasNavigation = getArguments().getBoolean("hasNavigation");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setSwipeBackEnable(false);//不予许侧滑
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The colours are applied after super.onCreateView so they reach the title views of the
        // layout it has just built.
        Resources resources = AppApplication.getContextObject().getResources();
        txtTitle.setTextColor(resources.getColor(R.color.white));
        llTitle.setBackgroundColor(resources.getColor(R.color.colorPrimary));
        return view;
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
