// Stand-in for Google Mobile Ads' MobileAds (com.google.android.gms:play-services-ads, not served here).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;

public final class MobileAds {
    private MobileAds() {
    }

    /**
     * Reports, on the main looper, that the SDK itself is ready; no mediation adapters exist here.
     */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        InitializationStatus status = new InitializationStatus(
                Collections.singletonMap("com.google.android.gms.ads.MobileAds", "READY"));
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(status));
    }
}
