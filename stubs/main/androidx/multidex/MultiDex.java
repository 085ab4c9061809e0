// Stand-in for androidx.multidex:multidex's MultiDex (not served here).
package androidx.multidex;

import android.content.Context;

public final class MultiDex {
    private MultiDex() {
    }

    /**
     * Does nothing: on API 21 and later the platform (ART) loads every dex file of the app itself.
     */
    public static void install(Context context) {
    }
}
