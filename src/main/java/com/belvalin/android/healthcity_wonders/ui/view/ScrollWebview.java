/*
 * A BridgeWebView that passes each change of its vertical scroll offset to one listener, if set.
 */
package com.belvalin.android.healthcity_wonders.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import com.github.lzyzsd.jsbridge.BridgeWebView;

/**
 * A BridgeWebView that reports how far its page is scrolled (the home title bar's colour).
 */
public class ScrollWebview extends BridgeWebView {
    /**
     * Only one listener is kept; setting another replaces it, and null stops the calls.
     */
    private OnScrollChangeListener listener;

    public ScrollWebview(Context context) {
        super(context);
    }

    public ScrollWebview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollChangeListener(OnScrollChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener != null) {
            // Only the new top offset t, in pixels, is passed on as a float; horizontal scrolling
            // and the old values are dropped.
            listener.onScrollChanged(t);
        }
    }

    public interface OnScrollChangeListener {
        void onScrollChanged(float y);
    }
}
