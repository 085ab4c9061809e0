/*
 * Runs the engine on the test thread the way a device's GL thread would, and plays the platform
 * side of SalBridge so tests can see what scripts send out. start resets the static EngineState
 * frame settings, creates the surface, registers the rig with SalBridge between surface creation
 * and sizing, then installs the report helper. Tests then alternate run, for script text, with
 * frames or framesUntil, since asynchronous results reach scripts only when a frame is drawn.
 * callPlatform sorts incoming messages: JSON carrying a report key goes to messages, anything else
 * goes to calls and is answered with answer when that is set.
 */
package com.ralnetix.bridge;

import android.app.Activity;

import com.engine.core.view.V8Renderer;
import com.ralnetix.engine.core.ActionCallback;
import com.ralnetix.engine.core.EngineState;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Test helper: runs the real engine (V8Renderer, SalBridge, EngineState) on the test thread, as the
 * GL thread would. A script reports values with report(v) (SAL_sendMessage of {report: v}) into
 * {@link #messages}; other platform calls are recorded in {@link #calls} and get {@link #answer}.
 */
public class ScriptRig implements SalCallback {

    /**
     * The value is wrapped in an object before stringifying, so callPlatform can tell reports
     * apart by the report key. Arrays and objects therefore come back as org.json values, which
     * reports turns into JSON text.
     */
    public static final String HELPER = "function report(v) { SAL_sendMessage(JSON.stringify({report: v})); }";
    public final V8Renderer renderer = new V8Renderer(null);
    /**
     * These lists are synchronized; iterating one must hold its lock, as reports does.
     */
    public final List<JSONObject> messages = Collections.synchronizedList(new ArrayList<>());
    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    public final List<String> errors = Collections.synchronizedList(new ArrayList<>());
    /**
     * When non-null, call hands it to every callback at once, and getExtraInfo and getPlatformInfo
     * return it. While it is null, callbacks are recorded but never answered.
     */
    public JSONObject answer;

    /** Starts the engine on a surface of the given size, as a device's GL thread does. */
    public static ScriptRig start(int surfaceWidth, int surfaceHeight) {
        ScriptRig rig = new ScriptRig();
        // A freshly built and set-up Activity per start, so each test gets its own.
        EngineState.activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Resets static frame settings that earlier tests may have changed; EngineStateTest, for
        // one, sets pauseRequest and skipFrames directly.
        EngineState.designWidth = EngineState.designHeight = 0;
        EngineState.refreshRate = 60;
        EngineState.timeBased = false;
        EngineState.skipFrames = EngineState.pauseRequest = 0;
        EngineState.initSurfaceSize(surfaceWidth, surfaceHeight);
        rig.renderer.onSurfaceCreated(null, null);
        SalBridge.getInstance().setPlatform(rig);
        rig.renderer.onSurfaceChanged(null, surfaceWidth, surfaceHeight);
        // Installed last, after the engine is ready, so every script a test runs can call report.
        rig.run(HELPER);
        return rig;
    }

    public void run(String script) {
        renderer.executeScript(script);
    }

    public void frames(int count) {
        for (int n = 0; n < count; n++) renderer.onDrawFrame(null);
    }

    /** Runs frames until the script has reported `count` messages or `millis` have passed. */
    public void framesUntil(int count, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (messages.size() < count && System.currentTimeMillis() < end) {
            renderer.onDrawFrame(null);
            // The sleep gives timers, network replies and file loads wall-clock time to progress
            // between frames.
            Thread.sleep(5);
        }
    }

    /** Runs report(expr) and answers the reported value as text. */
    public String ask(String expr) {
        run("report(" + expr + ")");
        return messages.get(messages.size() - 1).opt("report").toString();
    }

    /** The reported values as text. */
    public List<String> reports() {
        List<String> out = new ArrayList<>();
        synchronized (messages) {
            // String.valueOf turns JSON arrays and objects into their JSON text, and a reported
            // null into "null".
            for (JSONObject m : messages) out.add(String.valueOf(m.opt("report")));
        }
        return out;
    }

    /**
     * Records the call by name and answers the callback immediately, but only when an answer has
     * been set.
     */
    private void call(String name, ActionCallback callback) {
        calls.add(name);
        if (callback != null && answer != null) callback.onResult(answer);
    }

    @Override
    public void callPlatform(String params, ActionCallback callback) {
        // Text that fails to parse, or JSON without a report key, falls through and is recorded as
        // a platform call.
        try {
            JSONObject json = new JSONObject(params);
            if (json.has("report")) {
                messages.add(json);
                return;
            }
        } catch (Exception ignored) { }
        call("callPlatform " + params, callback);
    }

    @Override public JSONObject getExtraInfo() { calls.add("getExtraInfo"); return answer; }
    @Override public void onEvent(JSONObject data, ActionCallback cb) { call("onEvent " + data, cb); }
    @Override public void onRecharge() { calls.add("onRecharge"); }
    @Override public String showRewardAd(String code, ActionCallback cb) { call("showRewardAd " + code, cb); return ""; }
    @Override public void onRequest(String method, ActionCallback cb) { call("onRequest " + method, cb); }
    @Override public void exit() { calls.add("exit"); }
    @Override public void onQuery(String method, ActionCallback cb) { call("onQuery " + method, cb); }
    @Override public void onCommand(int method, JSONObject params, ActionCallback cb) { call("onCommand " + method + " " + params, cb); }
    @Override public void openMenu(ActionCallback cb) { call("openMenu", cb); }
    /**
     * Script errors are collected here so tests can assert that none happened.
     */
    @Override public void onError(String msg) { errors.add(msg); }
    @Override public void login(ActionCallback cb) { call("login", cb); }
    @Override public void share(String type, String value, ActionCallback cb) { call("share " + type + " " + value, cb); }
    @Override public JSONObject getPlatformInfo() { calls.add("getPlatformInfo"); return answer; }
}
