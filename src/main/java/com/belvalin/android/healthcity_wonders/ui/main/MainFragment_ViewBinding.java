/*
 * Binds MainFragment's mBottomBar to the BottomBar with id bottomBar inside the source view, and
 * nulls that field again on unbind.
 */
package com.belvalin.android.healthcity_wonders.ui.main;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.belvalin.android.healthcity_wonders.R;
import com.belvalin.android.healthcity_wonders.ui.view.BottomBar;

public class MainFragment_ViewBinding implements Unbinder {
  private MainFragment target;

  @UiThread
  public MainFragment_ViewBinding(MainFragment target, View source) {
    this.target = target;

    // ButterKnife's findRequiredViewAsType throws when the view is missing or is not a BottomBar,
    // so the layout must contain it.
    target.mBottomBar = Utils.findRequiredViewAsType(source, R.id.bottomBar, "field 'mBottomBar'", BottomBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MainFragment target = this.target;
    // Because target is nulled on the first unbind, a second call throws here instead of silently
    // doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mBottomBar = null;
  }
}
