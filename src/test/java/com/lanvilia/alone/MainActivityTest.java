/*
 * Robolectric tests that boot the app's main activity through AppRig and check what its start,
 * pause and resume, touch input and back key do. Most checks read ShadowLog output, the static
 * fields of EngineState and the request lines the rig records, each written as the path, an arrow
 * and the status. Each test builds a fresh rig in the shared field, and the @After method closes
 * it. The two static log helpers are package-visible, and the other tests in this package reuse
 * them.
 */
package com.lanvilia.alone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.engine.core.view.V8GLView;
import com.lanvilia.alone.pay.PayManager;
import com.ralnetix.engine.core.EngineState;
import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction;
import com.velnelia.opalyer.antiaddictionkit.util.ScreenUtils;
import com.velnelia.opalyer.antiaddictionkit.v2.arch.AntiAddictionLifecycleListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Set by each test; tearDown closes it only when the test got as far as creating one.
     */
    private AppRig rig;

    @After
    public void tearDown() {
        if (rig != null) rig.close();
    }

    /**
     * Collects the message text of every ShadowLog entry for one tag, in logged order; a tag that
     * never logged yields an empty list.
     */
    static List<String> logs(String tag) {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) out.add(item.msg);
        return out;
    }

    /**
     * Matches by substring, so a prefix such as "AdMob init rst" matches whatever result text
     * follows it.
     */
    static boolean anyLog(String tag, String part) {
        for (String msg : logs(tag)) if (msg.contains(part)) return true;
        return false;
    }

    @Test
    public void startsGameWithScreenSize() throws Exception {
        rig = new AppRig();
        // The save files are planted under the OBB directory before start, so the startup code
        // finds them and renames or removes them.
        String obb = RuntimeEnvironment.getApplication().getObbDir().getAbsolutePath();
        File saves = new File(obb + "/res/SaveLoad_1");
        saves.mkdirs();
        // Each file's content is its own name, so a rename can be checked by reading the file
        // back. The expected listing shows the rule: save_3 and auto_save_1 gain an _en suffix,
        // save_2_en keeps its name, notes is left alone, and the empty save_9 and broken.dat
        // disappear.
        for (String name : new String[] {"save_3", "auto_save_1", "save_2_en", "notes"}) Files.write(new File(saves, name).toPath(), name.getBytes());
        new File(saves, "save_9").createNewFile();
        new File(obb, "broken.dat").createNewFile();
        rig.start();
        // The expected size comes from the same ScreenUtils calls, so the test holds for whatever
        // display Robolectric configures.
        int w = ScreenUtils.getScreenWidth(rig.activity), h = ScreenUtils.getScreenHeight(rig.activity);
        // main.js ran startRun with the screen size and made a canvas
        assertTrue(rig.log.toString(), rig.log.get(0).matches("startRun " + w + "x" + h + ", canvas \\d+"));
        assertEquals(w, EngineState.canvasWidth);
        assertEquals(h, EngineState.canvasHeight);
        // Orientation follows the aspect: wider than tall asks for sensor landscape, otherwise
        // sensor portrait, so a square screen also gets portrait.
        assertEquals(w > h ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT,
                rig.activity.getRequestedOrientation());
        assertEquals(obb + "/", EngineState.gameRootPath);
        assertEquals(obb + "/res/SaveLoad_1/", EngineState.saveLoadPath);
        // Sorting first makes the check independent of the order in which the file system lists
        // names.
        assertEquals("[auto_save_1_en, notes, save_2_en, save_3_en]", sorted(saves.list()));
        assertEquals("save_3", new String(Files.readAllBytes(new File(saves, "save_3_en").toPath())));
        assertFalse(new File(obb, "broken.dat").exists());
        // the start: layout, ads, billing, kit, entry event, start_game report, game view in game_fl
        FrameLayout gameFl = (FrameLayout) rig.activity.findViewById(R.id.game_fl);
        assertTrue(gameFl.getChildAt(0) instanceof V8GLView);
        assertTrue(ChannelDiffManager.getBillingClient() != null);
        assertTrue(anyLog("MxApplication", "AdMob init rst"));
        assertTrue(CgAntiAddiction.getInstance().getContext() != null);
        assertTrue(anyLog("UmengAnalytics", "event game_progress_event {type=1, progress_name=entry_app_event}"));
        // The report is polled for because it arrives over HTTP after start has returned.
        assertTrue(rig.until(() -> rig.requests().contains("IndependentReportInfo -> 200"), 3000));
        // the no-ad check asks the server, which answers unpaid
        assertTrue(rig.until(() -> rig.requests().contains("GET apiuser/v1/google/pay/IsBuySuccess -> 200"), 3000));
        assertFalse(PayManager.INSTANCE.isPurchased("lanvilia_alone_no_ad"));
        // MxApplication's steps in order, and the kit's page events as analytics events
        String steps = ShadowLog.getLogs().stream().map(i -> i.tag + ":" + i.msg).filter(s -> s.startsWith("SdkManager:")
                || s.startsWith("UmengAnalytics:preInit") || s.startsWith("UmengAnalytics:init") || s.startsWith("TapDB:")).reduce("", (a, b) -> a + b.substring(0, 12) + "|");
        assertEquals("SdkManager:i|UmengAnalyti|TapDB:init c|UmengAnalyti|", steps);
        // The kit's private page callback is read by reflection so that page events can be fired
        // directly; the log is cleared first so that only their analytics events remain.
        CgAntiAddiction.PageCallback page = ReflectionHelpers.getField(CgAntiAddiction.getInstance(), "pageCallback");
        ShadowLog.clear();
        // Seven page types go in, but only five events come out: types 9 and null produce none,
        // and only types 4 and 8 carry a mode.
        for (String type : new String[] {"4", "5", "6", "7", "8", "9", null}) page.onPage(type, "2");
        assertEquals("[event game_progress_event {mode=2, progress_name=register_page_event, type=4}, "
                + "event game_progress_event {type=5, progress_name=register_success_event}, "
                + "event game_progress_event {type=6, progress_name=direct_login_page_event}, "
                + "event game_progress_event {type=7, progress_name=direct_login_success_event}, "
                + "event game_progress_event {mode=2, progress_name=input_login_page_event, type=8}]", logs("UmengAnalytics").toString());
    }

    /**
     * Sorts the array in place and prints it in Arrays.toString form, for example [a, b].
     */
    private static String sorted(String[] names) {
        java.util.Arrays.sort(names);
        return java.util.Arrays.toString(names);
    }

    @Test
    public void pauseAndResumeReturnAtOnce() throws Exception {
        rig = new AppRig().start();
        // The lifecycle listener keeps the number of active activities in a static counter; pause
        // must lower it by one and resume must restore it.
        int active = AntiAddictionLifecycleListener.activeActivityCount.get();
        long t0 = System.currentTimeMillis();
        rig.controller.pause();
        // Each lifecycle call must return within a second rather than block.
        assertTrue(System.currentTimeMillis() - t0 < 1000);
        assertEquals(active - 1, AntiAddictionLifecycleListener.activeActivityCount.get());
        t0 = System.currentTimeMillis();
        rig.controller.resume();
        assertTrue(System.currentTimeMillis() - t0 < 1000);
        assertEquals(active, AntiAddictionLifecycleListener.activeActivityCount.get());
        // Only the tail is checked, because start has already logged earlier lifecycle entries
        // under this tag.
        assertTrue(logs("SALLanviliaGameStart").toString(), logs("SALLanviliaGameStart").toString().endsWith("onResume, onPause, onResume]"));
        assertTrue(anyLog("UmengAnalytics", "onPause MainActivity"));
        // the GL thread takes the engine back after the resume
        assertTrue(rig.until(() -> EngineState.pauseRequest == 0, 2000));
    }

    @Test
    public void touchDownIsLoggedAndReachesTheScript() throws Exception {
        rig = new AppRig().start().takeOver();
        rig.js("var s = SALSprite(''); SAL_setElementSize(s, 100, 100); SAL_addElement(canvas, s);"
                + "SAL_addTouchDown(s, function () { SAL_log('down'); });");
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 12, 34, 0);
        // The move sent first must leave no entry, since the expected log holds only the down's
        // x:y as floats.
        rig.activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 50, 60, 0));
        rig.activity.dispatchTouchEvent(down);
        assertEquals("[12.0:34.0]", logs("MainActivity").toString());
        // The script's log line comes later, so it is polled for.
        assertTrue(rig.until(() -> rig.logged("down"), 2000));
    }

    @Test
    public void secondBackPressWithinTwoSecondsExits() throws Exception {
        rig = new AppRig().start();
        // The first press shows a toast asking for a second press.
        rig.activity.onBackPressed();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        // Sleeping 2.1 seconds lets the two-second window lapse, so the next press counts as a
        // first press again: a second toast and no finish.
        Thread.sleep(2100);
        rig.activity.onBackPressed();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(rig.activity.isFinishing());
        // AppRig.exits returns how many exits the action set off; this third press falls within
        // two seconds of the second one, so the app exits exactly once.
        assertEquals(1, AppRig.exits(() -> rig.activity.onBackPressed()));
        assertTrue(rig.activity.isFinishing());
        assertTrue(anyLog("UmengAnalytics", "onKillProcess"));
    }
}
