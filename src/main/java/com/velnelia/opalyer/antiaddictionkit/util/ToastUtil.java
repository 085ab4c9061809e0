/*
 * Shows a short toast from any thread by handing the work to ThreadSwitchHelper; a null context is
 * ignored silently.
 */
package com.velnelia.opalyer.antiaddictionkit.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Short toasts, shown on the main thread whatever thread asks.
 */
public final class ToastUtil {

    private ToastUtil() {
    }

    public static void toast(final Context context, final String msg) {
        if (context == null) {
            return;
        }
        // The application context is used when available, so the posted toast does not keep an
        // activity alive.
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        ThreadSwitchHelper.getInstance().doOnUiThread(() -> Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show());
    }
}
