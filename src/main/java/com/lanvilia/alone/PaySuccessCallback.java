/*
 * Handles the server's answer to a paySuccess post. Confirmation needs an ok result whose data is
 * Boolean.TRUE; the saved message is then cleared, the product is recorded as purchased, the
 * dialog is dismissed and success is reported. Any other answer, or a network error, hands the
 * posted body to saveQueryMessage and dismisses the dialog. The success flag then decides whether
 * a failure message is sent.
 */
package com.lanvilia.alone;

import com.lanvilia.alone.pay.PayManager;
import com.velnelia.opalyer.antiaddictionkit.bean.BaseResult;
import com.velnelia.opalyer.antiaddictionkit.dialog.ProgressBarDialog;
import com.velnelia.opalyer.antiaddictionkit.util.NetCallback;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class PaySuccessCallback implements NetCallback<BaseResult<Boolean>> {
    /**
     * The exact body that was posted, kept so it can be saved on failure.
     */
    final String requestCode;
    /**
     * True for purchases coming straight from Play and false for resends on resume. When false,
     * failures are not reported.
     */
    final boolean success;

    PaySuccessCallback(String requestCode, boolean success) {
        this.requestCode = requestCode;
        this.success = success;
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onNext(BaseResult<Boolean> t) {
        Boolean isSuccess = null;
        if (t != null) {
            isSuccess = t.isOk();
        }


        // Both checks are needed. For example, isOk true with data null or false takes the failure
        // branch.
        if (isSuccess != null && isSuccess
                && Boolean.TRUE.equals(t.getData())) {

            PayManager.INSTANCE.saveQueryMessage("");
            // The recorded id is fixed rather than read from the posted body, so any confirmed
            // delivery marks this one product.
            PayManager.INSTANCE.recordPurchase("lanvilia_alone_no_ad");
            ProgressBarDialog dialog = ChannelDiffManager.getProgressDialog();
            if (dialog != null) {
                dialog.dismissProgress();
            }

            Function2<Boolean, String, Unit>
                    callback = ChannelDiffManager.INSTANCE
                    .getPayResultCallback();
            if (callback != null) {
                callback.invoke(true, "支付成功，流程结束");
            }

            return;
        }

        // The body is saved on every failure, whatever the flag.
        PayManager.INSTANCE.saveQueryMessage(requestCode);

        ProgressBarDialog dialog = ChannelDiffManager.getProgressDialog();
        if (dialog != null) {
            dialog.dismissProgress();
        }

        if (!success) {
            return;
        }

        String msg = null;
        if (t != null) {
            msg = t.getMsg();
        }

        // The server's message is used when present. A missing or empty message falls back to the
        // generic retry text.
        if (msg != null && msg.length() > 0) {
            Function2<Boolean, String, Unit> callback = ChannelDiffManager.INSTANCE
                    .getPayResultCallback();
            if (callback != null) {
                callback.invoke(Boolean.valueOf(false), "发货失败: " + t.getMsg());
            }

            return;
        }

        Function2<Boolean, String, Unit> callback = ChannelDiffManager.INSTANCE
                .getPayResultCallback();
        if (callback != null) {
            callback.invoke(Boolean.valueOf(false), "发货失败，请打开重试～");
        }

    }

    @Override
    public void onError(Exception e) {
        // A network failure is handled like a refused delivery: the body is saved, the dialog
        // dismissed, and the report depends on the flag.
        PayManager.INSTANCE.saveQueryMessage(requestCode);

        ProgressBarDialog dialog = ChannelDiffManager.getProgressDialog();
        if (dialog != null) {
            dialog.dismissProgress();
        }

        if (success) {
            Function2<Boolean, String, Unit> callback = ChannelDiffManager.INSTANCE
                    .getPayResultCallback();
            if (callback != null) {
                callback.invoke(false, "发货失败，请打开重试～");
            }
        }
    }
}
