// Stand-in for me.yokeyword.fragmentation_swipeback.SwipeBackActivity (Fragmentation swipe-back):
// a SupportActivity whose whole window content can be swiped away from the left edge, which
// finishes the activity.
package me.yokeyword.fragmentation_swipeback;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import me.yokeyword.fragmentation.SupportActivity;
import me.yokeyword.fragmentation.SwipeBackLayout;

public class SwipeBackActivity extends SupportActivity {
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ViewGroup decor = (ViewGroup) getWindow().getDecorView();
        View content = decor.getChildAt(0);
        decor.removeView(content);
        SwipeBackLayout swipeBackLayout = new SwipeBackLayout(this);
        swipeBackLayout.attach(content, new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
        decor.addView(swipeBackLayout);
    }
}
