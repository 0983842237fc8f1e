/*
 * Builds the gallery and camera intents for choosing an image, and turns the returned result into
 * a local file path. getResultPath needs the intent that was launched: a camera photo is found
 * through that intent's EXTRA_OUTPUT, and a gallery pick through the result's data. A file URI
 * gives its path directly. A content URI is first looked up in the media store's DATA column, and
 * only when that yields nothing is its content copied into the cache directory.
 */
package homeland.wanda.com.kehulibrary;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 网页选择图片: 相册/拍照的Intent, 以及从返回结果中取出图片文件路径
 */
public class ImagePickerUtils {

    /**
     * 图片缓存目录(拍照输出、相册图片的副本)
     */
    public static String getCacheDirPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/kehulibrary/image/";
    }

    public static Intent createGalleryIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        return intent;
    }

    /**
     * 拍照, 照片写到缓存目录下的新文件 (MediaStore.EXTRA_OUTPUT)
     */
    public static Intent createCameraIntent() {
        // The millisecond timestamp gives each shot its own name; two shots in the same
        // millisecond would share one file.
        File file = new File(getCacheDirPath(), "IMG_" + System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        return intent;
    }

    /**
     * @param pendingIntent 启动的相册/拍照Intent
     * @param data          返回的结果
     * @return 图片文件路径, 取不到时为null
     */
    public static String getResultPath(Activity activity, Intent pendingIntent, Intent data) {
        // 拍照: 照片在EXTRA_OUTPUT (Android 11起, 系统启动时会把file uri换成媒体库的content uri); 相册: 返回的data
        Uri uri = pendingIntent == null ? null : pendingIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // EXTRA_OUTPUT of the launching intent is checked first, so a camera result is found even
        // when data is null.
        if (uri == null && data != null) {
            uri = data.getData();
        }
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Only the DATA column is asked for; a null cursor, an empty cursor or a null value falls
        // through to copying the content.
        Cursor cursor = activity.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst() && cursor.getString(0) != null) {
                    return cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }
        // 没有文件路径的内容(如云端相册): 复制到缓存目录
        File copy = new File(getCacheDirPath(), "PICK_" + System.currentTimeMillis() + ".jpg");
        try {
            InputStream in = activity.getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(copy);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }
            return copy.getPath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
