/*
 * Binds MapFragment's views from its layout and routes clicks on the back arrow and the right
 * title text to MapFragment.onClick. unbind undoes all of it. The constructor looks up each
 * required view by id and fails if one is missing or has the wrong type. It keeps the two
 * clickable views so unbind can clear their listeners. unbind may run only once, and afterwards
 * the fragment's view fields are null.
 */
package com.belvalin.android.healthcity_wonders.ui.map;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.amap.api.maps2d.MapView;
import com.belvalin.android.healthcity_wonders.R;

public class MapFragment_ViewBinding implements Unbinder {
  private MapFragment target;

  private View imgLeftView;
  private View txtRightView;

  /**
   * The descriptive strings name the field and method in the exception raised when a view is
   * missing. Clicks go through DebouncingOnClickListener, which drops taps that arrive before its
   * reset runs on the main thread.
   */
  @UiThread
  public MapFragment_ViewBinding(final MapFragment target, View source) {
    this.target = target;

    View view;
    target.btnDriver = Utils.findRequiredViewAsType(source, R.id.btn_driver, "field 'btnDriver'", Button.class);
    target.btnWalk = Utils.findRequiredViewAsType(source, R.id.btn_walk, "field 'btnWalk'", Button.class);
    target.llTitle = Utils.findRequiredViewAsType(source, R.id.ll_title, "field 'llTitle'", RelativeLayout.class);
    target.map = Utils.findRequiredViewAsType(source, R.id.map, "field 'map'", MapView.class);
    view = Utils.findRequiredView(source, R.id.img_left, "field 'imgLeft' and method 'onClick'");
    target.imgLeft = Utils.castView(view, R.id.img_left, "field 'imgLeft'", ImageView.class);
    imgLeftView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.txt_right, "field 'txtRight' and method 'onClick'");
    target.txtRight = Utils.castView(view, R.id.txt_right, "field 'txtRight'", TextView.class);
    txtRightView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    target.txtTitle = Utils.findRequiredViewAsType(source, R.id.txt_title, "field 'txtTitle'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MapFragment target = this.target;
    // A second unbind throws, because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnDriver = null;
    target.btnWalk = null;
    target.llTitle = null;
    target.map = null;
    target.imgLeft = null;
    target.txtRight = null;
    target.txtTitle = null;

    // Removing the listeners stops the views from pointing back at the fragment.
    imgLeftView.setOnClickListener(null);
    imgLeftView = null;
    txtRightView.setOnClickListener(null);
    txtRightView = null;
  }
}
