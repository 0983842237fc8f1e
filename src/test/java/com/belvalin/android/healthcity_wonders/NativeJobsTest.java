/*
 * Exercises the web page's native bridge from the main screen's home page. It covers requestData
 * against a local page API server, and nativePermission jobs for version, MAC address, phone and
 * SMS, camera, photo library, QR scanning and payment. Each test sends a JSON command to the page
 * fragment, then reads what the native side sent back to the named callBackMethod. Immediate
 * replies are read with sentToPage; replies produced on background threads are waited for with
 * awaitSentToPage and awaitStarted. Pay tests point HttpHelper at a local PayServer and stop it in
 * finally whatever the outcome.
 */
package com.belvalin.android.healthcity_wonders;

import static com.belvalin.android.healthcity_wonders.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.webkit.CookieManager;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.unionpay.uppay.PayActivity;
import com.belvalin.android.healthcity_wonders.ui.base.BaseWebviewFragment;

import cn.wd.checkout.api.WDUnionPaymentActivity;
import cn.wd.checkout.api.WDWechatPaymentActivity;
import cn.wd.checkout.processor.HttpHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import qrcode.ScanActivity;
import stubs.app.PageApiServer;
import stubs.checkout.PayServer;

/** The bridge jobs requestData and nativePermission. */
@RunWith(RobolectricTestRunner.class)
public class NativeJobsTest {
    /**
     * Every image reply must start with this prefix; the checks also want well over 100 characters
     * after it, so an empty encoding fails.
     */
    private static final String BASE64 = "data:image/png;base64,";
    /**
     * Main screen and its home page, rebuilt by setUp so each test starts logged in with a loaded
     * page.
     */
    private FragmentActivity main;
    private BaseWebviewFragment home;

    @Before
    public void setUp() throws Exception {
        reset();
        main = loginToMain("{\"username\":\"li\"}");
        home = page(main);
        loaded(home);
    }

    /**
     * Wraps a nativePermission command: type and callBackMethod are quoted, params is inserted
     * raw, so it must be a JSON object literal such as {}.
     */
    private void ask(String type, String params, String callBack) throws Exception {
        send(home, "nativePermission", "{\"type\":\"" + type + "\",\"params\":" + params
                + ",\"callBackMethod\":\"" + callBack + "\"}");
    }

    /**
     * Writes a 40 by 30 RGB PNG and always closes the stream, including one opened through a
     * content resolver.
     */
    private static void writePng(OutputStream out) throws Exception {
        try (OutputStream o = out) {
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", o);
        }
    }

    /**
     * Creates a PNG in the app's files directory so its file Uri can be returned as a picked
     * image.
     */
    private static File png(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        writePng(new java.io.FileOutputStream(file));
        return file;
    }

    @Test
    public void requestData_makesThePagesRequestWithItsCookie_andHandsTheReplyToCallBackMethod() throws Exception {
        PageApiServer server = new PageApiServer();
        try {
            // root() ends with a slash; dropping the last character keeps paths like /api/profile
            // from gaining a double slash.
            HtmlUrl.hostIp = server.root().substring(0, server.root().length() - 1);
            // The cookie is set for hostIp, and the reply echoes it as session: sid=7.
            CookieManager.getInstance().setCookie(HtmlUrl.hostIp, "sid=7");
            // The POST sends a non-ASCII name; the GET below then gets data holding both that name
            // and its own page parameter 2.
            send(home, "requestData", "{\"type\":\"POST\",\"url\":\"/api/profile\",\"params\":{\"name\":\"李\"},\"callBackMethod\":\"onSaved\"}");
            JSONObject saved = new JSONObject(awaitSentToPage(home, "onSaved"));
            assertEquals("POST", saved.getString("method"));
            assertEquals("sid=7", saved.getString("session"));
            send(home, "requestData", "{\"type\":\"GET\",\"url\":\"/api/profile\",\"params\":{\"page\":\"2\"},\"callBackMethod\":\"onLoaded\"}");
            JSONObject data = new JSONObject(awaitSentToPage(home, "onLoaded")).getJSONObject("data");
            assertEquals("李", data.getString("name"));
            assertEquals("2", data.getString("page"));
        } finally {
            server.stop();
        }
        // After the server stops, the same request fails and the callback gets a JSON object with
        // an error field.
        send(home, "requestData", "{\"type\":\"GET\",\"url\":\"/api/profile\",\"params\":{},\"callBackMethod\":\"onFailed\"}");
        assertTrue(new JSONObject(awaitSentToPage(home, "onFailed")).has("error"));
    }

