/*
 * Robolectric tests for SDKMainActivity, which is launched with idCard and cookie extras and shows
 * its page in the R.id.webview WebView. Each test gets a fresh activity and a fresh content
 * provider from open(), then works the page's callbacks directly through the shadow WebView's
 * clients and the "AndroidWebView" JavaScript bridge. The bridge is called by reflection.
 * File-chooser tests read the page's answer from the picked and answered fields, which the
 * callback built in chooseFile writes. They then feed activity results back and check which uri
 * reaches the page.
 */
package homeland.wanda.com.kehulibrary;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Looper;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The Robolectric runner gives shadows for the activity, WebView, dialogs and toasts, so no device
 * is needed.
 */
@RunWith(RobolectricTestRunner.class)
public class SDKMainActivityTest {

    /**
     * The activity must load this URL first, and only pages with its scheme, host and port get the
     * login info and geolocation in the first test.
     */
    private static final String HOME = "https://203.0.113.10:8082/yyrh/app_kehu/index.html";
    private final Application app = RuntimeEnvironment.getApplication();
    private SDKMainActivity activity;
    private WebView webView;
    /**
     * Holds the uris the page received, null when the page was answered with null.
     */
    private Uri[] picked;
    /**
     * Tells a null answer apart from no answer at all, because picked alone is null in both cases.
     */
    private boolean answered;
    private MediaStoreFake media;

    /** 系统媒体库的替身: scan_file 登记文件并给出 content uri, 查询返回其 _data 路径 */
    public static class MediaStoreFake extends ContentProvider {
        /**
         * A path's index in this list is the last path segment of the uri that add returns for it.
         */
        final List<String> files = new ArrayList<>();

        public Uri add(String path) {
            files.add(path);
            return Uri.parse("content://media/external/images/media/" + (files.size() - 1));
        }

