package com.lanvilia.alone.util;

import android.content.Context;

/**
 * Holds the application context for the SDKs started from MxApplication.
 */
public final class SdkManager {
    private static final SdkManager INSTANCE = new SdkManager();

    private Context context;

    private SdkManager() {
    }

    public static SdkManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        AppLogger.INSTANCE.log("SdkManager", "init " + this.context.getPackageName());
    }
}
