/*
 * The load callback that showInterstitial passes when no ad is cached. On a successful load it
 * calls showInterstitial again with the original callback, which now finds the stored ad. On a
 * failed load it reports FALSE directly.
 */
package com.lanvilia.alone;

import android.app.Activity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class ShowAdLambda extends Lambda implements Function1 {
    final Activity activity;
    final Function1<? super Boolean, Unit> showResult;

    ShowAdLambda(Activity activity, Function1<? super Boolean, Unit> showResult) {
        // Declares an arity of one for Kotlin's Lambda base class.
        super(1);
        this.activity = activity;
        this.showResult = showResult;
    }

    @Override
    public Object invoke(Object success) {
        // Unboxes the argument; InterstitialLoadCallback always passes Boolean.TRUE or
        // Boolean.FALSE.
        invoke(((Boolean) success).booleanValue());
        return Unit.INSTANCE;
    }

    public final void invoke(boolean success) {
        if (success) {
            AdManager.INSTANCE.showInterstitial(activity, showResult);
            return;
        }
        // The callback may be null, so FALSE is reported only when one was given.
        if (showResult != null) {
            showResult.invoke(Boolean.FALSE);
        }

    }
}
