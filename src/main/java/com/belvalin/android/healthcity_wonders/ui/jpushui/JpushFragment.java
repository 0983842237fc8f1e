package com.belvalin.android.healthcity_wonders.ui.jpushui;

import android.os.Bundle;

import com.belvalin.android.healthcity_wonders.ui.base.BaseWebviewFragment;

/**
 * The page a tapped push notification names, in the app's web view (the base class reads the
 * arguments and loads the url).
 */
public class JpushFragment extends BaseWebviewFragment {

    public static JpushFragment newInstance(String url, boolean hasNavigation) {
        JpushFragment fragment = new JpushFragment();
        Bundle args = new Bundle();
        args.putString(URL, url);
        // URL and HasNavigation are BaseWebviewFragment's keys, so they must stay the names it
        // reads.
        args.putBoolean(HasNavigation, hasNavigation);
        fragment.setArguments(args);
        return fragment;
    }
}
