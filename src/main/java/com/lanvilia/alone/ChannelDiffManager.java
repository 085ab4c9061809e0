/*
 * Drives Google Play in-app purchases and interstitial ads through static state that the listener
 * classes also read. A purchase runs purchaseSku, then a billing connection handled by
 * PurchaseStartListener, then querySkuDetails, then a placeOrder request to the server, then
 * launchBillingFlow. The Play result comes back through the listener set in initBillingClient to
 * onPurchasesUpdated and handlePurchase, which consumes the purchase and reports it with
 * postPaySuccess. initBillingClient must run before loadSkuList or purchaseSku, because every
 * billing step is skipped while billingClient is null. Failure paths report false and a message
 * through payResultCallback and dismiss the shared progressDialog; ad results go out through
 * purchaseSuccessCallback instead.
 */
package com.lanvilia.alone;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.velnelia.opalyer.antiaddictionkit.util.HttpUtil;
import com.lanvilia.alone.pay.CgSkuDetail;
import com.lanvilia.alone.pay.PayManager;
import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction;
import com.velnelia.opalyer.antiaddictionkit.bean.BaseResult;
import com.velnelia.opalyer.antiaddictionkit.dialog.ProgressBarDialog;
import com.velnelia.opalyer.antiaddictionkit.util.NetCallback;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChannelDiffManager {
    /**
     * Log tag that SkuQueryBillingListener reads through getTAG.
     */
    private static final String TAG = "GoogleDiffManager";
    /**
     * Set only by initBillingClient. Every billing call here and in the listener classes checks it
     * for null and does nothing while it is unset.
     */
    private static BillingClient billingClient;
    /**
     * Created lazily by loadSkuList or purchaseSku from the first context passed in, then reused.
     * Completion paths, whether success or failure, dismiss it.
     */
    private static ProgressBarDialog progressDialog;
    /**
     * Receives ad results from requestRewardAd as true plus a JSON object holding result and
     * requestCode. No purchase path here invokes it.
     */
    private static Function2<? super Boolean, ? super JSONObject, Unit> purchaseSuccessCallback;

    /**
     * Receives purchase outcomes as a success flag plus a message. While it is null, outcomes are
     * dropped without error.
     */
    private static Function2<? super Boolean, ? super String, Unit> payResultCallback;

    /**
     * Time of the last purchaseSku call from SystemClock.elapsedRealtime, in milliseconds. It is 0
     * until the first call.
     */
    private static long lastClickTime = 0;

    /**
     * Single shared instance. The listener classes reach instance methods through it, while the
     * fields themselves are static.
     */
    public static final ChannelDiffManager INSTANCE = new ChannelDiffManager();

    private ChannelDiffManager() {
    }

    public static final BillingClient getBillingClient() {
        return billingClient;
    }

    public static final ProgressBarDialog getProgressDialog() {
        return progressDialog;
    }

    /**
     * Lets PurchaseStartListener reach the private querySkuDetails once the billing connection is
     * up.
     */
    public static final void startPurchase(ChannelDiffManager manager, Activity activity, String productId) {
        manager.querySkuDetails(activity, productId);
    }

    public static final String getTAG() {
        return TAG;
    }

    /**
     * Used by AdSdkInitObserver to resend a stored token. The false flag keeps failures from
     * reaching payResultCallback; see PaySuccessCallback.
     */
    public static final void notifyPaySuccess(ChannelDiffManager manager, String purchaseToken, boolean isAmorousRequest) {
        manager.postPaySuccess(purchaseToken, isAmorousRequest);
    }

    /**
     * Looks up one product, asks the server for an order id, then opens the Play purchase screen
     * with that id. A failure at any step dismisses the dialog and reports false. Success is not
     * reported here but later, through onPurchasesUpdated.
     */
    private void querySkuDetails(Activity activity, String productId) {
        // 创建查询商品列表
        List<String> skuList = new ArrayList<>();
        // The query list holds only the single requested id.
        skuList.add(productId);

        // 第一步：调用 BillingClient 的 querySkuDetails 接口获取商品详情
        SkuDetailsParams.Builder paras = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(
                BillingClient.SkuType.INAPP);

        // With a null client nothing runs, and the dialog shown by purchaseSku stays up.
        if (billingClient != null) {
            billingClient.querySkuDetailsAsync(paras.build(),
                    (billingResult, skuDetailsList) -> {
                        // A non-OK code or a null list falls through to the "product info not
                        // obtained" report at the end.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                && skuDetailsList != null) {
                            // An OK result with an empty list returns here with no callback.
                            if (skuDetailsList.size() > 0) {
                                // Only the first entry is used, since the query names a single
                                // product.
                                SkuDetails skuDetails = skuDetailsList.get(0);
                                // 第二步：调用 BillingClient 的 launchBillingFlow 发起购买
                                // 这里可以创建订单号，即：开发者自定义的透传参数；

                                if (billingClient != null && billingClient.isReady()) {
                                    // The string form of customObject becomes the placeOrder
                                    // request body. It carries the product details, the fixed
                                    // package name, the source values and the user id.
                                    JsonObject customObject = new JsonObject();
                                    customObject.addProperty("channelType", 1);
                                    customObject.addProperty("goodsName", skuDetails.c());
                                    customObject.addProperty("orderPrice", skuDetails.a());
                                    customObject.addProperty("packageName", "com.lanvilia.alone.shenyi.sea");
                                    customObject.addProperty("productId", skuDetails.b());
                                    customObject.addProperty("sourceGindex", "942466");
                                    customObject.addProperty("sourcePlatfrom", 1);
                                    String uid;
                                    // Any throwable from the user-id lookup, not only an
                                    // exception, leaves uid empty. The order is still placed with
                                    // that empty id.
                                    try {
                                        uid = CgAntiAddiction.getInstance().getUserId(activity);
                                    } catch (Throwable th) {
                                        uid = "";
                                    }

                                    customObject.addProperty("uid", uid);

                                    // The response is parsed as BaseResult<String>. Its data is
                                    // read as the order id below.
                                    HttpUtil.post("apiuser/v1/google/pay/placeOrder",
                                            customObject.toString(),
                                            (new TypeToken<BaseResult<String>>() {
                                            }.getType()),
                                            new NetCallback<BaseResult<String>>() {
                                                @Override
                                                public void onStart() {

                                                }

                                                // A null result, or one that is not ok, means the
                                                // order was refused. The server's error message is
                                                // reported, or "null" when there is no result.
                                                @Override
                                                public void onNext(BaseResult<String> t) {
                                                    if (!(t != null && t.isOk())) {
                                                        ProgressBarDialog dialog = getProgressDialog();
                                                        if (dialog != null) {
                                                            dialog.dismissProgress();
                                                        }

                                                        Function2<Boolean, String, Unit> callback = getPayResultCallback();
                                                        if (callback != null) {
                                                            callback.invoke(Boolean.valueOf(false),
                                                                    "下单失败: " + (t != null ? t.getErrorMsg() : null));
                                                        }
                                                        return;
                                                    }
                                                    // The order id must be non-empty. Either null or ""
                                                    // falls through to the "order number empty" failure
                                                    // after this block.
                                                    String orderId = t.getData();
                                                    if (orderId != null) {
                                                        if ((orderId.length() == 0) == false) {
                                                            // Builds the flow from the queried sku details and
                                                            // the server's order id.
                                                            BillingFlowParams.Builder paraBuild = BillingFlowParams
                                                                    .newBuilder()
                                                                    .setSkuDetails(skuDetails)
                                                                    .b(orderId);
                                                            BillingFlowParams flowParams = paraBuild.build();
                                                            BillingResult result = null;
                                                            if (getBillingClient() != null) {
                                                                result = getBillingClient().launchBillingFlow(activity, flowParams);
                                                            }
                                                            // responseCode stays -1 when getBillingClient()
                                                            // returns null. Since -1 is not OK, that case is
                                                            // reported as a launch failure.
                                                            int responseCode = -1;
                                                            if (result != null) {
                                                                responseCode = result.getResponseCode();
                                                            }
                                                            // An OK code only means the Play purchase screen
                                                            // opened. The purchase result arrives later in
                                                            // onPurchasesUpdated, so nothing is reported here
                                                            // and the dialog stays shown.
                                                            if (responseCode != BillingClient.BillingResponseCode.OK) {
                                                                Function2<Boolean, String, Unit> callback = getPayResultCallback();
                                                                if (callback != null) {
                                                                    callback.invoke(Boolean.valueOf(false), "支付调起失败: "
                                                                            + (result != null ? result.getDebugMessage() : null));
                                                                }

                                                                ProgressBarDialog dialog = getProgressDialog();
                                                                if (dialog != null) {
                                                                    dialog.dismissProgress();
                                                                }

                                                                return;
                                                            }
                                                            return;
                                                        }
                                                    }
                                                    // Reached when orderId is null or empty.
                                                    ProgressBarDialog dialog = getProgressDialog();
                                                    if (dialog != null) {
                                                        dialog.dismissProgress();
                                                    }

                                                    Function2<Boolean, String, Unit> callback = getPayResultCallback();
                                                    if (callback != null) {
                                                        callback.invoke(Boolean.valueOf(false), "下单失败,订单号为空");
                                                    }

                                                }

                                                // Network failure of placeOrder. The exception text
                                                // is appended to the order-failed message.
                                                @Override
                                                public void onError(Exception e) {

                                                    ProgressBarDialog dialog = getProgressDialog();
                                                    if (dialog != null) {
                                                        dialog.dismissProgress();
                                                    }

                                                    Function2<Boolean, String, Unit> callback = getPayResultCallback();
                                                    if (callback != null) {
                                                        callback.invoke(Boolean.valueOf(false), "下单失败: " + e);
                                                    }
                                                }
                                            });
                                    // Nothing is reported here; the outcome arrives through the
                                    // NetCallback above.
                                    return;
                                }

                                // Reached when the client became null or not ready before this
                                // callback ran. The same "product info not obtained" message is
                                // used as for a failed query.
                                Function2<Boolean, String, Unit> callback = getPayResultCallback();
                                if (callback != null) {
                                    callback.invoke(Boolean.valueOf(false), "未获取到商品信息");
                                }
                                ProgressBarDialog dialog = getProgressDialog();
                                if (dialog != null) {
                                    dialog.dismissProgress();
                                }

                                return;
                            }
                            return;
                        }

                        // Reached for a non-OK query result or a null list.
                        ProgressBarDialog dialog = getProgressDialog();
                        if (dialog != null) {
                            dialog.dismissProgress();
                        }
                        Function2<Boolean, String, Unit> callback = getPayResultCallback();
                        if (callback != null) {
                            callback.invoke(Boolean.valueOf(false), "未获取到商品信息");
                        }
                    });
        }
    }

    /**
     * Only a purchase in the PURCHASED state is acted on. Other states, such as pending, are
     * ignored and nothing is reported for them.
     */
    private void handlePurchase(Purchase item) {
        if (item.b() == Purchase.PurchaseState.PURCHASED) {
            // 第三步：购买成功后，对未确认的购买进行 consume 操作

            if (!item.f()) {
                // Consumes the purchase using item.c(), the same value later sent as
                // purchaseToken, so the product can be bought again. The consume result is
                // ignored, and delivery is reported regardless.
                ConsumeParams consumeParams = ConsumeParams
                        .newBuilder()
                        .b(item.c())
                        .build();

                if (billingClient != null) {
                    billingClient.consumeAsync(
                            consumeParams,
                            (billingResult, token) -> {
                            }
                    );
                }
            }

            String purchaseToken = item.c();

            // 将购买信息上报到开发者后台
            String productId = item.e();
            // The paySuccess body holds the fixed application and package names plus the product
            // id and token. This string is what PaySuccessCallback keeps as requestCode.
            JsonObject customObject = new JsonObject();
            customObject.addProperty("applicationName", "神医");
            customObject.addProperty("packageName", "com.lanvilia.alone.shenyi.sea");
            customObject.addProperty("productId", productId);
            customObject.addProperty("purchaseToken", purchaseToken);
            String data = customObject.toString();


            /**
             * 发货
             */
            postPaySuccess(data, true);
        }
    }

    /**
     * 请求广告
     */
    private static void requestRewardAd(Activity activity, String requestCode) {
        // Calls AdManager.showInterstitial. When its callback supplies a Boolean, that Boolean and
        // requestCode, echoed back, are wrapped in JSON and passed to
        // purchaseSuccessCallback with true.
        AdManager.INSTANCE.showInterstitial(activity, shown -> {
            try {
                JSONObject object = new JSONObject();
                object.put("result", shown.booleanValue());
                object.put("requestCode", requestCode);
                Function2<Boolean, JSONObject, Unit> callback = INSTANCE.getPurchaseSuccessCallback();
                if (callback != null) {
                    callback.invoke(Boolean.TRUE, object);
                }
            } catch (JSONException e) {
                // A failure from put is rethrown unchecked and propagates out of the ad callback.
                throw new RuntimeException(e);
            }
            return Unit.INSTANCE;
        });
    }

    /**
     * Entry point for every Play purchase result. OK with a list sends each purchase to
     * handlePurchase. A user cancel and any other code each report failure with their own message
     * and dismiss the dialog.
     */
    private static void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && list != null) {
            // 批量处理逻辑 process purchases
            for (Purchase item : list) {

                // The dialog is not dismissed here. PaySuccessCallback dismisses it once the
                // server answers.
                INSTANCE.handlePurchase(item);
            }

            return;
        }

        // Reported as "payment cancelled".
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Function2<Boolean, String, Unit> callback = INSTANCE.getPayResultCallback();
            if (callback != null) {
                callback.invoke(Boolean.valueOf(false), "支付取消");
            }

            ProgressBarDialog dialog = getProgressDialog();
            if (dialog != null) {
                dialog.dismissProgress();
            }
            return;
        }

        // Any other code, including OK with a null list, is reported as "payment failed".
        Function2<Boolean, String, Unit> callback = INSTANCE.getPayResultCallback();
        if (callback != null) {
            callback.invoke(Boolean.valueOf(false), "支付失败");
        }

        ProgressBarDialog dialog = getProgressDialog();
        if (dialog != null) {
            dialog.dismissProgress();
        }
    }

    /**
     * Posts the body to paySuccess. PaySuccessCallback receives the body and the flag;
     * handlePurchase passes true, and the resume resend passes false, which silences failures.
     */
    private void postPaySuccess(String data, boolean isAmorousRequest) {

        HttpUtil.post("apiuser/v1/google/pay/paySuccess",
                data,
                (new BaseResultBooleanType().getType()), new PaySuccessCallback(data, isAmorousRequest));
    }

    /**
     * Initialises ads and loads an interstitial. It then registers AdSdkInitObserver on this
     * activity's lifecycle, so a stored token is resent on every resume.
     */
    public void adSdkInit(AppCompatActivity activity) {
        AdManager.INSTANCE.initAdMob(activity);
        AdManager.loadInterstitialDefault(AdManager.INSTANCE, activity, null, 2, null);

        // 实例化生命周期sdk初始化观察者
        AdSdkInitObserver adSdkInitObserver = new AdSdkInitObserver();
        // AppCompatActivity is a LifecycleOwner, so the observer is tied to this activity's
        // lifecycle.
        activity.getLifecycle().addObserver(adSdkInitObserver);

    }

    /**
     * Must run before loadSkuList, purchaseSku or any query. Calling it again replaces the stored
     * client; the previous client is not closed here.
     */
    public void initBillingClient(Context context) {
        // 第一步：设置 BillingClient 商品消息推送监听者
        PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, list) -> {

            // Every Play purchase result goes to the static handler, whichever activity launched
            // the flow.
            onPurchasesUpdated(billingResult, list);

        };
        // 第二步：通过 newBuilder 实例化 BillingClient，注册推送监听并调用 enablePendingPurchases
        BillingClient.Builder builder = BillingClient
                .newBuilder(context)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases();

        // build() requires enablePendingPurchases to have been called on the builder, as done
        // above.
        billingClient = builder.build();
    }

    /**
     * Shows the progress dialog, then connects. SkuQueryBillingListener dismisses the dialog,
     * queries the product and delivers the converted list to callback.
     */
    public void loadSkuList(final Context context,
                            final Function1<? super ArrayList<CgSkuDetail>,
                                    Unit> callback) {

        // The dialog is bound to the first context given. Later calls reuse it, even from another
        // activity.
        if (progressDialog == null) {
            progressDialog = new ProgressBarDialog(context);
        }

        // Any exception from showing the dialog is swallowed, so the connection attempt still
        // runs.
        try {
            // showProgress is skipped when the dialog is already visible.
            if (!(progressDialog != null && progressDialog.isShowing())) {
                if (progressDialog != null) {
                    progressDialog.showProgress();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 建立Google Play 连接
        if (billingClient != null) {
            billingClient.startConnection(
                    new SkuQueryBillingListener(callback));
        }
    }

    public void purchaseSku(final Activity activity,
                            CgSkuDetail sku) {

        // Example: lastClickTime is 10000 and now is 11500, so timeD is 1500, which is under 2000,
        // and the call is rejected. lastClickTime is updated before the check, so even a rejected
        // call restarts the 2-second window.
        long timeD = SystemClock.elapsedRealtime() - lastClickTime;

        lastClickTime = SystemClock.elapsedRealtime();

        if (timeD < 2000L) {
            Toast.makeText(activity, "请勿频繁购买", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            PayManager payManager = PayManager.INSTANCE;
            String skuId = sku.getGoodsId();

            // An item already marked purchased is reported as success (true), and no dialog is
            // shown.
            if (payManager.isPurchased(skuId)) {
                Function2<Boolean, String, Unit>
                        callback = getPayResultCallback();
                if (callback != null) {
                    callback.invoke(true, "当前商品已购买");
                }
                return;
            }

            if (progressDialog == null) {
                progressDialog = new ProgressBarDialog(activity);
            }

            try {
                // showProgress is skipped when the dialog is already visible, and any error from
                // it is only printed.
                if (!(progressDialog != null && progressDialog.isShowing())) {
                    if (progressDialog != null) {
                        progressDialog.showProgress();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // 建立Google Play 连接
            if (billingClient != null) {
                // PurchaseStartListener continues with startPurchase once the connection is
                // established.
                billingClient.startConnection(
                        new PurchaseStartListener(activity, sku));
            }
        } catch (Exception e) {
            // This catch covers the PayManager lookup and the dialog and connection setup. The
            // exception text is reported and the dialog is dismissed.
            e.printStackTrace();
            Function2<Boolean, String, Unit> callback = getPayResultCallback();

            if (callback != null) {
                callback.invoke(false, "失败： " + e);
            }
            ProgressBarDialog dialog = progressDialog;
            if (dialog != null) {
                dialog.dismissProgress();
            }
        }
    }

    public Function2<Boolean, JSONObject, Unit> getPurchaseSuccessCallback() {
        // Unchecked cast from the wildcard field type, so callers can invoke it with a Boolean and
        // a JSONObject.
        return (Function2<Boolean, JSONObject, Unit>) purchaseSuccessCallback;
    }

    public void setPurchaseSuccessCallback(Function2<? super Boolean
            , ? super JSONObject, Unit> purchaseSuccessCallback) {
        // Although it is an instance method, it writes the static field, so one callback is shared
        // by all users of this class.
        this.purchaseSuccessCallback = purchaseSuccessCallback;
    }

    public Function2<Boolean, String, Unit> getPayResultCallback() {
        // Unchecked cast from the wildcard field type, so callers can invoke it with a Boolean and
        // a String.
        return (Function2<Boolean, String, Unit>) payResultCallback;
    }

    public void setPayResultCallback(Function2<? super Boolean, ? super String, Unit>
                                             payResultCallback) {
        // Writes the static field, so the last setter wins for every flow, including the resume
        // resend.
        this.payResultCallback = payResultCallback;
    }


    public String showAdOnUiThread(final Activity activity,
                                   final String requestCode) {

        // The ad request runs on the UI thread, and requestCode is returned at once. The ad result
        // arrives later through purchaseSuccessCallback.
        activity.runOnUiThread(() -> requestRewardAd(activity, requestCode));
        return requestCode;
    }

}
