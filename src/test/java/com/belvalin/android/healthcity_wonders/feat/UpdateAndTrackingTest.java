/*
 * Checks the update flow and click tracking against two local HTTP servers made per test. Starting
 * MainActivity asks the update server for a newer build; a newer one shows a dialog whose positive
 * button starts DownLoadService, which the test runs itself, and the finished download starts an
 * install intent. Tracking keeps clicks in Utils.clickBQ_jsonarray and sends them to the address
 * saved as the cover URL, one commit per interval of main-looper time. Answers arrive on other
 * threads, so the tests advance the looper with idleFor and then wait with FeatPage.await or
 * Thread.sleep.
 */
package com.belvalin.android.healthcity_wonders.feat;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.belvalin.android.healthcity_wonders.AppDriver;
import com.belvalin.android.healthcity_wonders.download.DownLoadService;
import com.belvalin.android.healthcity_wonders.net.RetrofitClient;
import com.belvalin.android.healthcity_wonders.ui.MainActivity;
import com.belvalin.android.healthcity_wonders.ui.base.BaseWebviewFragment;
import com.belvalin.android.healthcity_wonders.ui.login.LoginActivity;
import com.belvalin.android.healthcity_wonders.ui.view.BottomBar;
import com.belvalin.android.healthcity_wonders.util.maidian.Utils;
import com.belvalin.common.utils.SPUtils;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import stubs.app.TrackingServer;
import stubs.app.UpdateServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The update check and download, and click tracking. */
@RunWith(RobolectricTestRunner.class)
public class UpdateAndTrackingTest {
    private Application app;
    /**
     * Both servers are created in setUp and stopped in tearDown, so each test gets fresh ones with
     * empty records.
     */
    private UpdateServer updates;
    private TrackingServer tracking;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        FeatPage.setUp();
        updates = new UpdateServer();
        tracking = new TrackingServer();
        // The update check goes to the update server through this base URL.
        RetrofitClient.baseUrl = updates.root();
        Utils.logId = "";
        // Utils' log id and queue are static, so they are reset here for each test to start with
        // no session and no records.
        Utils.clickBQ_jsonarray = new JSONArray();
    }

    @After
    public void tearDown() {
        updates.stop();
        tracking.stop();
    }

    /** Starts the main screen (channel "city") and waits for the update answer. */
    private MainActivity mainScreen() throws Exception {
        // Waits for a line logged under "updateApp", which marks the update answer as handled.
        // Callers clear ShadowLog before starting a second screen; otherwise the old line would
        // end the wait at once.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FeatPage.await(() -> !ShadowLog.getLogsForTag("updateApp").isEmpty());
        return main;
    }

    @Test
    public void newerBuildOffersUpdate_downloadThenInstall() throws Exception {
        byte[] apk = "new build".getBytes("UTF-8");
        // Build version 2 with notes and the APK bytes the download must write.
        updates.addBuild("YOUR_API_KEY_2", "YOUR_APP_KEY_4", 2, "修复若干问题", apk);
        mainScreen();
        // The check sent the API key and app key with which the build was published.
        Map<String, String> check = updates.checks.get(0);
        assertEquals("YOUR_API_KEY_2", check.get("_api_key"));
        assertEquals("YOUR_APP_KEY_4", check.get("appKey"));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("有新版本了", shadowOf(dialog).getTitle().toString());
        // The dialog's message is the build's notes.
        assertEquals("修复若干问题", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();

        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DownLoadService.class.getName(), service.getComponent().getClassName());
        // Robolectric records started services without running them, so the test creates the
        // service from the recorded intent and starts it.
        Robolectric.buildService(DownLoadService.class, service).create().startCommand(0, 1);
        // The download runs off the main thread; the install activity appears when it ends.
        FeatPage.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is handed over as a content URI from the app's own fileprovider authority.
        assertEquals(app.getPackageName() + ".fileprovider", install.getData().getAuthority());
        File file = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "healthcity.apk");
        // The file in the app's external Downloads directory, healthcity.apk, must hold exactly
        // the served bytes.
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void noBuildOrSameBuildShowsNothing_laterRefusalCloses() throws Exception {
        mainScreen(); // nothing published for the app: the server answers an error code
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Version 1 is the build the test treats as already installed, so no dialog may show.
        updates.addBuild("YOUR_API_KEY_2", "YOUR_APP_KEY_4", 1, "same", new byte[1]);
        ShadowLog.clear();
        mainScreen();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Version 3 is newer; the negative button closes its dialog and starts no download.
        updates.addBuild("YOUR_API_KEY_2", "YOUR_APP_KEY_4", 3, "v3", new byte[1]);
        ShadowLog.clear();
        mainScreen();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.idle();
        assertTrue(!dialog.isShowing());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void clickTracking_loginRecordsCommitAndLogout() throws Exception {
        BaseWebviewFragment login = FeatPage.page(Robolectric.buildActivity(LoginActivity.class).setup().get());
        // cover_url sends tracking to the tracking server's "md" path; dysj 60 gives the commit
        // interval later checks rely on.
        AppDriver.send(login, "gotoHome", "{\"username\":\"u1\",\"cover_url\":\"" + tracking.root() + "md\",\"dysj\":60}");
        // Login opens a tracking session on the server, whose id is stored in Utils.logId.
        FeatPage.await(() -> !Utils.logId.isEmpty());
        assertEquals("login", tracking.sessions.get(Utils.logId).get("type").getAsString());
        assertEquals("Android", tracking.sessions.get(Utils.logId).get("os").getAsString());

        MainActivity main = mainScreen();
        BottomBar bar = main.findViewById(com.belvalin.android.healthcity_wonders.R.id.bottomBar);
        // Each tab click queues one record named after its position.
        bar.getItem(2).performClick();
        AppDriver.send(FeatPage.page(main), "forward", "{\"type\":\"H5\",\"toPage\":\"/a.html\",\"animate\":\"present\","
                + "\"params\":{\"type\":\"article\",\"labelId\":\"L9\"}}");
        // first record (首页) from login, then the tab, then the article
        assertEquals(3, Utils.clickBQ_jsonarray.length());

        // Three minutes of looper time run the commit; the queue empties once the server has taken
        // the records.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        FeatPage.await(() -> Utils.clickBQ_jsonarray.length() == 0);
        // Records reach the server in queue order: the login record, then the tab, then the
        // article.
        assertEquals(Arrays.asList("首页", "BottomBar_position2", "L9"), Arrays.asList(
                tracking.records.get(0).get("bqName").getAsString(), tracking.records.get(1).get("bqName").getAsString(),
                tracking.records.get(2).get("bqName").getAsString()));
        // The article record is named by its labelId and typed by its params type.
        assertEquals("article", tracking.records.get(2).get("type").getAsString());

        // the next commit comes after the saved interval (60 s)
        bar.getItem(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        // 50 s is under the 60 s interval, so no send should start; the sleep gives any wrongly
        // started send time to arrive.
        Thread.sleep(300);
        assertEquals(3, tracking.records.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // 15 s more passes the interval, so the fourth record arrives.
        FeatPage.await(() -> tracking.records.size() == 4);

        // a record queued while a send is on its way goes with the next one
        Thread.sleep(300);
        bar.getItem(1).performClick();
        synchronized (tracking) { // the server holds the send
            // The commit after 60 s sends the tab 1 record, while the synchronized block holds the
            // server so that send stays unanswered.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            Thread.sleep(300);
            // This click is queued while the send is still unanswered.
            bar.getItem(2).performClick();
        }
        // Only the held send's record arrives, five in all; the click made during it waits.
        FeatPage.await(() -> tracking.records.size() == 5);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        FeatPage.await(() -> tracking.records.size() == 6);
        // The following interval sends the waiting click as the sixth record.
        assertEquals("BottomBar_position2", tracking.records.get(5).get("bqName").getAsString());

        String logId = Utils.logId;
        AppDriver.send(FeatPage.page(main), "forward", "{\"type\":\"native\",\"toPage\":\"login\",\"animate\":\"push\"}");
        FeatPage.await(() -> tracking.logouts.size() == 1);
        // Going to the native login page closes the session with a loginOut record carrying the
        // same logId.
        assertEquals(logId, tracking.logouts.get(0).get("logId").getAsString());
        assertEquals("loginOut", tracking.logouts.get(0).get("type").getAsString());
    }

    @Test
    public void trackingServerDownKeepsTheQueue() throws Exception {
        // A cover URL on local port 1 and a preset log id let commits start with no login.
        SPUtils.put(app, "coverUrl", "http://127.0.0.1:1/md");
        Utils.logId = "log-offline";
        MainActivity main = mainScreen();
        ((BottomBar) main.findViewById(com.belvalin.android.healthcity_wonders.R.id.bottomBar)).getItem(1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        Thread.sleep(1000);
        AppDriver.idle();
        // The failed send leaves the click in the queue.
        assertEquals(1, Utils.clickBQ_jsonarray.length());

        // the commits go on: with the server back, the next one sends the queue
        SPUtils.put(app, "coverUrl", tracking.root() + "md");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        // The cover URL is read again for a later commit, so the queued record reaches the
        // tracking server.
        FeatPage.await(() -> tracking.records.size() == 1);
    }
}
