/*
 * When the window already has FLAG_TRANSLUCENT_STATUS at construction, adds a colorPrimary view as
 * tall as the status bar at the top of the decor view, so that colour shows through the bar.
 * Otherwise it does nothing and statusBarTintView stays null.
 */
package com.belvalin.android.healthcity_wonders.util;

import android.app.Activity;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.belvalin.android.healthcity_wonders.R;

/**
 * With a translucent status bar, puts a view of the status bar's height behind it, in the
 * colorPrimary of the title bars.
 */
public class SystemBarTintManager {
    private View statusBarTintView;

    public SystemBarTintManager(Activity activity) {
        Window window = activity.getWindow();
        // The flag must be set before this constructor runs; it is checked only once.
        if ((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) == 0) {
            return;
        }
        Resources res = activity.getResources();
        // The system's own status bar height is looked up by name; when it is not found the height
        // is 0 and the view takes no space.
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        int height = id > 0 ? res.getDimensionPixelSize(id) : 0;
        statusBarTintView = new View(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        // Gravity TOP keeps the view at the top edge of the decor view, under the status bar.
        params.gravity = Gravity.TOP;
        statusBarTintView.setLayoutParams(params);
        statusBarTintView.setBackgroundColor(res.getColor(R.color.colorPrimary));
        ((ViewGroup) window.getDecorView()).addView(statusBarTintView);
    }
}
