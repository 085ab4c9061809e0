package com.velnelia.opalyer.antiaddictionkit.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs tasks on the main thread or on a background pool.
 */
public final class ThreadSwitchHelper {

    private static final ThreadSwitchHelper INSTANCE = new ThreadSwitchHelper();

    private final ExecutorService background = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "cg-background");
        thread.setDaemon(true);
        return thread;
    });

    private ThreadSwitchHelper() {
    }

    public static ThreadSwitchHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Runs at once when already on the main thread, else posts to the main looper.
     */
    public void doOnUiThread(final Func0 func) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            func.call();
        } else {
            new Handler(Looper.getMainLooper()).post(func::call);
        }
    }

    public void doInBackground(final Func0 func) {
        background.execute(func::call);
    }
}
