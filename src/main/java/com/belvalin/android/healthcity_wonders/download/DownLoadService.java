/*
 * Downloads an APK on the IntentService worker thread and then opens the system installer for it.
 * startAction packs the URL and name into extras. onHandleIntent fetches the file through NetApi,
 * streams the body to disk, and calls install only when the copy finished without an exception.
 */
package com.belvalin.android.healthcity_wonders.download;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.belvalin.android.healthcity_wonders.net.RetrofitClient;
import com.belvalin.common.utils.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * Downloads the new APK to the app's download folder, then offers to install it.
 */
public class DownLoadService extends IntentService {
    private static final String TAG = "DownLoadService";
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_APK_NAME = "apkName";

    public DownLoadService() {
        super(TAG);
    }

    public static void startAction(Context context, String url, String apkName) {
        Intent intent = new Intent(context, DownLoadService.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_APK_NAME, apkName);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String url = intent.getStringExtra(EXTRA_URL);
        // Built before the try so the catch can delete a partly written file; an apkName of "v2"
        // becomes "v2.apk" in the app's external Downloads folder.
        File apk = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                intent.getStringExtra(EXTRA_APK_NAME) + ".apk");
        try {
            // A blocking execute() is acceptable here because onHandleIntent already runs off the
            // main thread.
            Response<ResponseBody> response = RetrofitClient.getNetService().downloadFileWithDynamicUrlSync(url).execute();
            if (!response.isSuccessful() || response.body() == null) {
                LogUtil.e(TAG, "download failed: " + response.code());
                return;
            }
            // Creates the Downloads folder when it is missing, since FileOutputStream needs its
            // parent folder to exist.
            apk.getParentFile().mkdirs();
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(apk)) {
                byte[] buf = new byte[8192];
                // Copies in 8 KB chunks until read returns -1 at end of stream; try-with-resources
                // closes both streams even when a write throws.
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "download failed: " + e);
            apk.delete();
            return;
        }
        install(apk);
    }

    private void install(File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apk);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(apk);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        startActivity(intent);
    }
}
