package com.belvalin.android.healthcity_wonders.ui.jpushui;

import android.os.Bundle;

import com.belvalin.android.healthcity_wonders.ui.base.BaseWebviewFragment;

/**
 * The page a tapped push notification names, in the app's web view.
 */
public class JpushFragment extends BaseWebviewFragment {

    public static JpushFragment newInstance(String url, boolean hasNavigation) {
        JpushFragment fragment = new JpushFragment();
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
}
