/*
 * Counts resumed minus paused activities in a shared atomic counter, which AlarmReceiver reads as
 * foreground.
 */
package com.velnelia.opalyer.antiaddictionkit.v2.arch;

import java.util.concurrent.atomic.AtomicInteger;

public class AntiAddictionLifecycleListener {


    public static AtomicInteger activeActivityCount = new AtomicInteger(0);

    public static void onPause() {
        activeActivityCount.decrementAndGet();
    }

    public static  void onResume() {
        activeActivityCount.addAndGet(1);
    }
}
