/*
 * Hosts a WebView that loads a fixed HTTPS home page and bridges it to native features: file
 * inputs, location, login data and closing the screen. A file input stores the page's callback and
 * shows a gallery-or-camera dialog, which launches a picker with request code 0 or 1.
 * onActivityResult then sends back the chosen file or null, and failure paths answer the callback
 * with null through resetFileCallbacks. onPageStarted records the current URL; the JavaScript
 * bridge and the geolocation prompt check it against the home origin before exposing login data or
 * location. Runtime permissions use request code 101, whose result shows a denial toast.
 */
package homeland.wanda.com.kehulibrary;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SDKMainActivity extends Activity implements KehuChromeClient.FileChooserListener {

    /**
     * Only the scheme, host and port of this URL matter to isHomeOrigin; its path is used solely
     * for the initial load.
     */
    private static final String HOME_URL = "https://203.0.113.10:8082/yyrh/app_kehu/index.html";

    /**
     * Pending callback for the file input on API 21 and above; openFileChooser sets it,
     * onActivityResult answers it, and resetFileCallbacks answers and clears it.
     */
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * Written on the UI thread in onPageStarted and read by the JavaScript bridge, whose methods
     * run on a WebView background thread, hence volatile.
     */
    private volatile String currentUrl;
    /**
     * The intent most recently launched for a pick, kept so the result handler can pass it to the
     * path helper along with the returned data.
     */
    private Intent pendingIntent;
    /**
     * Single-Uri callback read by the pre-API-21 branches; it takes precedence over
     * filePathCallback in resetFileCallbacks.
     */
    private ValueCallback<Uri> fileCallback;
    private WebView webView;
    /**
     * Login values from the launching intent's extras; either may be null if the extra is absent.
     */
    private String idCard;
    private String cookie;

    @Override
    public boolean isHomeOrigin(String url) {
        // A null URL, for example before any page has started, is never the home origin.
        if (url == null) {
            return false;
        }
        Uri page = Uri.parse(url);
        Uri home = Uri.parse(HOME_URL);
        // Compares scheme and host case-insensitively and the port exactly, ignoring path and
        // query. Uri.getPort returns -1 when no port is written, so the same host on its default
        // port does not match. A URL without a scheme or host also fails, since
        // equalsIgnoreCase(null) is false.
        return home.getScheme().equalsIgnoreCase(page.getScheme())
                && home.getHost().equalsIgnoreCase(page.getHost())
                && home.getPort() == page.getPort();
    }

    private void ensureCacheDir() {
        // Creates the picker helper's cache directory and any missing parents; onCreate calls this
        // before the first page load.
        String dir = ImagePickerUtils.getCacheDirPath();
        File file = new File(dir);
        if (!file.exists())
            file.mkdirs();
    }

    private void resetFileCallbacks() {
        // Answers at most one pending callback with null, which the WebView treats as a cancelled
        // pick, and clears it so it is not answered twice.
        if (fileCallback != null) {
            fileCallback.onReceiveValue(null);
            fileCallback = null;
        } else if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }
    }

    private void requestStoragePermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;//低于6.0的android系统无需在运行时申请权限

        // Storage, camera and both location permissions are asked for together, and
        // PermissionUtils drops the ones already granted; code 101 routes the result to
        // showPermissionRationale.
        List<String> permissions = new ArrayList<String>();
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.CAMERA);
        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);

        PermissionUtils.requestPermissionsIfNeeded(this, 101, permissions);
    }

    /**
     * Dismissing the dialog with back or an outside tap cancels the pending file input.
     */
    private class CancelListener implements DialogInterface.OnCancelListener {
        @Override
        public void onCancel(DialogInterface dlg) {
            resetFileCallbacks();
        }
    }

    public void showPickerDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setOnCancelListener(new CancelListener());
        builder.setTitle("请选择操作");
        // Item 0 opens the gallery with request code 0 and item 1 the camera with request code 1;
        // onActivityResult switches on these same codes.
        builder.setItems(new String[]{"相册", "拍照"}, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dlg, int which) {
                if (which == 0) {
                    // Without the needed permission the pick is cancelled at once and a permission
                    // request is started, so the user has to tap the page's file input again after
                    // granting.
                    if (PermissionUtils.isRuntimePermissionRequired()) {
                        if (!PermissionUtils.hasPermission(SDKMainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            Toast.makeText(SDKMainActivity.this, "请去\"设置\"中开启本应用的图片媒体访问权限", Toast.LENGTH_SHORT).show();

                            resetFileCallbacks();
                            requestStoragePermissions();
                            return;
                        }
                    }
                    try {
                        // startActivityForResult throws when no installed app handles the intent,
                        // and the catch then cancels the pick.
                        pendingIntent = ImagePickerUtils.createGalleryIntent();//打开一个选择图片的界面
                        startActivityForResult(pendingIntent, 0);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Toast.makeText(SDKMainActivity.this, "请去\"设置\"中开启本应用的图片媒体访问权限", Toast.LENGTH_SHORT).show();

                        resetFileCallbacks();
                    }
                } else {
                    // The camera path needs write-storage and camera permission, checked in that
                    // order; each missing one cancels the pick the same way as in the gallery
                    // path.
                    if (PermissionUtils.isRuntimePermissionRequired()) {
                        if (!PermissionUtils.hasPermission(SDKMainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            Toast.makeText(SDKMainActivity.this, "请去\"设置\"中开启本应用的图片媒体访问权限", Toast.LENGTH_SHORT).show();

                            resetFileCallbacks();
                            requestStoragePermissions();
                            return;
                        }
                        if (!PermissionUtils.hasPermission(SDKMainActivity.this, Manifest.permission.CAMERA)) {
                            Toast.makeText(SDKMainActivity.this, "请去\"设置\"中开启本应用的相机权限", Toast.LENGTH_SHORT).show();

                            resetFileCallbacks();
                            requestStoragePermissions();
                            return;
                        }
                    }
                    try {
                        pendingIntent = ImagePickerUtils.createCameraIntent();//打开拍照界面
                        startActivityForResult(pendingIntent, 1);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Toast.makeText(SDKMainActivity.this, "请去\"设置\"中开启本应用的相机和图片媒体访问权限", Toast.LENGTH_SHORT).show();

                        resetFileCallbacks();
                    }
                }
            }
        });
        builder.show();
    }

    public void showPermissionRationale(String[] permissions, int[] grantResults) {
        // Collects the refused permissions, reading permissions and grantResults as parallel
        // arrays of equal length.
        List<String> deniedPermissions = new ArrayList<String>();
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED
                    && PermissionUtils.isRuntimePermissionRequired()) {
                deniedPermissions.add(permissions[i]);
            }
        }
        // Each known permission adds a comma and its display name, and substring(1) drops the
        // first comma. For example, refused write storage and camera build ",S,C", shown as "S,C".
        if (deniedPermissions.size() > 0) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < deniedPermissions.size(); i++) {
                String permission = deniedPermissions.get(i);
                if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
                    builder.append(",").append(getString(R.string.permission_storage));

                } else if (Manifest.permission.READ_EXTERNAL_STORAGE
                        .equals(permission)) {
                    builder.append(",").append(getString(R.string.permission_storage));

                } else if (Manifest.permission.CAMERA.equals(permission)) {
                    builder.append(",").append(getString(R.string.permission_camera));

                }
            }

            // 只拒绝了未列出的权限(如定位)时没有可显示的名称
            if (builder.length() > 0) {
                String permissionNames = "\"" + builder.substring(1).toString() + "\"";
                Toast.makeText(this, "请允许使用" + permissionNames + "权限, 以正常使用APP的所有功能.", Toast.LENGTH_SHORT).show();
            }

        }
    }

    @Override
    public boolean openFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                   WebChromeClient.FileChooserParams fileChooserParams) {
        // Keeps the callback for the result handler and returns true, which obliges this activity
        // to answer it later.
        this.filePathCallback = filePathCallback;
        showPickerDialog();
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled or failed pick answers whichever callbacks are pending with null, before any
        // request-code handling.
        if (resultCode != Activity.RESULT_OK) {
            if (fileCallback != null)
                fileCallback.onReceiveValue(null);
            if (filePathCallback != null)
                filePathCallback.onReceiveValue(null);
            return;
        }

        // Each case ends in break or return on all paths, including its catch, so case 0 never
        // falls through into case 1.
        switch (requestCode) {

            case 0: {
                try {
                    //回调中接受选择好的图片
                    String sourcePath = "";
                    // 5.0以下版本
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        // Below API 21 this branch answers fileCallback with one Uri and leaves
                        // filePathCallback untouched.
                        if (fileCallback == null) {
                            return;
                        }
                        // The path is resolved from both the intent that was launched and the
                        // result data.
                        sourcePath = ImagePickerUtils.getResultPath(this, pendingIntent, data);
                        if (!TextUtils.isEmpty(sourcePath)) {
                            // Only an existing local file is returned, as a file Uri; an empty
                            // path or a missing file falls through to cancelling the pick.
                            if (new File(sourcePath).exists()) {
                                //把文件回传给网页
                                Uri uri = Uri.fromFile(new File(sourcePath));
                                fileCallback.onReceiveValue(uri);
                                break;
                            }
                        }

                        Log.e("SDKMainActivity", "sourcePath empty or not exists.");
                        resetFileCallbacks();
                        break;
                    }
                    // 5.0及以上版本
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        break;
                    }
                    // With no pending callback there is nothing to answer, so the result is
                    // dropped.
                    if (filePathCallback == null) {
                        return;
                    }
                    sourcePath = ImagePickerUtils.getResultPath(this, pendingIntent, data);
                    if (!TextUtils.isEmpty(sourcePath) && new File(sourcePath).exists()) {
                        //把文件回传给网页
                        Uri uri = Uri.fromFile(new File(sourcePath));
                        // API 21 and above expect an array, here holding the single chosen file.
                        filePathCallback.onReceiveValue(new Uri[]{uri});
                    } else {
                        Log.e("SDKMainActivity", "sourcePath empty or not exists.");
                        resetFileCallbacks();
                    }
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    resetFileCallbacks();
                    break;
                }
            }
            // Camera result, handled like the gallery case: the same version split, the same
            // existence check and the same cancel on any failure.
            case 1: {
                try {
                    //回调中接受选择好的图片

                    String sourcePath = "";
                    // 5.0以下版本
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        if (fileCallback == null) {
                            return;
                        }
                        sourcePath = ImagePickerUtils.getResultPath(this, pendingIntent, data);
                        if (!TextUtils.isEmpty(sourcePath)) {
                            if (new File(sourcePath).exists()) {
                                Uri uri = Uri.fromFile(new File(sourcePath));
                                fileCallback.onReceiveValue(uri);
                                break;
                            }

                        }

                        Log.e("SDKMainActivity", "sourcePath empty or not exists.");
                        resetFileCallbacks();
                        break;
                    }
                    // 5.0及以上版本
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        break;
                    }
                    if (filePathCallback == null) {
                        return;
                    }
                    sourcePath = ImagePickerUtils.getResultPath(this, pendingIntent, data);
                    if (!TextUtils.isEmpty(sourcePath)) {
                        if (new File(sourcePath).exists()) {
                            //把文件回传给网页
                            Uri uri = Uri.fromFile(new File(sourcePath));
                            filePathCallback.onReceiveValue(new Uri[]{uri});
                            break;
                        }
                    }
                    Log.e("SDKMainActivity", "sourcePath empty or not exists.");
                    resetFileCallbacks();
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    resetFileCallbacks();
                    break;
                }
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sdk_main);
        Intent intent = getIntent();
        // Missing extras leave these null, and getLoginInfo then returns the text null,null,
        // because string concatenation prints null.
        idCard = intent.getStringExtra("idCard");
        cookie = intent.getStringExtra("cookie");
        // Asked before the page loads; the outcome arrives later in onRequestPermissionsResult
        // with code 101.
        requestStoragePermissions();
        webView = findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();
        // JavaScript must be on for the page and for the bridge registered below.
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setBuiltInZoomControls(false);

        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDatabaseEnabled(true);
        // Geolocation state is kept in a private app directory; together with
        // setGeolocationEnabled, this lets KehuChromeClient grant location to the home origin.
        settings.setGeolocationDatabasePath(getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath());
        settings.setGeolocationEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAppCacheEnabled(true);

        webView.setWebChromeClient(new KehuChromeClient(this));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Records the URL that the bridge's home-origin check relies on.
                currentUrl = url;
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                //让cookie立即同步更新
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    CookieSyncManager.getInstance().sync();
                } else {
                    CookieManager.getInstance().flush();
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels the load, so a page shows only when the system
                // accepts its certificate.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 在要加载之前获取URL，然后检查是否是你要启动新视图的URL。
                // 应该手动触发，不进行加载。返回true并且处理Intent。

                if (url == null) {
                    return false;
                }

                // These schemes go to an outside app through ACTION_VIEW, returning true so the
                // WebView does not load them itself.
                try {
                    if (url.startsWith("weixin://") //微信
                            || url.startsWith("alipays://") //支付宝
                            || url.startsWith("mailto:") //邮箱
                            || url.startsWith("tel://")//电话
                            || url.startsWith("tel:")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    }
                } catch (Exception e) { //防止crash (如果手机上没有安装处理某个scheme开头的url的APP, 会导致crash)
                    return false;
                }

                // Every other URL is loaded in this same WebView, and returning true tells the
                // WebView the load was taken over.
                view.loadUrl(url);

                return true;
            }
        });

        ensureCacheDir();

        webView.loadUrl(HOME_URL);
        // Exposes JsBridge to page scripts as the global AndroidWebView.
        webView.addJavascriptInterface(new JsBridge(SDKMainActivity.this), "AndroidWebView");

        Button button = findViewById(R.id.btn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the same broadcast action that JsBridge.sendBroad uses, then closes this
                // screen.
                Intent intent = new Intent();
                intent.setAction("com.wonder.sendBroadCast");
                SDKMainActivity.this.sendBroadcast(intent);
                finish();
            }
        });
    }

    public void sendInfoToJs() {
        // port and jsonObj are resolved as globals in the page's own script scope; nothing from
        // this class is passed to JSBridge.onFinish.
        webView.loadUrl("javascript:JSBridge.onFinish(port,jsonObj);");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the clients and turns JavaScript off before destroying the view;
        // clearCache(true) also deletes the disk cache.
        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);
        webView.getSettings().setJavaScriptEnabled(false);
        webView.clearCache(true);
        webView.destroy();

    }

    /**
     * 点击返回键，如果还有上一页面，按返回键返回上一页，否则直接退出
     */
    @Override
    public boolean onKeyDown(int keyCoder, KeyEvent event) {
        // Back walks the WebView history first and closes the activity only at the first page;
        // both cases consume the key, and any other key returns false.
        if (keyCoder == KeyEvent.KEYCODE_BACK) {
            // 设置可以返回的条件
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            } else {
                finish();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Code 101 is the request made by requestStoragePermissions; after the toast, any
        // still-pending file input is cancelled.
        switch (requestCode) {
            case 101:
                showPermissionRationale(permissions, grantResults);
                resetFileCallbacks();
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private class JsBridge {
        private Context context;

        public JsBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public String getLoginInfo() {
            // Login data is given only while the current page is on the home origin, and any other
            // page gets an empty string. For example, idCard A1 and cookie k=v yield A1,k=v.
            if (!isHomeOrigin(currentUrl)) {
                return "";
            }
            return idCard + "," + cookie;
        }

        /**
         * Lets the page raise the same broadcast as the native button and then close this
         * activity.
         */
        @JavascriptInterface
        public void sendBroad() {
            //新建intent对象，并指定其action
            Intent intent = new Intent();
            intent.setAction("com.wonder.sendBroadCast");
            //发送广播  
            SDKMainActivity.this.sendBroadcast(intent);
            SDKMainActivity.this.finish();
        }
    }
}
