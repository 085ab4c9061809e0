/*
 * Keeps one cached interstitial ad and a loading flag in static fields, which
 * InterstitialLoadCallback and InterstitialShowCallback update. loadInterstitial requests an ad,
 * and the load callback stores the result and clears the flag. showInterstitial shows the cached
 * ad if there is one. If there is none, it starts a load whose ShowAdLambda calls showInterstitial
 * again once the ad arrives.
 */
package com.lanvilia.alone;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class AdManager {
    /**
     * Shared instance used by the callbacks, although all state is static.
     */
    public static final AdManager INSTANCE = new AdManager();
    private static InterstitialAd interstitialAd;
    /**
     * Set only by showInterstitial before it starts a load, and cleared by
     * InterstitialLoadCallback on success or failure.
     */
    private static boolean adLoading;

    private AdManager() {
    }

    public static void setAdLoading(boolean v) {
        adLoading = v;
    }

    public static void setInterstitialAd(InterstitialAd ad) {
        interstitialAd = ad;
    }

    private static final void logInitResult(InitializationStatus status) {
        Log.e("MxApplication", "AdMob init rst:" + status.getAdapterStatusMap());
    }

    public final AdManager initAdMob(Activity activity) {
        // Returns this so calls can be chained.
        MobileAds.initialize(activity, status -> AdManager.logInitResult(status));
        return this;
    }

    public final void loadInterstitial(Activity activity, Function1<? super Boolean, Unit> callback) {
        InterstitialAd.load(activity, "YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID", new AdRequest.Builder().build(), new InterstitialLoadCallback(callback));
    }

    /**
     * When bit 2 of mask is set, the callback is replaced with null. The object argument is ignored.
     */
    public static void loadInterstitialDefault(AdManager adManager, Activity activity, Function1 callback, int mask, Object object) {
        // InterstitialShowCallback passes mask 2, so the reload after a dismissal reports to no
        // one.
        if ((mask & 2) != 0) {
            callback = null;
        }
        adManager.loadInterstitial(activity, callback);
    }

    public final void showInterstitial(Activity activity, Function1<? super Boolean, Unit> callback) {
        // InterstitialShowCallback later reports TRUE on dismissal and FALSE on a failed show.
        if (interstitialAd != null) {
            interstitialAd.setFullScreenContentCallback(new InterstitialShowCallback(callback, activity));
            interstitialAd.show(activity);
        } else {
            Log.d("GoogleAdManager", "Ad wasn't loaded.");
            // While a load is pending this call does nothing, and the callback is never invoked.
            if (!adLoading && interstitialAd == null) {
                adLoading = true;
                loadInterstitial(activity, new ShowAdLambda(activity, callback));
            }
        }
    }
}