    @Test
    public void versionMacAddressAndPhone() throws Exception {
        // Version and MAC address reply at once. Phone mode call starts a dial intent for
        // tel:10086, and mode sms starts a SENDTO intent for smsto:10086 with the text in
        // sms_body.
        ask("version", "{}", "onVersion");
        assertEquals("1.0", new JSONObject(sentToPage(home, "onVersion")).getString("version"));
        ask("macAddress", "{}", "onMac");
        assertTrue(new JSONObject(sentToPage(home, "onMac")).has("macAddress"));
        ask("phone", "{\"mode\":\"call\",\"phoneNumber\":\"10086\",\"content\":\"\"}", "");
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:10086", call.getDataString());
        ask("phone", "{\"mode\":\"sms\",\"phoneNumber\":\"10086\",\"content\":\"你好\"}", "");
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:10086", sms.getDataString());
        assertEquals("你好", sms.getStringExtra("sms_body"));
    }

    @Test
    public void camera_photoGoesToCallBackMethodAsBase64() throws Exception {
        // Both permissions are granted first, so the camera intent starts without a permission
        // request.
        grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ask("camera", "{\"maxCount\":1,\"maxBytes\":100000}", "onPhoto");
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test writes the photo into the Uri the app passed as EXTRA_OUTPUT, as a camera app
        // would, before the result arrives.
        writePng(main.getContentResolver().openOutputStream(output));
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null); // the photo is in EXTRA_OUTPUT
        idle();
        String avatar = new JSONObject(sentToPage(home, "onPhoto")).getString("avatar");
        // More than 100 characters after the prefix show real PNG bytes were encoded into the data
        // URL.
        assertTrue(avatar.startsWith(BASE64) && avatar.length() > BASE64.length() + 100);
    }

    @Test
    public void photoLibrary_singlePickAndMultiplePicks() throws Exception {
        grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        ask("photoLibrary", "{\"maxCount\":1,\"maxBytes\":100000}", "onAlbum");
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // A single pick comes back as the result intent's data Uri.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png("a.png"))));
        idle();
        assertTrue(new JSONObject(sentToPage(home, "onAlbum")).getString("avatar").length() > BASE64.length() + 100);
        home.webView.loadUrl("about:blank");
        home.onActivityResult(16061, Activity.RESULT_OK, new Intent()); // back from the settings screen
        assertNull(sentToPage(home, "onAlbum")); // no photo sent again

        // With maxCount 2 the answer carries two images in ClipData instead of data, giving an
        // images array of length 2, each a base64 data URL.
        ask("photoLibrary", "{\"maxCount\":2,\"maxBytes\":100000}", "onAlbums");
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        Intent picked = new Intent();
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(png("b.png")));
        clip.addItem(new ClipData.Item(Uri.fromFile(png("c.png"))));
        picked.setClipData(clip);
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, picked);
        idle();
        JSONObject reply = new JSONObject(sentToPage(home, "onAlbums"));
        assertEquals(2, reply.getJSONArray("images").length());
        assertTrue(reply.getJSONArray("images").getString(1).startsWith(BASE64));
    }

    @Test
    public void qrCodeScan_asksForCamera_thenShowsWhatTheScanScreenRead() throws Exception {
        // Camera is not granted here, so the job asks for it first, and the scan screen starts for
        // a result only after the GRANTED answer.
        ask("qrCodeScan", "{}", "onScan");
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        grant(Manifest.permission.CAMERA);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        // The scan screen is built from the intent the app started, filled in and confirmed; its
        // result code and intent are then handed back to main.
        ScanActivity scanner = Robolectric.buildActivity(ScanActivity.class, scan.intent).setup().get();
        scanner.codeText.setText("HOSP-2024-0001");
        scanner.okButton.performClick();
        shadowOf(main).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        idle();
        // The scanned text is shown to the user as a toast.
        assertEquals("HOSP-2024-0001", ShadowToast.getTextOfLatestToast());
        assertNull(sentToPage(home, "onScan")); // no image goes to the page
    }

    @Test
    public void pay_callsWDPayWithTheChannel_andReturnsPayStateToCallBackMethod() throws Exception {
        // The local pay server is built with the same appid and secret that payParams sends.
        PayServer server = new PayServer("app1", "secret1");
        try {
            HttpHelper.serverRoot = server.root();
            // With no answer queued the alipay job ends cancelled, -1 and CANCEL, yet order
            // GH000001 still reached the server.
            ask("pay", payParams("alipay", "GH000001"), "onPay");
            JSONObject cancelled = new JSONObject(awaitSentToPage(home, "onPay"));
            assertEquals(-1, cancelled.getInt("payStateCode"));
            assertEquals("CANCEL", cancelled.getString("payBackInfo"));
            assertTrue(server.order("GH000001") != null);
            // Queuing 9000 as the next alipay answer turns the reply into payStateCode 1 and
            // SUCCESS.
            PayTask.answerNextPay("9000");
            ask("pay", payParams("alipay", "GH000002"), "onPaid");
            JSONObject paid = new JSONObject(awaitSentToPage(home, "onPaid"));
            assertEquals(1, paid.getInt("payStateCode"));
            assertEquals("SUCCESS", paid.getString("payBackInfo"));

            // UnionPay: the plugin's payment screen is declared, and its answer reaches the page
            ask("pay", payParams("uppay", "GH000003"), "onUnionPay");
            WDUnionPaymentActivity union = start(WDUnionPaymentActivity.class,
                    awaitStarted(WDUnionPaymentActivity.class.getName()));
            ShadowActivity.IntentForResult up = shadowOf(union).getNextStartedActivityForResult();
            // The UnionPay plugin screen must resolve from the manifest; created with no answer,
            // its result maps to -1 and CANCEL.
            assertNotNull(main.getPackageManager().resolveActivity(up.intent, 0));
            Activity unionPay = Robolectric.buildActivity(PayActivity.class, up.intent).create().get();
            shadowOf(union).receiveResult(up.intent, shadowOf(unionPay).getResultCode(), shadowOf(unionPay).getResultIntent());
            JSONObject unionCancelled = new JSONObject(awaitSentToPage(home, "onUnionPay"));
            assertEquals(-1, unionCancelled.getInt("payStateCode"));
            assertEquals("CANCEL", unionCancelled.getString("payBackInfo"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void pay_weChatAnswersThroughTheAppsWxapiEntry_andThePageGetsItsPayState() throws Exception {
        PayServer server = new PayServer("app1", "secret1");
        WXAPIFactory.installWeChat(0x22000001);
        try {
            HttpHelper.serverRoot = server.root();
            // Each row holds the queued WeChat answer (or null for none), the expected
            // payStateCode and the expected payBackInfo: none gives -1 and CANCEL, 0 gives 1 and
            // SUCCESS, -1 gives 0 and FAIL.
            Object[][] answers = {{null, -1, "CANCEL"}, {0, 1, "SUCCESS"}, {-1, 0, "FAIL"}};
            for (int i = 0; i < answers.length; i++) {
                if (answers[i][0] != null) {
                    WXAPIFactory.answerNextPay((Integer) answers[i][0], "支付错误");
                }
                // Bill number and callback carry the round index so each reply is told apart:
                // WX000000 and onWeChat0 for the first.
                ask("pay", payParams("wepay", "WX00000" + i), "onWeChat" + i);
                // Payment opens the app's own wxapi.WXPayEntryActivity, which the manifest maps as
                // an activity-alias onto WDWechatPaymentActivity; started with that intent, it
                // must finish at once.
                Intent entry = awaitStarted(main.getPackageName() + ".wxapi.WXPayEntryActivity");
                assertEquals(WDWechatPaymentActivity.class.getName(),
                        main.getPackageManager().resolveActivity(entry, 0).activityInfo.targetActivity);
                assertTrue(start(WDWechatPaymentActivity.class, entry).isFinishing());
                JSONObject state = new JSONObject(awaitSentToPage(home, "onWeChat" + i));
                assertEquals(answers[i][1], state.getInt("payStateCode"));
                assertEquals(answers[i][2], state.getString("payBackInfo"));
            }
        } finally {
            // Set back to 0 in finally so the installed value does not outlast this test, even
            // after a failed assertion.
            WXAPIFactory.installWeChat(0);
            server.stop();
        }
    }

    /**
     * Builds the pay params JSON; billTotalFee 500 is a number, while channelType and billNum
     * change per call.
     */
    private static String payParams(String channel, String billNum) {
        return "{\"appid\":\"app1\",\"appSecret\":\"secret1\",\"channelType\":\"" + channel + "\",\"submerno\":\"s1\","
                + "\"billTitle\":\"挂号费\",\"goods_desc\":\"门诊挂号\",\"billTotalFee\":500,\"billNum\":\"" + billNum
                + "\",\"order_desc\":\"\"}";
    }

    /** Waits (bounded) for the payment, running in the background, to start this screen. */
    private static Intent awaitStarted(String className) throws Exception {
        // Up to 100 rounds of idle, check and a 50 ms sleep, about 5 seconds in all before failing
        // with the class name. Idling each round lets main-thread work posted by the background
        // payment run.
        for (int i = 0; i < 100; i++, Thread.sleep(50)) {
            idle();
            Intent intent = nextStarted(className);
            if (intent != null) {
                return intent;
            }
        }
        throw new AssertionError(className + " not started");
    }
}
