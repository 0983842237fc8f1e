/*
 * Drives the login screen under Robolectric. Each test starts from the driver's reset state, then
 * grants or refuses storage permission and launches LoginActivity. It then checks three things:
 * which URL the activity's web page fragment loaded, what the native side hands the page through
 * initLoginInfo, and what gotoHome writes to shared preferences before MainActivity opens. Saved
 * values such as the server URL, user name and auto-login flag are written before launch, because
 * the activity reads them as it starts. The last two tests begin on the main screen and check that
 * the logout broadcast reopens login in logout mode.
 */
package com.belvalin.android.healthcity_wonders;

import static com.belvalin.android.healthcity_wonders.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.EditText;

import com.belvalin.android.healthcity_wonders.ui.MainActivity;
import com.belvalin.android.healthcity_wonders.ui.base.BaseWebviewFragment;
import com.belvalin.android.healthcity_wonders.ui.login.LoginActivity;
import com.belvalin.android.healthcity_wonders.ui.login.SetServerFragment;
import com.belvalin.common.utils.SPUtils;

import cn.lanriza.custom.huarui.UnionSecurityWidget;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The app's start, log in and log out. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    /**
     * The Robolectric application, used both to look up preference keys from string resources and
     * as the context for every SPUtils read and write below.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Runs the driver's reset before every test; the expectations below rely on no server,
        // user or channel being carried over from an earlier test.
        reset();
    }

    @Test
    public void start_withStorageGranted_loadsLoginPageFromDefaultServer_guideHidesAfter3s() {
        // Granting before launch means no permission dialog stands in the way, unlike the next two
        // tests, which answer the request the activity made.
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LoginActivity login = launch();
        BaseWebviewFragment page = page(login);
        // With no saved server the page comes from DEFAULT_HOST with /login.html appended.
        assertEquals(DEFAULT_HOST + "/login.html", lastLoaded(page));
        View guide = login.findViewById(R.id.img_guide);
        assertEquals(View.VISIBLE, guide.getVisibility());
        // Advances the main looper's clock by exactly 3 seconds; the guide image must already be
        // gone at that point, so a longer hide delay would fail here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, guide.getVisibility());
    }

    @Test
    public void start_storageRefusedForGood_showsSettingsDialogOverTheLoginPage() {
        // No grant first, so launching makes the activity ask for storage and the test can answer
        // that request itself.
        LoginActivity login = launch();
        ShadowActivity.PermissionsRequest request = shadowOf(login).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Answers the single requested permission with DENIED; idle() then lets posted work run so
        // the settings dialog is showing.
        login.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Even with storage refused, the login page still loads from the default host.
        assertEquals(DEFAULT_HOST + "/login.html", lastLoaded(page(login)));
    }

    @Test
    public void start_storageGrantedWhenAsked_loadsSavedServersLoginPage() {
        SPUtils.put(app, app.getString(R.string.serverurl), "http://saved.invalid");
        LoginActivity login = launch();
        ShadowActivity.PermissionsRequest request = shadowOf(login).getLastRequestedPermission();
        // The shadow grant is set before the callback so any permission check the activity repeats
        // agrees with the GRANTED result passed in.
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        login.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals("http://saved.invalid/login.html", lastLoaded(page(login)));
    }

    @Test
    public void settingsOnCity_savesServerAddress_thatTheLoginPageThenUses() {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LoginActivity login = launch();
        // The settings icon opens SetServerFragment on top of the activity's fragment stack.
        login.findViewById(R.id.setting_imageview).performClick();
        idle();
        assertTrue(top(login.getSupportFragmentManager()) instanceof SetServerFragment);
        EditText server = login.findViewById(R.id.et_server);
        // An address without a scheme is rejected: the server_invalid toast shows and the activity
        // is not finished.
        server.setText("city.invalid");
        tap(login.findViewById(R.id.btn_save));
        assertEquals(app.getString(R.string.server_invalid), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        server.setText("http://city.invalid:8080/");
        login.findViewById(R.id.btn_save).performClick();
        idle();
        assertEquals("http://city.invalid:8080", SPUtils.get(app, app.getString(R.string.serverurl), ""));
        assertTrue(login.isFinishing());
        // Saving finishes this activity and starts a new LoginActivity; running that intent shows
        // login.html now comes from the saved server.
        LoginActivity again = start(LoginActivity.class, nextStarted(LoginActivity.class));
        assertEquals("http://city.invalid:8080/login.html", lastLoaded(page(again)));
    }

    @Test
    public void settingsButton_onlyOnCityChannels() {
        // Channel yantai hides the settings icon and newcity shows it; each launch() builds a
        // fresh activity after the channel is set.
        setChannel("yantai");
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(View.GONE, launch().findViewById(R.id.setting_imageview).getVisibility());
        setChannel("newcity");
        assertTrue(launch().findViewById(R.id.setting_imageview).isShown());
    }

    @Test
    public void login_pageGetsSavedInfo_gotoHomeSavesWhatItSends_andOpensMain() throws Exception {
        // Seeds what an earlier login saved: user name in SPUtils, password through
        // UnionSecurityWidget, auto-login flag in SPUtils.
        SPUtils.put(app, app.getString(R.string.username), "zhang");
        UnionSecurityWidget.saveData(app, "password", "pw1");
        SPUtils.put(app, app.getString(R.string.isAutoLogin), "true");
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LoginActivity login = launch();
        BaseWebviewFragment page = page(login);
        loaded(page);
        // Each seeded value comes back in the initLoginInfo JSON; isSavaPass was never saved, so
        // it arrives as an empty string.
        JSONObject info = new JSONObject(sentToPage(page, "initLoginInfo"));
        assertEquals("zhang", info.getString("username"));
        assertEquals("pw1", info.getString("password"));
        assertEquals("true", info.getString("isAutoLogin"));
        assertEquals("", info.getString("isSavaPass"));

        // This cookie for the login URL is what gotoHome must copy to the cookie preference,
        // checked below as sid=abc.
        CookieManager.getInstance().setCookie(HtmlUrl.loginUrl, "sid=abc");
        // The gotoHome JSON carries new credentials, a cover URL, dysj as a number and an easemob
        // block; each field is checked against its own preference key below.
        send(page, "gotoHome", "{\"username\":\"li\",\"password\":\"pw2\",\"isSavaPass\":\"true\","
                + "\"isAutoLogin\":\"false\",\"cover_url\":\"http://127.0.0.1:1/track\",\"dysj\":60,"
                + "\"easemob\":{\"username\":\"hx_li\",\"password\":\"hxpw\",\"nickname\":\"Li\",\"photo\":\"p.png\"}}");
        assertEquals("li", SPUtils.get(app, app.getString(R.string.username), ""));
        for (String prefs : new String[]{SPUtils.FILE_NAME, "UnionStore"}) { // kept, but not in plain text
            assertFalse(app.getSharedPreferences(prefs, 0).getAll().toString().contains("pw2"));
        }
        assertEquals("true", SPUtils.get(app, app.getString(R.string.isSavaPass), ""));
        assertEquals("false", SPUtils.get(app, app.getString(R.string.isAutoLogin), ""));
        assertEquals("http://127.0.0.1:1/track", SPUtils.get(app, app.getString(R.string.coverUrl), ""));
        // Read with an int default, so dysj must be stored as the integer 60, not as a string.
        assertEquals(60, SPUtils.get(app, app.getString(R.string.dysj), 0));
        assertEquals("hx_li", SPUtils.get(app, app.getString(R.string.easeUserName), ""));
        assertEquals("hxpw", SPUtils.get(app, app.getString(R.string.easePassword), ""));
        assertEquals("Li", SPUtils.get(app, app.getString(R.string.easeNickname), ""));
        assertEquals("sid=abc", SPUtils.get(app, app.getString(R.string.cookie), ""));
        // gotoHome must start MainActivity and finish the login screen.
        assertNotNull(nextStarted(MainActivity.class));
        assertTrue(login.isFinishing());
        BaseWebviewFragment again = page(launch()); // the page gets it back to fill in or log in
        loaded(again);
        // pw2 round-trips to the next login page even though the loop above found it in no stored
        // preference text.
        assertEquals("pw2", new JSONObject(sentToPage(again, "initLoginInfo")).getString("password"));
    }

    @Test
    public void logoutBroadcast_opensLoginInLogoutMode_andClearsAutoLogin() throws Exception {
        // isAutoLogin true is saved by this login, so the assert after the broadcast shows the
        // broadcast cleared it.
        FragmentActivity main = loginToMain("{\"username\":\"li\",\"isAutoLogin\":\"true\"}");
        assertEquals("true", SPUtils.get(app, app.getString(R.string.isAutoLogin), ""));
        // After this action, a LoginActivity intent with the loginout extra set to true must be
        // started and the main screen must finish.
        app.sendBroadcast(new Intent("com.wonder.sendBroadCast"));
        idle();
        Intent intent = nextStarted(LoginActivity.class);
        assertTrue(intent.getBooleanExtra(app.getString(R.string.loginout), false));
        assertTrue(main.isFinishing());
        assertEquals("", SPUtils.get(app, app.getString(R.string.isAutoLogin), ""));
        LoginActivity login = start(LoginActivity.class, intent);
        // In logout mode the guide image is hidden at once, without the 3-second wait of a normal
        // start.
        assertEquals(View.GONE, login.findViewById(R.id.img_guide).getVisibility());
    }

    @Test
    public void logoutBroadcast_afterPauseAndResume_reachesEachPageOnce() {
        // One pause and resume after setup, so any registration done on resume happens again; the
        // count below must still match.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().pause().resume();
        app.sendBroadcast(new Intent("com.wonder.sendBroadCast"));
        idle();
        int logins = 0;
        // Drains every started LoginActivity intent, counting them.
        while (nextStarted(LoginActivity.class) != null) {
            logins++;
        }
        // The expected count is the number of page fragments MainFragment holds, so each page
        // answers the broadcast exactly once.
        assertEquals(mainFragment(main.get()).mFragments.size(), logins);
    }
}
