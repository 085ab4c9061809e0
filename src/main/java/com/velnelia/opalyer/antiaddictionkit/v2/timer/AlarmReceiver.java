/*
 * Handles each timer broadcast as one play-time tick, but only when anti-addiction applies. While
 * an activity is resumed, each tick adds one tick length to the stored play time. At intervals it
 * also refreshes the server date and shows RealNameTipDialog to users whose age is 0. Users aged 1
 * to 17 get PlayLimitTipDialog when DateUtil says play is not allowed. Dialogs are built on the UI
 * thread against the activity held by CgAntiAddiction, and each tick ends by starting
 * LongRunningService again unless the limit dialog has been shown.
 */
package com.velnelia.opalyer.antiaddictionkit.v2.timer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction;
import com.velnelia.opalyer.antiaddictionkit.bean.LoginResult;
import com.velnelia.opalyer.antiaddictionkit.dialog.PlayLimitTipDialog;
import com.velnelia.opalyer.antiaddictionkit.dialog.RealNameTipDialog;
import com.velnelia.opalyer.antiaddictionkit.util.DateUtil;
import com.velnelia.opalyer.antiaddictionkit.util.Func0;
import com.velnelia.opalyer.antiaddictionkit.util.SharePreferenceUtil;
import com.velnelia.opalyer.antiaddictionkit.util.ThreadSwitchHelper;
import com.velnelia.opalyer.antiaddictionkit.v2.arch.AntiAddictionLifecycleListener;

public class AlarmReceiver extends BroadcastReceiver {

    private RealNameTipDialog realNameTipDialog;
    private PlayLimitTipDialog limitTipDialog;
    /**
     * Static, so the count survives across receiver instances. It counts every tick where
     * anti-addiction applies, including ticks with no resumed activity.
     */
    private static int timeCount = 0;
    private static boolean limitDialogShown = false;


    @Override
    public void onReceive(Context context, Intent intent) {
        // When anti-addiction is not needed, the receiver returns without starting the service
        // again.
        if(!CgAntiAddiction.getInstance().isNeedAntiAddiction())
            return;
        timeCount++;
        if(AntiAddictionLifecycleListener.activeActivityCount.get() > 0){
            // 0 means no known age. It stays 0 if reading the user info throws, and that tick is
            // then handled like an unknown age.
            int age = 0;
            long playTime = SharePreferenceUtil.INSTANCE.getPlayTime(context);
            try {
                LoginResult loginResult = SharePreferenceUtil.INSTANCE.getUserInfo(context);
                if(loginResult != null && loginResult.getUid() != 0){
                    age = loginResult.getAge();
                }else {
                    // With no logged-in user (a null result or uid 0), the tick is not added to
                    // play time. The service is started and the method returns early, skipping
                    // both dialog checks.
                    context.startService(new Intent(context, LongRunningService.class));
                    return;
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }
            // Play time grows by one tick length per broadcast, but only on ticks that have a
            // resumed activity and a logged-in user.
            playTime += LongRunningService.TICK_MS;
            SharePreferenceUtil.INSTANCE.savePlayTime(context,playTime);
            // Example: in debug mode the counter reaches 2 on the second tick, resets to 0 and
            // runs the periodic checks. Otherwise this happens every 120 ticks.
            int targetTimeCount = CgAntiAddiction.getInstance().isDebugMode() ? 2 : 120;
            if(timeCount >= targetTimeCount){
                timeCount = 0;
                DateUtil.INSTANCE.getServiceDate();
                if(age == 0){
                    // The dialog is posted to the UI thread. If the weak reference is missing or
                    // cleared, nothing is shown.
                    ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
                        @Override
                        public void call() {
                            if(CgAntiAddiction.getInstance().getActivityWeakReference() != null
                                    && CgAntiAddiction.getInstance().getActivityWeakReference().get() != null){
                                realNameTipDialog = new RealNameTipDialog(CgAntiAddiction.getInstance().getActivityWeakReference().get(), false).build();
                                realNameTipDialog.show();
                            }
                        }
                    });

                }
            }
            try {
                // Unlike the real-name prompt, this check runs on every foreground tick.
                if(age != 0 && age < 18 && !DateUtil.INSTANCE.canPlay()){
                    ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
                        @Override
                        public void call() {
                            if(CgAntiAddiction.getInstance().getActivityWeakReference() != null
                                    && CgAntiAddiction.getInstance().getActivityWeakReference().get() != null){
                                limitTipDialog = new PlayLimitTipDialog(CgAntiAddiction.getInstance().getActivityWeakReference().get()).build();
                                limitTipDialog.show();
                                // limitDialogShown is never cleared in this class, so once the limit
                                // dialog has shown, the service is no longer started. It is set
                                // inside the UI-thread callback, so the check below can still read
                                // false on the tick that posted the dialog.
                                limitDialogShown = true;
                            }
                        }
                    });
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }

        // Also reached when no activity is resumed, so the service is started again even then.
        if(!limitDialogShown){
            context.startService(new Intent(context, LongRunningService.class));
        }
    }
}
