package com.lanvilia.alone.util;

import android.content.Context;

public final class StoragePaths {
    private StoragePaths() {
    }

    /**
     * The game's storage folder (no trailing "/"): "res" under the OBB folder, the parent of the
     * save folder EngineState.saveLoadPath names.
     */
    public static String getStorageRoot(Context context) {
        return context.getObbDir().getAbsolutePath() + "/res";
    }
}
