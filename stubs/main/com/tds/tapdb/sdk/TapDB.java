// Stand-in for TapDB's analytics SDK entry point com.tds.tapdb.sdk.TapDB (not served here).
package com.tds.tapdb.sdk;

import android.content.Context;
import android.util.Log;

/**
 * The analytics service is not reached: init keeps what it was given and logs it.
 */
public final class TapDB {
    private static Context context;
    private static String clientId;
    private static String channel;
    private static String gameVersion;
    private static boolean isCN;

    private TapDB() {
    }

    public static void init(Context context, String clientId, String channel, String gameVersion, boolean isCN) {
        TapDB.context = context;
        TapDB.clientId = clientId;
        TapDB.channel = channel;
        TapDB.gameVersion = gameVersion;
        TapDB.isCN = isCN;
        Log.i("TapDB", "init clientId=" + clientId + ", channel=" + channel + ", gameVersion=" + gameVersion
                + ", isCN=" + isCN);
    }
}
