package com.lanvilia.alone.util;

import android.content.Context;

/**
 * Started by MxApplication before the other SDKs; it logs the start.
 */
public final class SdkManager {
    private static final SdkManager INSTANCE = new SdkManager();

    private SdkManager() {
    }

    public static SdkManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        AppLogger.INSTANCE.log("SdkManager", "init " + context.getPackageName());
    }
}
