package com.belvalin.android.healthcity_wonders.feat;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.belvalin.android.healthcity_wonders.ui.base.BaseWebviewFragment;
import com.github.lzyzsd.jsbridge.BridgeWebView;

import org.json.JSONObject;

import java.net.URLEncoder;

import static org.robolectric.Shadows.shadowOf;

/** Plays the web page's part over the JS bridge, and waits for background work. */
final class FeatPage {
    private FeatPage() {
    }

    static void grantStorage(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** The web page in front (searched through child fragments too). */
    static BaseWebviewFragment page(FragmentActivity activity) {
        idle();
        BaseWebviewFragment page = find(activity.getSupportFragmentManager().getFragments());
        if (page == null) {
            throw new AssertionError("no web page fragment");
        }
        return page;
    }

    private static BaseWebviewFragment find(java.util.List<Fragment> fragments) {
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment f = fragments.get(i);
            if (f instanceof BaseWebviewFragment && !f.isHidden()) {
                return (BaseWebviewFragment) f;
            }
            BaseWebviewFragment child = find(f.getChildFragmentManager().getFragments());
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /** The page calls native handler with data. */
    static void send(BaseWebviewFragment page, String handler, String data) throws Exception {
        BridgeWebView wv = page.webView;
        String msg = new JSONObject().put("handlerName", handler).put("data", data).toString();
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv,
                BridgeWebView.MESSAGE_URL + URLEncoder.encode(msg, "UTF-8"));
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    interface Check {
        boolean ok() throws Exception;
    }

    /** Idles the main looper until check holds (bounded). */
    static void await(Check check) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            idle();
        }
    }
}
