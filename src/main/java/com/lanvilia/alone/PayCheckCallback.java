/*
 * Handles the server's answer to the no-ad purchase check. The product is recorded locally only
 * when the result is ok and its data equals TRUE. Errors are printed and ignored, and nothing is
 * recorded.
 */
package com.lanvilia.alone;

import com.lanvilia.alone.pay.PayManager;
import com.velnelia.opalyer.antiaddictionkit.bean.BaseResult;
import com.velnelia.opalyer.antiaddictionkit.util.NetCallback;

import kotlin.jvm.internal.Intrinsics;

public final class PayCheckCallback implements NetCallback<BaseResult<Boolean>> {
    PayCheckCallback() {
    }

    @Override
    public void onError(Exception exp) {
        if (exp != null) {
            exp.printStackTrace();
        }
    }

    @Override
    public void onNext(BaseResult<Boolean> result) {
        // areEqual is null-safe, so null data or FALSE leaves the record unchanged.
        if (result != null && result.isOk() && Intrinsics.areEqual(result.getData(), Boolean.TRUE)) {
            PayManager.INSTANCE.recordPurchase("lanvilia_alone_no_ad");
        }
    }

    @Override
    public void onStart() {
    }
}
