/*
 * A web page fragment that loads the url given to newInstance. It passes url and hasNavigation
 * through its arguments into the fields of BaseWebviewFragment, and turns swipe-back off for its
 * screen.
 */
package com.belvalin.android.healthcity_wonders.ui.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvalin.android.healthcity_wonders.ui.base.BaseWebviewFragment;

/**
 * 就诊
 */

public class TreatmentFragment extends BaseWebviewFragment {

    /**
     * The values travel in the arguments Bundle rather than in fields, so onCreate reads them back
     * again when the fragment is recreated.
     */
    public static TreatmentFragment newInstance(String url, boolean hasNavigation) {
        TreatmentFragment fragment = new TreatmentFragment();
        Bundle args = new Bundle();
        args.putString("URL", url);
        args.putBoolean("hasNavigation", hasNavigation);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, url and hasNavigation keep whatever values BaseWebviewFragment gave
        // them.
        if (getArguments() != null) {
            url = getArguments().getString("URL");
            hasNavigation = getArguments().getBoolean("hasNavigation");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Swipe-back is turned off before the base class builds and returns the view.
        setSwipeBackEnable(false);//不予许侧滑
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void loadWebview() {
        // Loads the url exactly as it was passed; no host is prefixed here.
        webView.loadUrl(url);
    }
}
