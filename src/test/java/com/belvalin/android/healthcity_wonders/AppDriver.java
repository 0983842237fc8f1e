package com.belvalin.android.healthcity_wonders;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.belvalin.android.healthcity_wonders.net.RetrofitClient;
import com.belvalin.android.healthcity_wonders.ui.base.BaseWebviewFragment;
import com.belvalin.android.healthcity_wonders.ui.login.LoginActivity;
import com.belvalin.android.healthcity_wonders.ui.main.MainFragment;
import com.github.lzyzsd.jsbridge.BridgeWebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;
import java.util.List;

/**
 * Drives the app as a user and its web pages would: launches screens, plays the page's part over
 * the JS bridge (messages its WebViewClient receives) and reads what native sent to the page.
 */
public final class AppDriver {
    /**
     * The .invalid name is reserved and never resolves, so a page URL built on this host cannot
     * reach a real server.
     */
    public static final String DEFAULT_HOST = "http://healthcity.invalid";

    private AppDriver() {
    }

    /**
     * Statics a previous run in the same JVM may have changed; the update check the main screen
     * makes goes to a closed local port (tests that need the update server start its stand-in).
     */
    public static void reset() {
        HtmlUrl.hostIp = DEFAULT_HOST;
        RetrofitClient.baseUrl = "http://127.0.0.1:1/";
    }

    public static void idle() {
        // Runs the tasks queued on the main looper. Work the app posts from handlers has then
        // happened before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** The manifest's channel (meta-data SD). */
    public static void setChannel(String channel) {
        // The shadow package manager hands out this same PackageInfo, so later meta-data reads see
        // the change. This assumes the manifest declares meta-data; otherwise metaData is null.
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        info.applicationInfo.metaData.putString("SD", channel);
    }

    /** LoginActivity as the launcher starts it. */
    public static LoginActivity launch() {
        // The action and category match a real launcher start, so code that reads them sees a cold
        // start.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), LoginActivity.class);
        return start(LoginActivity.class, intent);
    }

    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start, postCreate, resume and visible. The
        // idle then runs what those steps posted.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    /** The next activity started of this class (others started meanwhile are skipped), or null. */
    public static Intent nextStarted(Class<?> cls) {
        return nextStarted(cls.getName());
    }

    /** The next activity started under this class name (others started meanwhile are skipped), or null. */
    public static Intent nextStarted(String className) {
        Intent intent;
        // Each call removes an intent from the shadow's queue, so the intents skipped here are
        // gone for later calls.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // Intents with no component, such as implicit ones, are skipped.
            if (intent.getComponent() != null && className.equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /** The web page the user sees: the top page, or on the main screen the current tab's. */
    public static BaseWebviewFragment page(FragmentActivity activity) {
        Fragment top = top(activity.getSupportFragmentManager());
        if (top instanceof MainFragment) {
            MainFragment main = (MainFragment) top;
            // This assumes mFragments is ordered like the bottom bar's items, so a tab position
            // indexes its page.
            return (BaseWebviewFragment) main.mFragments.get(main.mBottomBar.getCurrentItemPosition());
        }
        return (BaseWebviewFragment) top;
    }

    public static Fragment top(FragmentManager fm) {
        List<Fragment> fragments = fm.getFragments();
        // Fragments added later are on top, so the scan runs from the end. Pages covered by a push
        // are hidden. This returns null when there are no fragments or all are hidden.
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (!fragments.get(i).isHidden()) {
                return fragments.get(i);
            }
        }
        return null;
    }

    public static String lastLoaded(BaseWebviewFragment page) {
        return shadowOf(page.webView).getLastLoadedUrl();
    }

    /** The page has finished loading (the bridge then sends what it held). */
    public static void loaded(BaseWebviewFragment page) {
        // Robolectric's WebView loads nothing, so the finished-page callback is called by hand.
        shadowOf(page.webView).getWebViewClient().onPageFinished(page.webView, lastLoaded(page));
        idle();
    }

    /** The page calls the native handler with data (what it does at once is not yet idled). */
    public static void post(BaseWebviewFragment page, String handler, String data) throws Exception {
        BridgeWebView web = page.webView;
        // The data is a string, so an object payload travels as JSON text inside the message.
        String message = new JSONObject().put("handlerName", handler).put("data", data).toString();
        // This call does not idle. A test can check what the handler did synchronously before its
        // posted work runs.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                BridgeWebView.MESSAGE_URL + URLEncoder.encode(message, "UTF-8"));
    }

    /** The page calls the native handler with data; then the main thread runs what follows. */
    public static void send(BaseWebviewFragment page, String handler, String data) throws Exception {
        post(page, handler, data);
        idle();
    }

    public static MainFragment mainFragment(FragmentActivity main) {
        // This assumes MainFragment is the first fragment added to the main screen.
        return (MainFragment) main.getSupportFragmentManager().getFragments().get(0);
    }

    /** The page asks for a new page (forward push) under the server; returns it. */
    public static BaseWebviewFragment push(FragmentActivity activity, BaseWebviewFragment from, String path) throws Exception {
        // The path goes into the JSON unescaped, so it must not contain quotes or backslashes.
        send(from, "forward", "{\"type\":\"H5\",\"toPage\":\"" + path + "\",\"animate\":\"push\",\"hasNavigation\":true}");
        return page(activity);
    }

    /** Taps a view (one tap; the click debouncer is reset by the idle). */
    public static void tap(View view) {
        view.performClick();
        idle();
    }

    /** Taps the bottom bar's tab. */
    public static void tapTab(FragmentActivity main, int position) {
        mainFragment(main).mBottomBar.getChildAt(position).performClick();
        idle();
    }

    /** The data ("" for none) of the last message native sent to the page's handler, or null. */
    public static String sentToPage(BaseWebviewFragment page, String handler) throws Exception {
        String url = lastLoaded(page);
        // Only the most recent load is kept. A later load overwrites earlier messages, so callers
        // check right after the action that should send.
        if (url == null || !url.startsWith(BridgeWebView.TO_PAGE)) {
            return null;
        }
        // Drops the prefix and the two characters that follow the JSON array.
        JSONArray messages = new JSONArray(url.substring(BridgeWebView.TO_PAGE.length(), url.length() - 2));
        String data = null;
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.getJSONObject(i);
            // A later match overwrites an earlier one, so the last message to this handler wins.
            if (handler.equals(m.optString("handlerName"))) {
                data = m.optString("data", "");
            }
        }
        return data;
    }

    /** Waits (bounded) for a background reply to reach the page's handler. */
    public static String awaitSentToPage(BaseWebviewFragment page, String handler) throws Exception {
        // 100 tries with 50 ms sleeps give about 5 s, plus idle time, before null.
        for (int i = 0; i < 100; i++) {
            idle();
            String data = sentToPage(page, handler);
            if (data != null) {
                return data;
            }
            // The sleep gives a background thread time to post its reply to the main looper.
            Thread.sleep(50);
        }
        return null;
    }

    /** Launches, lets the login page log in (gotoHome with loginJson) and opens the main screen. */
    public static FragmentActivity loginToMain(String loginJson) throws Exception {
        // The permission is granted before the launch, so LoginActivity already holds it when it
        // starts.
        grant(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LoginActivity login = launch();
        send(page(login), "gotoHome", loginJson);
        // This is null if gotoHome started no MainActivity. The start then fails.
        Intent main = nextStarted(com.belvalin.android.healthcity_wonders.ui.MainActivity.class);
        return start(com.belvalin.android.healthcity_wonders.ui.MainActivity.class, main);
    }
}
