/*
 * Robolectric tests of the script engine's frame loop and bridge. Most of them run through
 * ScriptRig, which runs frames at a given screen size and collects the script's reports, platform
 * calls and errors. They cover the order of work inside a frame, canvas scale and viewport,
 * timers, platform calls and their answers, pausing and resuming between the GL thread and the
 * script, and touch hit testing. The @After method stops the shadow GL threads and clears the
 * static EngineState.glView so that neither carries over into the next test.
 */
package com.ralnetix.bridge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.engine.core.input.InputManager;
import com.engine.core.view.V8GLView;
import com.lanvilia.alone.host.ShadowGLSurfaceView;
import com.eclipsesource.v8.V8;
import com.ralnetix.engine.core.EngineState;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FrameLoopTest {

    @After
    public void stopGlThreads() {
        ShadowGLSurfaceView.stopAll();
        EngineState.glView = null;
    }

    @Test
    public void frameRunsTimersThenAnswersThenUpdateAndSurvivesErrors() throws Exception {
        ScriptRig rig = ScriptRig.start(640, 960);
        rig.answer = new JSONObject();
        // One script sets up a zero-delay timer, a message answer and an update that throws on its
        // first run.
        rig.run("var root = SAL_getCanvas(0, 0, 320, 480); var n = 0; SAL_setTimeout(function () { report('timer'); }, 0);"
                + "SAL_sendMessage('{}', function () { report('answer'); });"
                + "SAL_globalUpdate(root, function () { n++; if (n == 1) throw new Error('boom'); report('update' + n); });");
        rig.frames(3);
        // Within a frame, timers run before message answers and answers run before the update; the
        // first update's error is collected once, and later frames keep running.
        assertTrue(rig.errors.size() == 1 && rig.errors.get(0).contains("boom"));
        assertEquals(Arrays.asList("timer", "answer", "update2", "update3"), rig.reports());
        // a recreated surface releases the runtime it replaces
        V8 old = ReflectionHelpers.getField(rig.renderer, "v8Runtime");
        rig.renderer.onSurfaceCreated(null, null);
        assertThrows(IllegalStateException.class, () -> old.executeVoidScript("1"));
    }

    @Test
    public void pauseWaitsForGlThreadAndTellsScriptAndSetFpsReachesView() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScriptRig rig = new ScriptRig();
        CountDownLatch ready = new CountDownLatch(1);
        // The startup callback sets the bridge platform, asks for 30 fps, registers the visibility
        // listener and then opens the latch the test waits on.
        V8GLView view = new V8GLView(activity, () -> {
            SalBridge.getInstance().setPlatform(rig);
            EngineState.glView.executeScript(ScriptRig.HELPER + "var root = SAL_getCanvas(0, 0, 320, 480); SAL_setFPS(root, 30);"
                    + "SAL_setVisibleChangeListener(function (paused) { report(paused); });");
            ready.countDown();
        });
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ready.await(5, TimeUnit.SECONDS));
        // SAL_setFPS stores the rate and switches the view to on-demand rendering.
        assertTrue(EngineState.refreshRate == 30 && view.getRenderMode() == GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        // pauseRendering runs on a separate thread and must finish within 3 seconds; by then the
        // script has been told true and skipFrames is above zero.
        Thread pausing = new Thread(view::pauseRendering);
        pausing.start();
        pausing.join(3000);
        assertFalse(pausing.isAlive());
        assertTrue(rig.reports().equals(Arrays.asList("true")) && EngineState.skipFrames > 0);
        view.resumeRendering();
        // Polls for up to about 3 seconds (600 × 5 ms) until the resume reaches the script as
        // false.
        for (int i = 0; i < 600 && rig.messages.size() < 2; i++) Thread.sleep(5);
        assertEquals(Arrays.asList("true", "false"), rig.reports());
        assertTrue(rig.errors.isEmpty());
        // leaving the window cancels the frame timer
        Timer timer = ReflectionHelpers.getField(view, "fpsTimer");
        activity.setContentView(new View(activity));
        // Timer.schedule throws IllegalStateException on a cancelled timer, which is how the
        // cancel is observed.
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() { public void run() { } }, 0));
    }

    @Test
    public void canvasSetsScaleViewportAndRootForGlobalUpdate() throws Exception {
        ScriptRig rig = ScriptRig.start(1080, 1920);
        rig.run("var root = SAL_getCanvas(0, 0, 540, 1200);");
        // SAL_getCanvas sets EngineState's scale, canvas size and viewport together; a canvas that
        // matches the screen, as SAL_setCanvas gives next, yields scale 1 and no offset.
        assertTrue(EngineState.scale == 0.5f && EngineState.canvasWidth == 540 && EngineState.viewportX == 270);
        // SAL_globalUpdate with -7, which is not a root, never reports; SAL_setCanvas returns a
        // root distinct from the first, and the update bound to it runs once per frame after the
        // immediate "true".
        rig.run("var r2 = SAL_setCanvas(0, 0, 1080, 1920); var k = 0; SAL_globalUpdate(-7, function () { report('not a root'); });"
                + "SAL_globalUpdate(r2, function () { report(++k); }); report(r2 != root);");
        assertTrue(EngineState.scale == 1 && EngineState.viewportX + EngineState.viewportY == 0);
        rig.frames(3);
        assertEquals(Arrays.asList("true", "1", "2", "3"), rig.reports());
    }

    @Test
    public void timeoutFiresOnceIntervalRepeatsAndClearStopsBoth() throws Exception {
        ScriptRig rig = ScriptRig.start(320, 480);
        // "once" fires after 30 ms, and the interval clears itself and reports on its third run;
        // every timer that is cleared at once, including an interval cleared with SAL_clearTimeout
        // and one cleared inside a timer callback, never reports.
        rig.run("var every = 0; SAL_setTimeout(function () { report('once'); }, 30);"
                + "var iv = SAL_setInterval(function () { if (++every == 3) { SAL_clearInterval(iv); report('every'); } }, 20);"
                + "SAL_clearTimeout(SAL_setTimeout(report, 10)); SAL_clearTimeout(SAL_setInterval(report, 10));"
                + "SAL_setTimeout(function () { SAL_clearTimeout(SAL_setTimeout(report, 10)); }, 0);");
        // Frames run until the two reports arrive; the six later runs ask for 99 reports, which
        // never come, so each just runs frames for 20 ms to catch a late firing.
        rig.framesUntil(2, 3000);
        for (int i = 0; i < 6; i++) rig.framesUntil(99, 20);
        assertEquals(Arrays.asList("once", "every"), rig.reports());
        assertTrue(rig.calls.isEmpty());
    }

    @Test
    public void platformCallsReachSalCallbackAndAnswersReachScript() throws Exception {
        ScriptRig rig = ScriptRig.start(320, 480);
        rig.answer = new JSONObject("{\"result\":true,\"v\":7}");
        // cb(name) reports the answer's v together with the callback's second argument.
        rig.run("function cb(name) { return function (r, ok) { report(name + ' ' + r.v + ' ' + ok); }; }"
                + "SAL_sendMessage('{\"ask\":1}', cb('message'));"
                + "SAL_showADVideo(cb('adOk'), cb('adFail'), 'reward'); SAL_log('log'); SAL_alert('alert');"
                + "SAL_getCurrency(function (a, b) { report('currency ' + a + b); }); SAL_exit(); SAL_Login(cb('login'));"
                + "SAL_share('t', 'v', cb('share')); SAL_recharge(); SAL_openMenu(cb('menu'));"
                + "report('user ' + SAL_getUserData().v + ' game ' + SAL_getGameInfo().v);"
                + "SAL_payMoney(5, '{\"a\":1}', {}, 0, cb('pay')); SAL_collect('c', cb('collect'));"
                + "SAL_callInput({k: 1}, cb('input')); SAL_openWebView('http://w', cb('web'));");
        // Platform calls reach the rig at once and in call order; SAL_log and SAL_alert add no
        // entry here, and the number 1 in SAL_callInput's object arrives as the string "1".
        assertEquals(Arrays.asList("callPlatform {\"ask\":1}", "showRewardAd reward", "exit", "login", "share t v", "onRecharge",
                "openMenu", "getExtraInfo", "getPlatformInfo", "onCommand 5 {\"a\":1}", "onQuery c", "onEvent {\"k\":\"1\"}",
                "onRequest http://w"), rig.calls);
        // SAL_getCurrency, SAL_getUserData and SAL_getGameInfo report at once, without waiting for
        // a frame.
        assertEquals(Arrays.asList("currency 00", "user 7 game 7"), rig.reports());
        rig.frames(1);
        // Deferred answers fire on the next frame in call order; only the ad callback receives
        // true, because this answer has result true.
        assertEquals(Arrays.asList("currency 00", "user 7 game 7", "message 7 false", "adOk 7 true", "login 7 false",
                "share 7 false", "menu 7 false", "pay 7 false", "collect 7 false", "input 7 false", "web 7 false"), rig.reports());
        rig.answer = new JSONObject("{\"v\":8}");
        rig.run("SAL_showADVideo(cb('adOk'), cb('adFail'), 'again');");
        rig.frames(1);
        // Without result true the ad answer goes to the failure callback; index 11 is the first
        // report after the eleven above.
        assertEquals("adFail 8 false", rig.reports().get(11));
        // with no platform set the platform calls do nothing
        SalBridge.getInstance().setPlatform(null);
        rig.run("SAL_openWebView('http://w', cb('web')); SAL_collect('c'); SAL_sendMessage('{}'); SAL_callInput({k: 1});"
                + " SAL_showADVideo(cb('adOk'), cb('adFail'), 'r');");
    }

    @Test
    public void touchReachesTopmostNodeInCanvasPoints() throws Exception {
        ScriptRig rig = ScriptRig.start(640, 960);
        // Both sprites cover the same area; top is added last, so it takes every touch and low's
        // handler never fires.
        rig.run("var root = SAL_getCanvas(0, 0, 320, 480); var low = SALSprite(''), top = SALSprite('');"
                + "[low, top].forEach(function (s) { SAL_setElementSize(s, 50, 50); SAL_setPosition(s, 100, 100); SAL_addElement(root, s); });"
                + "SAL_addTouchDown(low, function () { report('low'); });"
                + "['Down', 'Move', 'Up', 'Cancel'].forEach(function (k) { this['SAL_addTouch' + k](top, function (p, x, y) { report(k + ' ' + x + ',' + y); }); });"
                + "SAL_addClick(top, function () { report('click'); });");
        // A down at 0,0 misses both sprites and reports nothing.
        touch(1, MotionEvent.ACTION_DOWN, 0, 0);
        touch(1, MotionEvent.ACTION_DOWN, 285, 365);
        touch(1, MotionEvent.ACTION_MOVE, 290, 370);
        // Down, move and up on the sprite in one gesture add a click after the up.
        touch(1, MotionEvent.ACTION_UP, 290, 370);
        rig.frames(1);
        touch(2, MotionEvent.ACTION_DOWN, 285, 365);
        rig.frames(1);
        // Once a down has hit, the up goes to the same node even far outside it, and no click
        // follows.
        touch(2, MotionEvent.ACTION_UP, 600, 900);
        touch(3, MotionEvent.ACTION_DOWN, 285, 365);
        // A cancel is reported at its own position and gives no click.
        touch(3, MotionEvent.ACTION_CANCEL, 285, 365);
        // This gesture hits nothing, so neither its down nor its up is reported.
        touch(4, MotionEvent.ACTION_DOWN, 10, 10);
        touch(4, MotionEvent.ACTION_UP, 10, 10);
        rig.frames(1);
        assertEquals(Arrays.asList("Down 125,125", "Move 130,130", "Up 130,130", "click", "Down 125,125", "Up 440,660",
                "Down 125,125", "Cancel 125,125"), rig.reports());
    }

    /**
     * Sends the event straight to the InputManager singleton, bypassing views; each gesture uses
     * its own downTime, and eventTime is one millisecond later.
     */
    private static void touch(long downTime, int action, float x, float y) {
        InputManager.getInstance().onTouchEvent(MotionEvent.obtain(downTime, downTime + 1, action, x, y, 0));
    }
}
