package com.belvalin.android.healthcity_wonders.feat;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.belvalin.android.healthcity_wonders.ui.base.BaseWebviewFragment;
import com.github.lzyzsd.jsbridge.BridgeWebView;

import android.webkit.CookieSyncManager;

import com.belvalin.android.healthcity_wonders.HtmlUrl;

import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Plays the web page's part over the JS bridge, and waits for background work. */
final class FeatPage {
    private FeatPage() {
    }

    /**
     * Storage granted, the page addresses as LoginFragment sets them, the cookie manager a WebView
     * allows on a device, and no connection leaves this machine (Amap's SDKs call their cloud):
     * any host but the loopback is routed to a closed local port.
     */
    static void setUp(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        CookieSyncManager.createInstance(app);
        HtmlUrl.loginUrl = HtmlUrl.hostIp + "/login.html";
        HtmlUrl.homeUrl = HtmlUrl.hostIp + "/home.html";
        HtmlUrl.treatUrl = HtmlUrl.hostIp + "/treat.html";
        HtmlUrl.healthUrl = HtmlUrl.hostIp + "/health.html";
        HtmlUrl.tzUrl = HtmlUrl.hostIp + "/tz.html";
        HtmlUrl.personUrl = HtmlUrl.hostIp + "/person.html";
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                String host = uri.getHost();
                if (host != null && (host.equals("localhost") || host.startsWith("127."))) {
                    return Collections.singletonList(Proxy.NO_PROXY);
                }
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
    }

    /** The web page in front (searched through child fragments too). */
    static BaseWebviewFragment page(FragmentActivity activity) {
        idle();
        BaseWebviewFragment page = find(activity.getSupportFragmentManager().getFragments());
        if (page == null) {
            throw new AssertionError("no web page fragment");
        }
        // the page has loaded
        shadowOf(page.webView).getWebViewClient().onPageFinished(page.webView, page.webView.getUrl());
        idle();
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
