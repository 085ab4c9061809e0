/*
 * Builds a one-button notice whose only action closes it; the constructor flag decides whether
 * back and outside touches may close it too. Call build before show, since the title, text and
 * button are set there.
 */
package com.velnelia.opalyer.antiaddictionkit.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Tells a user whose real name is not verified that verification is required.
 */
public class RealNameTipDialog extends AlertDialog {

    private final boolean cancelable;

    public RealNameTipDialog(Activity activity, boolean cancelable) {
        super(activity);
        this.cancelable = cancelable;
    }

    public RealNameTipDialog build() {
        setTitle("实名认证提示");
        setMessage("根据国家相关规定，游戏用户需进行实名认证。您的账号尚未完成实名认证，请尽快完成认证。");
        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelable);
        setButton(DialogInterface.BUTTON_POSITIVE, "我知道了", (dialog, which) -> dismiss());
        return this;
    }
}
