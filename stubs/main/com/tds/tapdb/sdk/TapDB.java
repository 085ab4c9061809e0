// Stand-in for TapDB's analytics SDK entry point com.tds.tapdb.sdk.TapDB (not served here).
package com.tds.tapdb.sdk;

import android.content.Context;
import android.util.Log;

/**
 * The analytics service is not reached: init logs what it was given.
 */
public final class TapDB {

    private TapDB() {
    }

    public static void init(Context context, String clientId, String channel, String gameVersion, boolean isCN) {
        Log.i("TapDB", "init clientId=" + clientId + ", channel=" + channel + ", gameVersion=" + gameVersion
                + ", isCN=" + isCN);
    }
}
