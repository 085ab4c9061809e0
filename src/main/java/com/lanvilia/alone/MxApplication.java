/*
 * Initializes process-wide services when the app starts. In order, it stores itself as the static
 * context, installs multidex, initializes SdkManager, pre-initializes and then initializes Umeng,
 * starts TapDB, and configures the anti-addiction SDK. That SDK's page callback reports page types
 * "4" through "8" to Umeng as game_progress_event events.
 */
package com.lanvilia.alone;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.lanvilia.alone.analytics.UmengAnalytics;
import com.lanvilia.alone.util.SdkManager;
import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction;
import com.tds.tapdb.sdk.TapDB;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * Application
 */
public final class MxApplication extends Application {
    /**
     * Null until onCreate runs, and set there before any SDK initialization.
     */
    private static Context appContext = null;

    public static final Companion Companion = new Companion();

    /**
     * getContext simply returns the static appContext, so it is also null before onCreate.
     */
    public static final class Companion {
        private Companion() {}
        public Context getContext() {
            return getAppContext();
        }
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * The builder calls chain on the SDK singleton; NEED_ANTIADDICTION is false in
     * AntiAddictionFlags.
     */
    private void configureAntiAddiction() {
        CgAntiAddiction.getInstance()
                .setGameName("神医")
                .setNeedAntiAddiction(AntiAddictionFlags.NEED_ANTIADDICTION)
                .setSourceGindex("YOUR_SOURCE_GINDEX")
                .setPageCallback((type, mode) -> {
                    // Each page change reported by the SDK is turned into an analytics event.
                    MxApplication.onPageEvent(this, type, mode);
                })
                .setScreenOrientation(1)
                .setSourcePlatform(1)
                .setViewStyle(1);
    }

    /**
     * Types "4" (register page) and "8" (input login page) also send the mode value. Types "5" to
     * "7" send only the type and a progress_name; for example, "5" sends register_success_event. A
     * null type or any other type is ignored.
     */
    private static final void onPageEvent(MxApplication application, String type, String mode) {
        if (type == null) {
            return;
        }
        switch (type) {
            case "4":
                UmengAnalytics.Companion.onEventObject(application, "game_progress_event", MapsKt.hashMapOf(
                        new Pair<>("type", type), new Pair<>("progress_name", "register_page_event"),
                        new Pair<>("mode", mode)));
                return;
            case "5":
                UmengAnalytics.Companion.onEventObject(application, "game_progress_event", MapsKt.hashMapOf(
                        new Pair<>("type", type), new Pair<>("progress_name", "register_success_event")));
                return;
            case "6":
                UmengAnalytics.Companion.onEventObject(application, "game_progress_event", MapsKt.hashMapOf(
                        new Pair<>("type", type), new Pair<>("progress_name", "direct_login_page_event")));
                return;
            case "7":
                UmengAnalytics.Companion.onEventObject(application, "game_progress_event", MapsKt.hashMapOf(
                        new Pair<>("type", type), new Pair<>("progress_name", "direct_login_success_event")));
                return;
            case "8":
                UmengAnalytics.Companion.onEventObject(application, "game_progress_event", MapsKt.hashMapOf(
                        new Pair<>("type", type), new Pair<>("progress_name", "input_login_page_event"),
                        new Pair<>("mode", mode)));
                return;
        }
    }

    public void initTracking() {
        UmengAnalytics.Companion.init(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        Log.d("MxA", "app重启了");
        MultiDex.install(this);
        SdkManager.getInstance().init(this);
        // preInit runs here, and the full init follows in initTracking.
        UmengAnalytics.Companion.preInit(this);
        TapDB.init(getApplicationContext(), "YOUR_TAPDB_CLIENT_ID", "taptap", null, true);
        initTracking();
        // Runs after initTracking, so the page callback's Umeng events go to an already
        // initialized tracker.
        configureAntiAddiction();
    }
}
