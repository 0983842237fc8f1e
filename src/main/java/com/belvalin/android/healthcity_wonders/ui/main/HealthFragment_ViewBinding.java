/*
 * Wires HealthFragment's own webView to R.id.webView after the base binding has run, and clears it
 * again on unbind.
 */
package com.belvalin.android.healthcity_wonders.ui.main;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.Utils;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.belvalin.android.healthcity_wonders.R;
import com.belvalin.android.healthcity_wonders.ui.base.BaseWebviewFragment_ViewBinding;

public class HealthFragment_ViewBinding extends BaseWebviewFragment_ViewBinding {
  private HealthFragment target;

  @UiThread
  public HealthFragment_ViewBinding(HealthFragment target, View source) {
    super(target, source);
    this.target = target;

    // Throws if the layout has no R.id.webView or that view is not a BridgeWebView.
    target.webView = Utils.findRequiredViewAsType(source, R.id.webView, "field 'webView'", BridgeWebView.class);
  }

  @Override
  public void unbind() {
    HealthFragment target = this.target;
    // A second unbind throws. This class clears its own field before the base bindings are
    // released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.webView = null;

    super.unbind();
  }
}
