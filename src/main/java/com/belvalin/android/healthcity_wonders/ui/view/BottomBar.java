/*
 * A horizontal bar of BottomBarTab views that share its width equally. Each tab added gets a click
 * handler that calls setCurrentItem with its index. mCurrentPosition starts at 0, so the first tab
 * added shows as selected. A tap on another tab moves the selection and reports onTabSelected then
 * onTabUnselected; a tap on the selected tab reports only onTabReselected.
 */
package com.belvalin.android.healthcity_wonders.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The bottom tab bar: tabs side by side; a tap selects a tab (or reports it reselected).
 */
public class BottomBar extends LinearLayout {
    /**
     * Tabs in adding order; a tab's index here is the position its click handler reports.
     */
    private final List<BottomBarTab> mTabs = new ArrayList<>();
    private OnTabSelectedListener mListener;
    private int mCurrentPosition = 0;

    public BottomBar(Context context) {
        this(context, null);
    }

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public BottomBar addItem(final BottomBarTab tab) {
        // The position is fixed when the tab is added, as its index in the list before it is
        // appended.
        final int position = mTabs.size();
        // Only the tab whose index equals the current position starts selected, which is index 0
        // unless a tap has already moved it.
        tab.setSelected(position == mCurrentPosition);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrentItem(position);
            }
        });
        // Width 0 with weight 1 gives each tab an equal share; with four tabs each takes a
        // quarter.
        addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        mTabs.add(tab);
        return this;
    }

    /** A tap on the tab at position: selects it, or reports it reselected. */
    private void setCurrentItem(int position) {
        // A tap on the current tab changes nothing and reports onTabReselected only.
        if (position == mCurrentPosition) {
            if (mListener != null) {
                mListener.onTabReselected(position);
            }
            return;
        }
        // Both tabs are restyled before the listener is told, and it hears onTabSelected(new, old)
        // before onTabUnselected(old).
        int prev = mCurrentPosition;
        mCurrentPosition = position;
        mTabs.get(prev).setSelected(false);
        mTabs.get(position).setSelected(true);
        if (mListener != null) {
            mListener.onTabSelected(position, prev);
            mListener.onTabUnselected(prev);
        }
    }

    /**
     * An index outside 0 to count minus 1 throws IndexOutOfBoundsException.
     */
    public BottomBarTab getItem(int position) {
        return mTabs.get(position);
    }

    public int getCurrentItemPosition() {
        return mCurrentPosition;
    }

    public void setOnTabSelectedListener(OnTabSelectedListener onTabSelectedListener) {
        // Passing null stops all notifications, but selection still changes on tap.
        mListener = onTabSelectedListener;
    }

    /**
     * onTabSelected gets the new position and the previous one; onTabUnselected gets the previous
     * one.
     */
    public interface OnTabSelectedListener {
        void onTabSelected(int position, int prevPosition);

        void onTabUnselected(int position);

        void onTabReselected(int position);
    }
}
