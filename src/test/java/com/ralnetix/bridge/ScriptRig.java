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
 * GL thread would. A script reports values with SAL_sendMessage(JSON.stringify(value)); they land
 * in {@link #messages}. Every other platform call is recorded by name in {@link #calls}.
 */
public class ScriptRig implements SalCallback {

    public final V8Renderer renderer = new V8Renderer(null);
    public final List<JSONObject> messages = Collections.synchronizedList(new ArrayList<>());
    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    public final List<String> errors = Collections.synchronizedList(new ArrayList<>());
    /** What callPlatform answers to a message that is not a report; null answers nothing. */
    public JSONObject answer;

    /** Starts the engine on a surface of the given size, as a device's GL thread does. */
    public static ScriptRig start(int surfaceWidth, int surfaceHeight) {
        ScriptRig rig = new ScriptRig();
        EngineState.activity = Robolectric.buildActivity(Activity.class).setup().get();
        EngineState.designWidth = EngineState.designHeight = 0;
        EngineState.initSurfaceSize(surfaceWidth, surfaceHeight);
        rig.renderer.onSurfaceCreated(null, null);
        SalBridge.getInstance().setPlatform(rig);
        rig.renderer.onSurfaceChanged(null, surfaceWidth, surfaceHeight);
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
            Thread.sleep(5);
        }
    }

    public JSONObject last() {
        return messages.get(messages.size() - 1);
    }

    @Override
    public void callPlatform(String params, ActionCallback callback) {
        try {
            JSONObject json = new JSONObject(params);
            if (json.has("report")) {
                messages.add(json);
                return;
            }
        } catch (Exception ignored) { }
        calls.add("callPlatform " + params);
        if (callback != null && answer != null) callback.onResult(answer);
    }

    @Override public JSONObject getExtraInfo() { calls.add("getExtraInfo"); return new JSONObject(); }
    @Override public void onEvent(JSONObject data, ActionCallback callback) { calls.add("onEvent " + data); }
    @Override public void onRecharge() { calls.add("onRecharge"); }
    @Override public String showRewardAd(String requestCode, ActionCallback callback) {
        calls.add("showRewardAd " + requestCode);
        if (callback != null && answer != null) callback.onResult(answer);
        return "";
    }
    @Override public void onRequest(String method, ActionCallback callback) { calls.add("onRequest " + method); }
    @Override public void exit() { calls.add("exit"); }
    @Override public void onQuery(String method, ActionCallback callback) { calls.add("onQuery " + method); }
    @Override public void onCommand(int method, JSONObject params, ActionCallback callback) { calls.add("onCommand " + method); }
    @Override public void openMenu(ActionCallback callback) { calls.add("openMenu"); }
    @Override public void onError(String msg) { errors.add(msg); }
    @Override public void login(ActionCallback callback) { calls.add("login"); }
    @Override public void share(String type, String value, ActionCallback callback) { calls.add("share " + type + " " + value); }
    @Override public JSONObject getPlatformInfo() { calls.add("getPlatformInfo"); return new JSONObject(); }
}
