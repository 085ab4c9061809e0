package com.velnelia.opalyer.antiaddictionkit.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction;
import com.velnelia.opalyer.antiaddictionkit.util.AntiAddictionCheckCallback;

/**
 * Tells a minor that play is outside the allowed hours; its only button leaves the game through
 * the check callback's exit().
 */
public class PlayLimitTipDialog extends AlertDialog {

    public PlayLimitTipDialog(Activity activity) {
        super(activity);
    }

    public PlayLimitTipDialog build() {
        setTitle("防沉迷提示");
        setMessage("根据国家相关规定，未成年人仅可在周五、周六、周日的20时至21时进行游戏，当前时段无法继续游戏。");
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setButton(DialogInterface.BUTTON_POSITIVE, "退出游戏", (dialog, which) -> {
            dismiss();
            AntiAddictionCheckCallback callback = CgAntiAddiction.getInstance().getCallback();
            if (callback != null) {
                callback.exit();
            }
        });
        return this;
    }
}