        /**
         * Treats arg as a file path whatever the method name, registers it through add and returns
         * its content uri under EXTRA_STREAM.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, add(arg));
            return out;
        }

        /**
         * Builds a one-row cursor from the caller's projection, so it assumes a single column,
         * which gets the stored path. For .../media/0 it returns files.get(0). A non-numeric
         * segment or an unknown index throws.
         */
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{files.get(Integer.parseInt(uri.getLastPathSegment()))});
            return cursor;
        }

        /**
         * The remaining provider operations do nothing; onCreate returns true so the provider
         * counts as started.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void open() {
        media = Robolectric.setupContentProvider(MediaStoreFake.class, "media");
        Intent intent = new Intent(app, SDKMainActivity.class)
                .putExtra("idCard", "110101199001011234").putExtra("cookie", "SESSION=abc");
        // setup() runs the activity through create, start and resume, so the page load and bridge
        // registration are already done.
        activity = Robolectric.buildActivity(SDKMainActivity.class, intent).setup().get();
        webView = activity.findViewById(R.id.webview);
        // Drops intents started during launch, so later getNextStartedActivity calls see only what
        // the test itself triggers.
        shadowOf(activity).clearNextStartedActivities(); // 启动时的权限申请
    }

    /**
     * Reports a page start for page and then asks the bridge for its login info, so the answer
     * reflects the origin of that page. setAccessible lets the reflective call through when the
     * bridge class is not public.
     */
    private String loginInfoOn(String page) throws Exception {
        shadowOf(webView).getWebViewClient().onPageStarted(webView, page, null);
        Object bridge = shadowOf(webView).getJavascriptInterface("AndroidWebView");
        Method m = bridge.getClass().getMethod("getLoginInfo");
        m.setAccessible(true);
        return (String) m.invoke(bridge);
    }

    @Test
    public void open_loadsHomePageAndHandsLoginOnlyToHomeOrigin() throws Exception {
        assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(webView).getWebChromeClient() instanceof KehuChromeClient);
        // Same scheme, host and port as HOME but another path: the idCard and cookie extras come
        // back joined by a comma. The next three lines change the port, the scheme and the host,
        // and each gets an empty string.
        assertEquals("110101199001011234,SESSION=abc", loginInfoOn("https://203.0.113.10:8082/yyrh/app_kehu/list.html"));
        assertEquals("", loginInfoOn("https://203.0.113.10:9000/yyrh/app_kehu/index.html"));
        assertEquals("", loginInfoOn("http://203.0.113.10:8082/yyrh/app_kehu/index.html"));
        assertEquals("", loginInfoOn("http://evil.example/index.html"));
        // 定位只给首页的源
        final List<Boolean> allowed = new ArrayList<>();
        GeolocationPermissions.Callback answer = new GeolocationPermissions.Callback() {
            @Override
            public void invoke(String origin, boolean allow, boolean retain) {
                allowed.add(allow);
            }
        };
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://203.0.113.10:8082/", answer);
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://evil.example/", answer);
        // The callback records each allow flag in call order, so the home origin is allowed and
        // the other host is refused.
        assertEquals("[true, false]", allowed.toString());
        // 启动时申请存储/相机/定位权限
        assertTrue(shadowOf(activity).getLastRequestedPermission().requestedPermissions.length >= 3);
    }

    /**
     * A close must finish the activity and send one broadcast with this action first.
     */
    private void assertClosedWithBroadcast() {
        assertTrue(activity.isFinishing());
        assertEquals("com.wonder.sendBroadCast", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void close_byButton() {
        activity.findViewById(R.id.btn).performClick();
        assertClosedWithBroadcast();
    }

    @Test
    public void close_byPageSendBroad() throws Exception {
        // The page closes the activity through the bridge's sendBroad, found by reflection like
        // getLoginInfo.
        Object bridge = shadowOf(webView).getJavascriptInterface("AndroidWebView");
        Method m = bridge.getClass().getMethod("sendBroad");
        m.setAccessible(true);
        m.invoke(bridge);
        assertClosedWithBroadcast();
    }

    @Test
    public void back_goesBackInHistoryElseFinishes() {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        shadowOf(webView).setCanGoBack(true);
        // onKeyDown consumes back in both branches: with history it goes back one step, and
        // without history it finishes.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(webView).setCanGoBack(false);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(activity.isFinishing());
        // Leaving by back finishes the activity without the close broadcast that the button and
        // sendBroad send.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    /** 网页的 file input: 弹出 相册/拍照, 选第 which 项 */
    private Intent chooseFile(int which) {
        // Opens the page's file chooser with a callback that records the answer, and expects a
        // two-item dialog. A negative which leaves the dialog open. The method returns the intent
        // started for result, or null when none was started.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                answered = true;
                picked = value;
            }
        }, null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        if (which >= 0) {
            // Clicks the item at position which, with no view and with the position as its id.
            dialog.getListView().performItemClick(null, which, which);
        }
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        return started == null ? null : started.intent;
    }

    @Test
    public void fileChooser_galleryPathReachesPage() throws Exception {
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        Intent gallery = chooseFile(0);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        assertEquals("image/*", gallery.getType());
        File photo = new File(ImagePickerUtils.getCacheDirPath(), "a.jpg");
        new FileOutputStream(photo).close();
        // The result carries the content uri that the provider maps to the photo's path, and the
        // page must get a file uri for that path.
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(media.add(photo.getPath())));
        assertEquals(Uri.fromFile(photo), picked[0]);
        // 没有文件路径的内容(其它应用的 content uri): 复制到缓存目录
        gallery = chooseFile(0);
        Uri content = Uri.parse("content://cloud.photos/item/7");
        // A content uri with no path behind it is given bytes through the shadow resolver. The
        // page must then get a copy of those bytes inside the cache directory.
        shadowOf(app.getContentResolver()).registerInputStream(content, new ByteArrayInputStream("jpeg".getBytes()));
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(content));
        File copy = new File(picked[0].getPath());
        // getParent has no trailing slash, so one is added to compare with the cache path, which
        // ends with one.
        assertEquals(ImagePickerUtils.getCacheDirPath(), copy.getParent() + "/");
        assertEquals("jpeg", new String(Files.readAllBytes(copy.toPath())));
    }

    @Test
    public void fileChooser_cameraPhotoReachesPage() throws Exception {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, CAMERA);
        Intent camera = chooseFile(1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // 系统把 file uri 登记到媒体库 (targetSdk < 30), 相机写入该文件
        String photo = media.files.get(0);
        assertTrue(photo.startsWith(ImagePickerUtils.getCacheDirPath()) && new File(photo).exists());
        // The camera result carries no data intent, so the file prepared before launch is what the
        // page must receive.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(Uri.fromFile(new File(photo)), picked[0]);
    }

    @Test
    public void fileChooser_cancelRefusalAndFailureHandNull() {
        chooseFile(-1);
        ShadowDialog.getLatestDialog().cancel();
        // Idling the main looper runs the dialog's cancel handling before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(answered);
        assertNull(picked);

        answered = false;
        // No permission has been granted yet in this test, so choosing the gallery starts nothing
        // and returns null.
        assertNull(chooseFile(0)); // 无读取存储权限
        assertTrue(answered);
        assertNull(picked);
        assertEquals("请去\"设置\"中开启本应用的图片媒体访问权限", ShadowToast.getTextOfLatestToast());

        answered = false;
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        chooseFile(1); // 有存储无相机权限
        assertTrue(answered);
        assertEquals("请去\"设置\"中开启本应用的相机权限", ShadowToast.getTextOfLatestToast());

        answered = false;
        // The write permission granted earlier stays granted, so the gallery can now start and be
        // cancelled.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        Intent gallery = chooseFile(0);
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_CANCELED, null);
        assertTrue(answered);
        assertNull(picked);

        answered = false; // 选中的文件已不存在
        gallery = chooseFile(0);
        // The provider maps this uri to a path with no file on disk, and the page must get null.
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(media.add("/gone.jpg")));
        assertTrue(answered);
        assertNull(picked);
    }

    @Test
    public void permissionResult_showsRationaleForRefusedStorageAndCamera() {
        // Request code 101 with only location refused shows no toast. The next call refuses
        // storage and camera too, and only those two are named in the rationale.
        activity.onRequestPermissionsResult(101, new String[]{ACCESS_FINE_LOCATION},
                new int[]{PERMISSION_DENIED});
        assertNull(ShadowToast.getLatestToast());
        activity.onRequestPermissionsResult(101,
                new String[]{WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, CAMERA, ACCESS_FINE_LOCATION},
                new int[]{PERMISSION_DENIED, PERMISSION_GRANTED, PERMISSION_DENIED, PERMISSION_DENIED});
        assertEquals("请允许使用\"存储,相机\"权限, 以正常使用APP的所有功能.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void links_appSchemesOpenOutsideOthersLoadInside() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        for (String url : new String[]{"weixin://wap/pay?prepayid=1", "alipays://platformapi/startapp",
                "mailto:care@example.com", "tel:10086"}) {
            // Each of these schemes is handed to an ACTION_VIEW activity carrying the same uri,
            // and the WebView does not load it.
            assertTrue(client.shouldOverrideUrlLoading(webView, url));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(url, started.getDataString());
        }
        // HOME is still the last loaded URL, which shows none of those links was loaded in the
        // WebView.
        assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());
        String page = "http://203.0.113.10:8082/yyrh/app_kehu/detail.html";
        // An http page is loaded inside the WebView and the method still returns true.
        assertTrue(client.shouldOverrideUrlLoading(webView, page));
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // 没有应用能打开时交给WebView自己处理
        shadowOf(app).checkActivities(true);
        assertFalse(client.shouldOverrideUrlLoading(webView, "weixin://wap/pay?prepayid=2"));
    }
}
