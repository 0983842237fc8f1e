/*
 * Reads an image from a Uri in two passes. The first pass reads only the size, to pick a
 * power-of-two sample that brings the longer side to at most MAX_SIDE; the second decodes the
 * sampled bitmap. compress then shrinks it to 70% per step until its JPEG at QUALITY fits
 * maxBytes. bitmapToBase64 encodes that same JPEG form, so the limit applies to the bytes before
 * base64.
 */
package com.belvalin.android.healthcity_wonders.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Images the page asked for (camera, album): read, shrunk until the JPEG takes at most maxBytes,
 * and handed over in base64.
 */
public class ImageOperation {
    private static final int MAX_SIDE = 1280;
    private static final int QUALITY = 85;

    public static Bitmap getBitmapFormUri(Context context, Uri uri, int maxBytes) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds only: no pixels are decoded, and only outWidth and outHeight are filled.
        options.inJustDecodeBounds = true;
        // A fresh stream is opened for each pass because the first decode consumes the stream.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        int sample = 1;
        // For a 4000 x 3000 image: 4000 > 1280, 2000 > 1280, and 1000 fits, so sample is 4 and the
        // bitmap is about 1000 x 750. Unknown bounds (-1) leave sample at 1.
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
            sample *= 2;
        }
        // New options, so inJustDecodeBounds is false again and the pixels are decoded.
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        // decodeStream gives null when the data is not a decodable image.
        if (bitmap == null) {
            throw new IOException("not an image: " + uri);
        }
        return compress(bitmap, maxBytes);
    }

    /** Shrinks the bitmap until its JPEG (as bitmapToBase64 writes it) takes at most maxBytes. */
    private static Bitmap compress(Bitmap bitmap, int maxBytes) {
        // Each check encodes the bitmap again. The loop stops when maxBytes is 0 or less, or when
        // a side is 16 px or less, so the result can still be larger than maxBytes.
        while (maxBytes > 0 && bitmap.getWidth() > 16 && bitmap.getHeight() > 16 && jpeg(bitmap).length > maxBytes) {
            // Each step keeps 7/10 of each side with integer truncation: 1000 x 750 becomes 700 x
            // 525, then 490 x 367.
            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 7 / 10, bitmap.getHeight() * 7 / 10, true);
        }
        return bitmap;
    }

    private static byte[] jpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out);
        return out.toByteArray();
    }

    public static String bitmapToBase64(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        // NO_WRAP gives one line without breaks; a null bitmap gives null rather than an
        // exception.
        return Base64.encodeToString(jpeg(bitmap), Base64.NO_WRAP);
    }
}
