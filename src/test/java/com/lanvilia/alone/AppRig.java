package com.lanvilia.alone;

import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.os.Looper;

import com.lanvilia.alone.host.GameServer;
import com.lanvilia.alone.host.RunApp;
import com.lanvilia.alone.host.ShadowGLSurfaceView;
import com.ralnetix.engine.core.EngineState;
import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Test helper: starts MxApplication and MainActivity as a device does and keeps the script's SAL_log lines. */
final class AppRig {
    final GameServer server;
    final List<String> log = Collections.synchronizedList(new ArrayList<>());
    ActivityController<MainActivity> controller;
    MainActivity activity;
    private final PrintStream out = System.out;
    private GLSurfaceView.Renderer renderer;

    private final int firstRequest;

    AppRig() throws Exception {
        server = GameServer.startShared();
        firstRequest = server.getRequests().size();
        // Each test is a new process on a device: static state of the earlier test's app goes.
        ReflectionHelpers.setField(CgAntiAddiction.getInstance(), "context", null);
        ReflectionHelpers.setStaticField(ChannelDiffManager.class, "lastClickTime", 0L);
        AdManager.setInterstitialAd(null);
        AdManager.setAdLoading(false);
        ShadowEnvironment.addExternalDir("sdcard");
        System.setOut(new PrintStream(new RunApp.LineTee(out, log), true, StandardCharsets.UTF_8));
    }

    /** Starts MainActivity and waits until main.js ran startRun. */
    AppRig start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        if (!until(() -> logged("startRun"), 5000)) throw new AssertionError("startRun never ran");
        return this;
    }

    /** Stops the GL thread: frames then run on the test thread, between the scripts a test runs. */
    AppRig takeOver() {
        ShadowGLSurfaceView.stopAll();
        renderer = ((ShadowGLSurfaceView) Shadow.extract(EngineState.glView)).getRenderer();
        return this;
    }

    /** The server requests made since this rig was made, as "METHOD path -> code". */
    String requests() {
        List<String> all = server.getRequests();
        return all.subList(firstRequest, all.size()).toString();
    }

    void js(String script) {
        EngineState.glView.executeScript(script);
    }

    boolean logged(String part) {
        synchronized (log) {
            for (String s : log) if (s.contains(part)) return true;
        }
        return false;
    }

    /** Idles the main looper (and draws frames after takeOver) until the condition holds. */
    boolean until(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS);
            if (renderer != null) renderer.onDrawFrame(null);
            try { Thread.sleep(4); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        return true;
    }

    /** Runs r with System.exit refused; answers how often the app tried to exit. */
    @SuppressWarnings("removal")
    static int exits(Runnable r) {
        int[] count = {0};
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                count[0]++;
                throw new SecurityException("exit refused in test");
            }
        });
        try {
            r.run();
        } catch (SecurityException ignored) {
        } finally {
            System.setSecurityManager(null);
        }
        return count[0];
    }

    void close() {
        System.setOut(out);
        ShadowGLSurfaceView.stopAll();
    }
}
