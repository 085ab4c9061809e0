/*
 * Receives the result of an interstitial load. It stores the ad, or null, in AdManager, clears the
 * loading flag, and then reports TRUE or FALSE to the optional callback.
 */
package com.lanvilia.alone;

import android.util.Log;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class InterstitialLoadCallback extends InterstitialAdLoadCallback {
    final Function1<? super Boolean, Unit> callback;

    InterstitialLoadCallback(Function1<? super Boolean, Unit> callback) {
        this.callback = callback;
    }

    @Override
    public void onAdFailedToLoad(LoadAdError adError) {
        Log.d("GoogleAdManager", "Ad init Fail. domain: " + adError.getDomain() + ", code: " + adError.getCode() + ", message: " + adError.getMessage());
        // Dropping any earlier ad makes the next showInterstitial start a fresh load.
        AdManager.setInterstitialAd(null);
        AdManager.setAdLoading(false);
        if (callback != null) {
            callback.invoke(Boolean.FALSE);
        }
    }

    @Override
    public void onAdLoaded(InterstitialAd interstitialAd) {
        // The ad is stored before the callback runs, so ShowAdLambda's call to showInterstitial
        // finds it non-null.
        AdManager.setInterstitialAd(interstitialAd);
        AdManager.setAdLoading(false);
        if (callback != null) {
            callback.invoke(Boolean.TRUE);
        }
    }
}
