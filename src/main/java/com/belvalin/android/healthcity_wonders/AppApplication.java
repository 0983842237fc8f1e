package com.belvalin.android.healthcity_wonders;

import android.app.Application;
import android.content.Context;
import android.webkit.CookieSyncManager;

import com.belvalin.android.healthcity_wonders.entity.RefreshPage;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's Application: the app-wide context, the WebView cookie sync, and the pages waiting to be
 * refreshed when they become visible again (filled by the page's "refreshPage", emptied by BaseWebviewFragment).
 */
public class AppApplication extends Application {
    private static AppApplication instance;
    /**
     * One list for the whole process. Callers change it in place through getRefreshPageList.
     */
    private final List<RefreshPage> refreshPageList = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // getContextObject throws a NullPointerException if it is called before onCreate has set
        // instance.
        instance = this;
        // the pages' cookies are synced through CookieSyncManager (login, CookieUtil)
        CookieSyncManager.createInstance(this);
    }

    public static AppApplication getInstance() {
        return instance;
    }

    public static Context getContextObject() {
        return instance.getApplicationContext();
    }

    public List<RefreshPage> getRefreshPageList() {
        return refreshPageList;
    }
}
