/*
 * Two drawable helpers. scaleImage sizes an ImageView to the full screen width and keeps the
 * drawable's aspect ratio. tintDrawable loads a drawable through the application context and
 * returns it tinted with a colour resource.
 */
package com.belvalin.android.healthcity_wonders.util;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belvalin.android.healthcity_wonders.AppApplication;

public class DrawableUtil {

    /** Shows the drawable full screen width, its height kept in proportion. */
    public static void scaleImage(Activity activity, ImageView imageView, int drawableRes) {
        Drawable drawable = ContextCompat.getDrawable(activity, drawableRes);
        imageView.setImageDrawable(drawable);
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Drawables with no intrinsic size report -1, which the guard below turns into no resize.
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        if (params != null && width > 0 && height > 0) {
            params.width = metrics.widthPixels;
            // Integer arithmetic truncates: a 400 x 300 drawable on a 1080 px wide screen gets
            // 1080 * 300 / 400 = 810 px height.
            params.height = metrics.widthPixels * height / width;
            imageView.setLayoutParams(params);
        }
        // FIT_XY stretches the image to the view's bounds, which match the drawable's ratio when
        // the resize above ran.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
    }

    /** A copy of the drawable tinted with the colour resource. */
    public static Drawable tintDrawable(int drawableRes, int colorRes) {
        Drawable drawable = ContextCompat.getDrawable(AppApplication.getContextObject(), drawableRes);
        // mutate gives this drawable its own state, so the tint does not spread to other drawables
        // loaded from the same resource.
        Drawable wrapped = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(wrapped, ContextCompat.getColor(AppApplication.getContextObject(), colorRes));
        return wrapped;
    }
}
