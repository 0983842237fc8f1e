// Stand-in for me.yokeyword.fragmentation.SwipeBackLayout (Fragmentation library): wraps a page's
// view; a drag that starts at the left edge moves the page right, reports the dragged share of the
// width to the listeners, and, released past a third of the width, closes the page (the owner's
// action); released earlier, the page goes back into place.
package me.yokeyword.fragmentation;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SwipeBackLayout extends FrameLayout {
    public static final int STATE_IDLE = 0;
    public static final int STATE_DRAGGING = 1;
    public static final int STATE_SETTLING = 2;
    public static final int EDGE_LEFT = 1;
    private static final float CLOSE_SHARE = 0.33f;

    public interface OnSwipeListener {
        void onDragStateChange(int state);

        void onEdgeTouch(int edgeFlag);

        void onDragScrolled(float scrollPercent);
    }

    private final List<OnSwipeListener> listeners = new ArrayList<>();
    private final int edgeSize;
    private final int touchSlop;
    private View content;
    private Runnable onSwipedAway;
    private boolean enabled = true;
    private boolean tracking;
    private boolean dragging;
    private float downX;
    private float share;

    public SwipeBackLayout(Context context) {
        super(context);
        edgeSize = (int) (20 * context.getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Wraps {@code view}; {@code onSwipedAway} runs when a swipe closes it. */
    public void attach(View view, Runnable onSwipedAway) {
        this.content = view;
        this.onSwipedAway = onSwipedAway;
        removeAllViews();
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setEnableGesture(boolean enable) {
        this.enabled = enable;
    }

    public void addSwipeListener(OnSwipeListener listener) {
        listeners.add(listener);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!enabled || content == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                tracking = ev.getX() <= edgeSize;
                downX = ev.getX();
                if (tracking) {
                    for (OnSwipeListener l : listeners) l.onEdgeTouch(EDGE_LEFT);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (tracking && !dragging && ev.getX() - downX > touchSlop) {
                    dragging = true;
                    for (OnSwipeListener l : listeners) l.onDragStateChange(STATE_DRAGGING);
                }
                break;
            default:
                tracking = false;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragging) {
            if (ev.getActionMasked() != MotionEvent.ACTION_DOWN) {
                onInterceptTouchEvent(ev);
            }
            if (!dragging) {
                return tracking;
            }
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                float dx = Math.max(0, ev.getX() - downX);
                content.setTranslationX(dx);
                share = getWidth() > 0 ? Math.min(1f, dx / getWidth()) : 0f;
                for (OnSwipeListener l : listeners) l.onDragScrolled(share);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                tracking = false;
                // Here the page snaps back at once and the listeners get STATE_SETTLING and then
                // STATE_IDLE with no animation between them; a closing swipe runs onSwipedAway
                // only after the page is back in place. The library's layout, driven by
                // ViewDragHelper, instead slides the page off screen or back into place before it
                // reports idle.
                for (OnSwipeListener l : listeners) l.onDragStateChange(STATE_SETTLING);
                content.setTranslationX(0);
                boolean close = share > CLOSE_SHARE && ev.getActionMasked() == MotionEvent.ACTION_UP;
                share = 0;
                for (OnSwipeListener l : listeners) l.onDragStateChange(STATE_IDLE);
                if (close && onSwipedAway != null) {
                    onSwipedAway.run();
                }
                break;
            default:
                break;
        }
        return true;
    }
}
