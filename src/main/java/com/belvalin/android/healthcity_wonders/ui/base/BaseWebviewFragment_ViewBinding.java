/*
 * Binds the views of a BaseWebviewFragment layout into that fragment's fields and routes clicks on
 * six of them to its onClick method. The constructor looks up each required view under the given
 * source view and assigns it to the target. For the clickable views it also attaches a debouncing
 * listener and keeps the view in a field here. unbind reverses this: it clears the target's fields
 * and detaches those listeners, and it works only once per binding.
 */
package com.belvalin.android.healthcity_wonders.ui.base;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.belvalin.android.healthcity_wonders.R;

public class BaseWebviewFragment_ViewBinding implements Unbinder {
  /**
   * Holds the fragment until unbind; it is null afterwards, which is how a second unbind is
   * detected.
   */
  private BaseWebviewFragment target;

  /**
   * Each of these six fields keeps one clickable view so unbind can remove its listener later.
   */
  private View view2131165322;

  private View view2131165551;

  private View view2131165323;

  private View view2131165552;

  private View view2131165553;

  private View view2131165282;

  @UiThread
  public BaseWebviewFragment_ViewBinding(final BaseWebviewFragment target, View source) {
    this.target = target;

    View view;
    // The same view is cast into the typed field and also kept as a plain View, since clearing its
    // listener later needs only View.
    view = Utils.findRequiredView(source, R.id.img_left, "field 'imgLeft' and method 'onClick'");
    target.imgLeft = Utils.castView(view, R.id.img_left, "field 'imgLeft'", ImageView.class);
    view2131165322 = view;
    // The debouncing listener drops rapid repeat clicks; all six listeners call the one
    // target.onClick, which must tell the views apart by the View it receives.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.txt_left, "field 'txtLeft' and method 'onClick'");
    target.txtLeft = Utils.castView(view, R.id.txt_left, "field 'txtLeft'", TextView.class);
    view2131165551 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.img_right, "field 'imgRight' and method 'onClick'");
    target.imgRight = Utils.castView(view, R.id.img_right, "field 'imgRight'", ImageView.class);
    view2131165323 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.txt_right, "field 'txtRight' and method 'onClick'");
    target.txtRight = Utils.castView(view, R.id.txt_right, "field 'txtRight'", TextView.class);
    view2131165552 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.txt_title, "field 'txtTitle' and method 'onClick'");
    target.txtTitle = Utils.castView(view, R.id.txt_title, "field 'txtTitle'", TextView.class);
    view2131165553 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // The search box is bound for clicks as well, so taps on it reach onClick like the header
    // buttons do.
    view = Utils.findRequiredView(source, R.id.et_search, "field 'etSearch' and method 'onClick'");
    target.etSearch = Utils.castView(view, R.id.et_search, "field 'etSearch'", EditText.class);
    view2131165282 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // These views are only assigned, with no listener, so nothing is kept for them and unbind just
    // nulls their fields.
    target.imgDefault = Utils.findRequiredViewAsType(source, R.id.img_default, "field 'imgDefault'", ImageView.class);
    target.txtHint = Utils.findRequiredViewAsType(source, R.id.txt_hint, "field 'txtHint'", TextView.class);
    target.llDefault = Utils.findRequiredViewAsType(source, R.id.ll_default, "field 'llDefault'", LinearLayout.class);
    target.rlEt = Utils.findRequiredViewAsType(source, R.id.rl_et, "field 'rlEt'", RelativeLayout.class);
    target.llTitle = Utils.findRequiredViewAsType(source, R.id.ll_title, "field 'llTitle'", RelativeLayout.class);
    target.progressbar = Utils.findRequiredViewAsType(source, R.id.progressbar, "field 'progressbar'", ProgressBar.class);
    target.webView = Utils.findRequiredViewAsType(source, R.id.webView, "field 'webView'", BridgeWebView.class);
    target.imgGuide = Utils.findRequiredViewAsType(source, R.id.img_guide, "field 'imgGuide'", ImageView.class);
    target.settingImageview = Utils.findRequiredViewAsType(source, R.id.setting_imageview, "field 'settingImageview'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // Target is read and then nulled first, so a repeated call sees null and throws instead of
    // clearing twice.
    BaseWebviewFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imgLeft = null;
    target.txtLeft = null;
    target.imgRight = null;
    target.txtRight = null;
    target.txtTitle = null;
    target.etSearch = null;
    target.imgDefault = null;
    target.txtHint = null;
    target.llDefault = null;
    target.rlEt = null;
    target.llTitle = null;
    target.progressbar = null;
    target.webView = null;
    target.imgGuide = null;
    target.settingImageview = null;

    // Removing each listener drops the anonymous class that captures target, so these views stop
    // referencing the fragment; the kept views are then nulled too.
    view2131165322.setOnClickListener(null);
    view2131165322 = null;
    view2131165551.setOnClickListener(null);
    view2131165551 = null;
    view2131165323.setOnClickListener(null);
    view2131165323 = null;
    view2131165552.setOnClickListener(null);
    view2131165552 = null;
    view2131165553.setOnClickListener(null);
    view2131165553 = null;
    view2131165282.setOnClickListener(null);
    view2131165282 = null;
  }
}
