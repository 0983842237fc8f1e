/*
 * Turns an image Uri into a path. A file Uri gives its path directly, and a content Uri is looked
 * up in its provider's DATA column. Other schemes, and content lookups that find no row or fail,
 * fall back to the Uri's own path.
 */
package com.belvalin.android.healthcity_wonders.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * The file path of an image the album returned.
 */
public class PhotoUtils {

    public static String getPath(Context context, Uri uri) {
        // A null Uri gives null without touching the resolver.
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {MediaStore.Images.Media.DATA};
            // try-with-resources closes the cursor and also accepts a null cursor.
            try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    // Only the first row is read; a row whose DATA value is null returns null
                    // rather than falling back.
                    return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                }
            } catch (Exception ignored) {
                // the provider has no file path for it
            }
        }
        // For content Uris this is the Uri's path part, which the provider defines.
        return uri.getPath();
    }
}
