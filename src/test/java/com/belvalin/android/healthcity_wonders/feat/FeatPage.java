package com.belvalin.android.healthcity_wonders.feat;

import android.Manifest;
import android.support.v4.app.FragmentActivity;

import com.belvalin.android.healthcity_wonders.AppDriver;
import com.belvalin.android.healthcity_wonders.HtmlUrl;
import com.belvalin.android.healthcity_wonders.ui.base.BaseWebviewFragment;

/** Set-up shared by the app-feature tests, on top of AppDriver. */
final class FeatPage {
    private FeatPage() {
    }

    /**
     * Storage granted, and the page addresses as LoginFragment sets them (surefire's argLine keeps
     * every connection on this machine).
     */
    static void setUp() {
        AppDriver.reset();
        AppDriver.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // These are static fields, so every test sets them again and one test's values don't carry
        // into the next.
        HtmlUrl.loginUrl = HtmlUrl.hostIp + "/login.html";
        HtmlUrl.homeUrl = HtmlUrl.hostIp + "/home.html";
        HtmlUrl.treatUrl = HtmlUrl.hostIp + "/treat.html";
        HtmlUrl.tzUrl = HtmlUrl.hostIp + "/tz.html";
        HtmlUrl.personUrl = HtmlUrl.hostIp + "/person.html";
    }

    /** The page in front, loaded. */
    static BaseWebviewFragment page(FragmentActivity activity) {
        // Idles first so pending main-looper work has run before the page in front is looked up.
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
        // Polls every 20 ms for at most 10 s of wall time. The check runs before the deadline
        // test, so a check that already holds returns without idling the looper.
        for (long end = System.currentTimeMillis() + 10000; !check.ok(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            AppDriver.idle();
        }
    }
}
