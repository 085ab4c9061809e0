/*
 * Reacts to the full-screen events of a shown interstitial. On dismissal or a failed show, it
 * drops AdManager's cached ad and reports TRUE or FALSE to the optional callback. Only a dismissal
 * also starts loading a replacement ad.
 */
package com.lanvilia.alone;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class InterstitialShowCallback extends FullScreenContentCallback {
    final Function1<? super Boolean, Unit> callback;
    final Activity activity;

    InterstitialShowCallback(Function1<? super Boolean, Unit> callback, Activity activity) {
        this.callback = callback;
        this.activity = activity;
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        Log.d("GoogleAdManager", "Ad was dismissed.");
        // The shown ad is released so that a later showInterstitial does not reuse it.
        AdManager.setInterstitialAd(null);
        if (callback != null) {
            callback.invoke(Boolean.TRUE);
        }
        // Preloads the next ad with no callback, so the result only updates AdManager's fields.
        AdManager.loadInterstitialDefault(AdManager.INSTANCE, activity, null, 2, null);
    }

    @Override
    public void onAdFailedToShowFullScreenContent(AdError adError) {
        Log.d("GoogleAdManager", "Ad failed to show.");
        // No replacement is loaded here; the next showInterstitial loads one on demand.
        AdManager.setInterstitialAd(null);
        if (callback != null) {
            callback.invoke(Boolean.FALSE);
        }
    }

    @Override
    public void onAdShowedFullScreenContent() {
        Log.d("GoogleAdManager", "Ad showed fullscreen content.");
    }
}
