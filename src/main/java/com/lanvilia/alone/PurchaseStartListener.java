/*
 * Connection listener used by purchaseSku. When Play Billing connects, it continues the purchase
 * of the chosen product through ChannelDiffManager.startPurchase. On setup failure or
 * disconnection, it reports failure and dismisses the shared dialog. It holds the activity because
 * launchBillingFlow needs it later.
 */
package com.lanvilia.alone;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.lanvilia.alone.pay.CgSkuDetail;
import com.velnelia.opalyer.antiaddictionkit.dialog.ProgressBarDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * 开启购买
 */
public final class PurchaseStartListener implements BillingClientStateListener {
    /**
     * Kept until the connection completes, then passed on for launching the purchase screen.
     */
    final Activity activity;

    /**
     * Only getGoodsId is read, as the product id to query.
     */
    final CgSkuDetail sku;

    PurchaseStartListener(Activity activity, CgSkuDetail sku) {
        this.activity = activity;
        this.sku = sku;
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // 第一步：完成连接事件后，调用 BillingClient 的 querySkuDetailsAsync 接口获取商品详情
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // 开启服务，创建订单

            ChannelDiffManager.startPurchase(ChannelDiffManager.INSTANCE, activity, sku.getGoodsId());

            // The dialog stays shown; later steps in querySkuDetails or PaySuccessCallback dismiss
            // it.
            return;
        }


        // Any non-OK setup code is reported as a failed connection to the Google server.
        Function2<Boolean, String, Unit> callback = ChannelDiffManager.INSTANCE.getPayResultCallback();
        if (callback != null) {
            callback.invoke(false, "连接谷歌服务器失败");
        }

        ProgressBarDialog dialog = ChannelDiffManager.getProgressDialog();
        if (dialog != null) {
            dialog.dismissProgress();
        }
    }

    /**
     * Called whenever the connection is lost, not only during setup, and reports the same
     * connection failure each time.
     */
    @Override
    public void onBillingServiceDisconnected() {
        Function2<Boolean, String, Unit> callback = ChannelDiffManager.INSTANCE.getPayResultCallback();
        if (callback != null) {
            callback.invoke(false, "连接谷歌服务器失败");
        }
        ProgressBarDialog dialog = ChannelDiffManager.getProgressDialog();
        if (dialog != null) {
            dialog.dismissProgress();
        }
    }
}
