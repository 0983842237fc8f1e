package com.belvalin.android.healthcity_wonders.feat;

import android.Manifest;
import android.support.v4.app.FragmentActivity;

import com.belvalin.android.healthcity_wonders.AppDriver;
import com.belvalin.android.healthcity_wonders.HtmlUrl;
import com.belvalin.android.healthcity_wonders.ui.base.BaseWebviewFragment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

/** Set-up shared by the app-feature tests, on top of AppDriver. */
final class FeatPage {
    private FeatPage() {
    }

    /**
     * Storage granted, the page addresses as LoginFragment sets them, and no connection leaves this
     * machine (Amap's SDKs call their cloud): any host but the loopback goes to a closed local port.
     */
    static void setUp() {
        AppDriver.reset();
        AppDriver.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        HtmlUrl.loginUrl = HtmlUrl.hostIp + "/login.html";
        HtmlUrl.homeUrl = HtmlUrl.hostIp + "/home.html";
        HtmlUrl.treatUrl = HtmlUrl.hostIp + "/treat.html";
        HtmlUrl.tzUrl = HtmlUrl.hostIp + "/tz.html";
        HtmlUrl.personUrl = HtmlUrl.hostIp + "/person.html";
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                String host = uri.getHost();
                return Collections.singletonList(host != null && (host.equals("localhost") || host.startsWith("127."))
                        ? Proxy.NO_PROXY : new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
    }

    /** The page in front, loaded. */
    static BaseWebviewFragment page(FragmentActivity activity) {
        AppDriver.idle();
        BaseWebviewFragment page = AppDriver.page(activity);
        AppDriver.loaded(page);
        return page;
    }

    interface Check {
        boolean ok() throws Exception;
    }

    /** Idles the main looper until check holds (bounded). */
    static void await(Check check) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !check.ok(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            AppDriver.idle();
        }
    }
}
