package com.belvalin.android.healthcity_wonders.feat;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.belvalin.android.healthcity_wonders.net.RetrofitClient;
import com.belvalin.android.healthcity_wonders.ui.MainActivity;
import com.belvalin.android.healthcity_wonders.ui.jpushui.JpushActivity;
import com.belvalin.android.healthcity_wonders.ui.login.LoginActivity;
import com.belvalin.common.utils.SPUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.RuntimeEnvironment;

import cn.jpush.android.api.JPushInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 9: push (channel yunnan only) and its notification pages. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        FeatPage.setUp(app);
        RetrofitClient.baseUrl = "http://127.0.0.1:1/";
    }

    private void channel(String channel) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("SD", channel);
    }

    private Intent push(String action, String extrasJson) {
        return new Intent(action).setPackage(app.getPackageName()).addCategory(app.getPackageName())
                .putExtra(JPushInterface.EXTRA_MESSAGE, "体检提醒").putExtra(JPushInterface.EXTRA_EXTRA, extrasJson);
    }

    private boolean mainGotMessage() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("JPush===")) {
            if (item.msg.contains("message : 体检提醒")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void yunnanInitialisesPushWithAlias_messagesReachTheFrontMainScreen() throws Exception {
        channel("yunnan");
        SPUtils.put(app, "username", "13800000000");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(JPushInterface.getRegistrationID(app).length() > 0);
        assertEquals("13800000000", JPushInterface.getAlias(app));

        app.sendBroadcast(push(JPushInterface.ACTION_MESSAGE_RECEIVED, "{\"k\":1}"));
        FeatPage.idle();
        assertTrue(mainGotMessage());

        main.pause();
        ShadowLog.clear();
        app.sendBroadcast(push(JPushInterface.ACTION_MESSAGE_RECEIVED, ""));
        FeatPage.idle();
        assertTrue(!mainGotMessage());
    }

    @Test
    public void noAliasWithoutUsername_noPushOffYunnan() {
        channel("yunnan");
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(JPushInterface.getRegistrationID(app).length() > 0);
        assertNull(JPushInterface.getAlias(app));

        channel("city");
        SPUtils.put(app, "username", "13800000000");
        app.getSharedPreferences("jpush_stand_in", 0).edit().clear().commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("", JPushInterface.getRegistrationID(app));
        assertNull(JPushInterface.getAlias(app));
    }

    @Test
    public void tappedNotificationOpensLoginThenThePushPage() throws Exception {
        String extras = "{\"androidNotification extras key\":\"{\\\"params\\\":{\\\"url\\\":\\\"http://127.0.0.1/news/7.html\\\"}}\"}";
        app.sendBroadcast(push(JPushInterface.ACTION_NOTIFICATION_OPENED, extras));
        FeatPage.idle();
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        Bundle jpush = login.getBundleExtra("JPush");
        assertEquals(extras, jpush.getString(JPushInterface.EXTRA_EXTRA));

        FeatPage.send(FeatPage.page(Robolectric.buildActivity(LoginActivity.class, login).setup().get()),
                "gotoHome", "{\"username\":\"u1\"}");
        Intent pushPage = shadowOf(app).getNextStartedActivity(); // latest first, after MainActivity
        assertEquals(JpushActivity.class.getName(), pushPage.getComponent().getClassName());

        JpushActivity page = Robolectric.buildActivity(JpushActivity.class, pushPage).setup().get();
        assertEquals("http://127.0.0.1/news/7.html", shadowOf(FeatPage.page(page).webView).getLastLoadedUrl());
    }
}
