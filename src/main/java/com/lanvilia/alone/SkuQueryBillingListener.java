/*
 * Connection listener used by loadSkuList. Once Play Billing connects, it dismisses the shared
 * progress dialog and queries the single in-app product lanvilia_alone_no_ad, converting the returned
 * details into CgSkuDetail objects for the caller. Connection failure and disconnection are
 * reported through ChannelDiffManager's payResultCallback rather than the list callback.
 */
package com.lanvilia.alone;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.lanvilia.alone.pay.CgSkuDetail;
import com.velnelia.opalyer.antiaddictionkit.dialog.ProgressBarDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 第一步：设置 BillingClient 连接事件
 */
public final class SkuQueryBillingListener implements BillingClientStateListener {
    /**
     * Receives the converted list. It is called only after a successful query, so on failure the
     * caller gets nothing here.
     */
    final Function1<ArrayList<CgSkuDetail>, Unit> callback;

    SkuQueryBillingListener(Function1<? super ArrayList<CgSkuDetail>, Unit> callback) {
        // The raw cast drops the wildcard, so the field can be invoked with an ArrayList directly.
        this.callback = (Function1<ArrayList<CgSkuDetail>, Unit>) (Function1) callback;
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        ProgressBarDialog dialog;
        // The dialog is dismissed before the result is checked, so both branches below leave it
        // hidden.
        if (ChannelDiffManager.getProgressDialog() != null) {
            dialog = ChannelDiffManager.getProgressDialog();
            dialog.dismissProgress();
        }

        // 第一步：完成连接事件后，调用 BillingClient 的 querySkuDetailsAsync 接口获取商品详情
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // 开启服务，查询商品详情

            // 定义一个查询参数
            List<String> str = new ArrayList<>();
            // Only this one product id is queried.
            str.add("lanvilia_alone_no_ad");

            SkuDetailsParams.Builder skuDetailsParams = SkuDetailsParams.newBuilder().setSkusList(str).setType(
                    BillingClient.SkuType.INAPP);

            // With a null client nothing is queried and nothing is reported.
            if (ChannelDiffManager.getBillingClient() != null) {
                ChannelDiffManager.getBillingClient().querySkuDetailsAsync(skuDetailsParams.build(),
                        (BillingResult billingResult1,
                                List<SkuDetails> sku) -> onSkuDetailsLoaded(
                        SkuQueryBillingListener.this.callback,
                        billingResult1,
                        sku));
            }
            return;
        }

        // A non-OK setup result is reported as a failed connection to the Google server.
        Function2<Boolean, String, Unit> callback = ChannelDiffManager.INSTANCE.getPayResultCallback();
        if (callback != null) {
            callback.invoke(false, "连接谷歌服务器失败");
        }
    }

    private static void onSkuDetailsLoaded(final Function1<? super ArrayList<CgSkuDetail>, Unit> callback,
                                           BillingResult billingResult,
                                           List<SkuDetails> sku) {

        Log.i(ChannelDiffManager.getTAG(),
                "billingResult: " + billingResult.getResponseCode() + ", sku: " + sku);

        // A non-OK code or a null list delivers nothing and reports no failure.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && sku != null) {
            // The list is sized to the result count. An empty result still delivers an empty list
            // to callback.
            ArrayList<CgSkuDetail> list = new ArrayList<CgSkuDetail>(sku.size());
            Iterator itr = sku.iterator();
            while (itr.hasNext()) {
                SkuDetails skuDetails = (SkuDetails) itr.next();
                CgSkuDetail cgSku = new com.lanvilia.alone.pay.CgSkuDetail();
                // Each entry is copied into a new CgSkuDetail through setSkuId, setTitle and
                // setPrice.
                cgSku.setSkuId(skuDetails.b());
                cgSku.setTitle(skuDetails.c());
                cgSku.setPrice(skuDetails.a());

                list.add(cgSku);
            }

            callback.invoke(list);
        }

    }

    /**
     * Called whenever the connection is lost. It reports failure and also dismisses the dialog.
     */
    @Override
    public void onBillingServiceDisconnected() {

        Function2<Boolean, String, Unit> callback = ChannelDiffManager.INSTANCE.getPayResultCallback();
        if (callback != null) {
            callback.invoke(false, "连接谷歌服务器失败");
        }

        ProgressBarDialog dialog;
        if (ChannelDiffManager.getProgressDialog() != null) {
            dialog = ChannelDiffManager.getProgressDialog();
            dialog.dismissProgress();
        }
    }
}
