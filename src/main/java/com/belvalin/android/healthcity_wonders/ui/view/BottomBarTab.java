/*
 * A vertical, centred tab showing a 24 dp icon above an 11 sp title. setSelected recolours both
 * the icon and the title to colorPrimary when selected, or to tab_unselect otherwise, so BottomBar
 * only toggles selection.
 */
package com.belvalin.android.healthcity_wonders.ui.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvalin.android.healthcity_wonders.R;

/**
 * One tab of the BottomBar: icon over title, in colorPrimary when selected, gray otherwise.
 */
public class BottomBarTab extends LinearLayout {
    private final ImageView mIcon;
    private final TextView mTitle;

    public BottomBarTab(Context context, int icon, CharSequence title) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        mIcon = new ImageView(context);
        // 24 dp converted to pixels; at density 3.0 the icon is 72 x 72 px.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        mIcon.setImageResource(icon);
        addView(mIcon, new LayoutParams(size, size));
        mTitle = new TextView(context);
        mTitle.setText(title);
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        addView(mTitle);
        // Called only after mIcon and mTitle are set, since the override uses both; it gives a new
        // tab the unselected colour.
        setSelected(false);
    }

    @Override
    public void setSelected(boolean selected) {
        // super keeps the view's selected state, which isSelected and state-based drawables read.
        super.setSelected(selected);
        int color = ContextCompat.getColor(getContext(), selected ? R.color.colorPrimary : R.color.tab_unselect);
        // The colour filter tints the whole icon in the chosen colour.
        mIcon.setColorFilter(color);
        mTitle.setTextColor(color);
    }

    public CharSequence getTitle() {
        return mTitle.getText();
    }
}
