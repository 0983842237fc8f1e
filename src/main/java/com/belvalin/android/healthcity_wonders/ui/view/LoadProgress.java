package com.belvalin.android.healthcity_wonders.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * The waiting dialog (a spinner) shown while the chat login runs.
 */
public class LoadProgress extends Dialog {

    public LoadProgress(Context context, int theme) {
        super(context, theme);
        setContentView(new ProgressBar(context));
        // Only taps outside are blocked; the back key can still cancel the dialog.
        setCanceledOnTouchOutside(false);
    }
}
