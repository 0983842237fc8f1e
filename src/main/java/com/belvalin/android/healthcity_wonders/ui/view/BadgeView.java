/*
 * A red oval TextView badge that starts hidden. The first show() moves the target into a new
 * FrameLayout at the target's old place in its parent, with the badge on top at the top-end
 * corner. Later show() calls only make the badge visible again, because by then the badge already
 * has a parent.
 */
package com.belvalin.android.healthcity_wonders.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small red badge on the top right corner of a target view (e.g. the title bar's left image).
 * The first show() wraps the target in a FrameLayout holding both.
 */
public class BadgeView extends TextView {
    /**
     * The view the badge marks; it must already sit inside a ViewGroup when show() is first
     * called.
     */
    private final View target;

    public BadgeView(Context context, View target) {
        super(context);
        this.target = target;
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(Color.RED);
        setBackground(dot);
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        // 4 dp of side padding converted to pixels; at density 2.0 this is 8 px.
        int pad = (int) (4 * getResources().getDisplayMetrics().density);
        setPadding(pad, 0, pad, 0);
        setVisibility(GONE);
    }

    public void show() {
        // The parent is null only before the first attach, so the wrapping happens once.
        if (getParent() == null) {
            attach();
        }
        setVisibility(VISIBLE);
    }

    private void attach() {
        // The cast and the calls below need the target to be in a layout already; with no parent
        // they fail.
        ViewGroup parent = (ViewGroup) target.getParent();
        FrameLayout container = new FrameLayout(getContext());
        ViewGroup.LayoutParams lp = target.getLayoutParams();
        // The container takes the target's index and layout params, so it sits exactly where the
        // target was among its siblings.
        int index = parent.indexOfChild(target);
        // The target must leave its parent before being added to the container, since a view can
        // have only one parent.
        parent.removeView(target);
        parent.addView(container, index, lp);
        // Only the width and height are carried over; margins and rules stay on the container's
        // original params.
        container.addView(target, new FrameLayout.LayoutParams(lp.width, lp.height));
        container.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }
}
