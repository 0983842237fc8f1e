/*
 * Checks the push channel: with the "yunnan" build channel, starting MainActivity registers push
 * and sets the saved username as alias; another channel gets no registration. Push broadcasts are
 * built by hand and sent to the app. Whether the main screen took a message is read from lines
 * logged under the tag "JPush===", so ShadowLog.clear is called before each check that must see
 * only new lines. A tapped notification opens LoginActivity carrying the push extras; after the
 * page logs in with gotoHome, JpushActivity opens and loads the URL from those extras.
 */
package com.belvalin.android.healthcity_wonders.feat;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.belvalin.android.healthcity_wonders.AppDriver;
import com.belvalin.android.healthcity_wonders.jpush.LocalBroadcastManager;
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

/** Push (channel yunnan only) and its notification pages. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        FeatPage.setUp();
        // Points RetrofitClient at a local address on port 1 for the requests these screens make.
        RetrofitClient.baseUrl = "http://127.0.0.1:1/";
    }

    private Intent push(String action, String extrasJson) {
        // The broadcast carries the JPush action, the app's package with its package name as
        // category, the message "体检提醒" and the extras JSON.
        return new Intent(action).setPackage(app.getPackageName()).addCategory(app.getPackageName())
                .putExtra(JPushInterface.EXTRA_MESSAGE, "体检提醒").putExtra(JPushInterface.EXTRA_EXTRA, extrasJson);
    }

    private boolean mainGotMessage() {
        // True only if some line under the tag contains "message : 体检提醒", the text every push in
        // this class carries.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("JPush===")) {
            if (item.msg.contains("message : 体检提醒")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void yunnanInitialisesPushWithAlias_messagesReachTheFrontMainScreen() throws Exception {
        AppDriver.setChannel("yunnan");
        SPUtils.put(app, "username", "13800000000");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Channel "yunnan" registers push, so a non-empty registration id exists.
        assertTrue(JPushInterface.getRegistrationID(app).length() > 0);
        // The alias is the username saved before the screen started.
        assertEquals("13800000000", JPushInterface.getAlias(app));

        app.sendBroadcast(push(JPushInterface.ACTION_MESSAGE_RECEIVED, "{\"k\":1}"));
        AppDriver.idle();
        assertTrue(mainGotMessage());

        // Paused, the main screen stops taking messages, so no line with the message text may
        // appear after the clear.
        main.pause();
        ShadowLog.clear();
        app.sendBroadcast(push(JPushInterface.ACTION_MESSAGE_RECEIVED, ""));
        AppDriver.idle();
        assertTrue(!mainGotMessage());

        // destroyed, it no longer takes messages
        Intent message = new Intent(MainActivity.MESSAGE_RECEIVED_ACTION);
        LocalBroadcastManager.getInstance(app).sendBroadcast(message);
        AppDriver.idle();
        // Counts every line under the tag since the last clear, taken while the main screen still
        // exists.
        int receivers = ShadowLog.getLogsForTag("JPush===").size();
        main.stop().destroy();
        ShadowLog.clear();
        LocalBroadcastManager.getInstance(app).sendBroadcast(message);
        AppDriver.idle();
        // After destroy, the same local broadcast must log exactly one line fewer than the count
        // taken before.
        assertEquals(receivers - 1, ShadowLog.getLogsForTag("JPush===").size());
    }

    @Test
    public void noAliasWithoutUsername_noPushOffYunnan() {
        AppDriver.setChannel("yunnan");
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(JPushInterface.getRegistrationID(app).length() > 0);
        // Registration happens without a saved username, but no alias is set.
        assertNull(JPushInterface.getAlias(app));

        AppDriver.setChannel("city");
        SPUtils.put(app, "username", "13800000000");
        // This preferences file is emptied before the second start so only that start's effect is
        // asserted.
        app.getSharedPreferences("jpush_stand_in", 0).edit().clear().commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Channel "city" leaves the registration id empty and sets no alias, even with a username
        // saved.
        assertEquals("", JPushInterface.getRegistrationID(app));
        assertNull(JPushInterface.getAlias(app));
    }

    @Test
    public void tappedNotificationOpensLoginThenThePushPage() throws Exception {
        // The extras value is itself a JSON string inside JSON, so the quotes are escaped twice;
        // its params.url is the page to open.
        String extras = "{\"androidNotification extras key\":\"{\\\"params\\\":{\\\"url\\\":\\\"http://127.0.0.1/news/7.html\\\"}}\"}";
        app.sendBroadcast(push(JPushInterface.ACTION_NOTIFICATION_OPENED, extras));
        AppDriver.idle();
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        Bundle jpush = login.getBundleExtra("JPush");
        // The extras reach LoginActivity unchanged, in a bundle named "JPush".
        assertEquals(extras, jpush.getString(JPushInterface.EXTRA_EXTRA));

        // LoginActivity is started with the intent the notification made, so it still holds the
        // JPush bundle when the page sends gotoHome.
        AppDriver.send(FeatPage.page(AppDriver.start(LoginActivity.class, login)), "gotoHome", "{\"username\":\"u1\"}");
        JpushActivity page = AppDriver.start(JpushActivity.class, AppDriver.nextStarted(JpushActivity.class));
        // The push page loads the url from the notification's params.
        assertEquals("http://127.0.0.1/news/7.html", AppDriver.lastLoaded(AppDriver.page(page)));
    }
}
