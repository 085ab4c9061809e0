/*
 * Wraps an indeterminate ProgressBar in a dialog that neither back nor an outside touch can close,
 * so it goes away only through dismissProgress. Both methods hand their work to
 * ThreadSwitchHelper, which runs it at once on the main thread or posts it there.
 */
package com.velnelia.opalyer.antiaddictionkit.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.widget.ProgressBar;

import com.velnelia.opalyer.antiaddictionkit.util.ThreadSwitchHelper;

/**
 * A non-cancelable spinner. showProgress and dismissProgress may be called from any thread; the
 * work is done on the main thread.
 */
public class ProgressBarDialog extends Dialog {

    public ProgressBarDialog(Context context) {
        super(context);
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        setContentView(progressBar);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    public void showProgress() {
        ThreadSwitchHelper.getInstance().doOnUiThread(() -> {
            try {
                // Checked when the task runs, not when it was requested, so repeated calls still
                // show a single dialog.
                if (!isShowing()) {
                    show();
                }
            } catch (RuntimeException e) {
                // e.g. the window's activity is gone
                Log.w("ProgressBarDialog", "show failed", e);
            }
        });
    }

    public void dismissProgress() {
        ThreadSwitchHelper.getInstance().doOnUiThread(() -> {
            try {
                if (isShowing()) {
                    dismiss();
                }
            } catch (RuntimeException e) {
                Log.w("ProgressBarDialog", "dismiss failed", e);
            }
        });
    }
}
