// Stand-in for me.yokeyword.fragmentation_swipeback.SwipeBackFragment (Fragmentation swipe-back):
// a SupportFragment whose view, wrapped by attachToSwipeBack, can be swiped away from the left
// edge; a finished swipe pops the page (with nothing below it, the activity finishes).
package me.yokeyword.fragmentation_swipeback;

import android.os.Bundle;
import android.view.View;

import me.yokeyword.fragmentation.SupportFragment;
import me.yokeyword.fragmentation.SwipeBackLayout;

public class SwipeBackFragment extends SupportFragment {
    private SwipeBackLayout swipeBackLayout;
    private boolean swipeBackEnable = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        swipeBackLayout = new SwipeBackLayout(getActivity());
        swipeBackLayout.setEnableGesture(swipeBackEnable);
    }

    /** Wraps the page's view in the swipe layout; return the result from onCreateView. */
    protected View attachToSwipeBack(View view) {
        swipeBackLayout.attach(view, new Runnable() {
            @Override
            public void run() {
                if (!isAdded() || isRemoving()) {
                    return;
                }
                if (getFragmentManager().getBackStackEntryCount() > 1) {
                    pop();
                } else {
                    _mActivity.finish();
                }
            }
        });
        return swipeBackLayout;
    }

    public void setSwipeBackEnable(boolean enable) {
        swipeBackEnable = enable;
        if (swipeBackLayout != null) {
            swipeBackLayout.setEnableGesture(enable);
        }
    }

    public SwipeBackLayout getSwipeBackLayout() {
        return swipeBackLayout;
    }
}
