// Stands in for a device launching the app: a Robolectric launcher (not a test), run by `mvn -B -ntp -q test -Dtest=RunApp` (the README's start command).
package com.lanvilia.alone.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanvilia.alone.MainActivity;
import com.ralnetix.engine.core.EngineState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the game-server stand-in, points the app at it, builds MxApplication (from the manifest)
 * and MainActivity, lets the engine run assets/js/main.js for a few seconds, then prints what the
 * platform and the script did.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    private static final long RUN_MS = 5000;
    private static final long FRAME_MS = 16;

    @Test
    public void run() throws Exception {
        GameServer server = GameServer.startShared();
        System.out.println("[RunApp] game server stand-in at " + server.getBaseUrl());
        List<String> scriptLog = Collections.synchronizedList(new ArrayList<>());
        PrintStream out = System.out;
        System.setOut(new PrintStream(new LineTee(out, scriptLog), true, StandardCharsets.UTF_8));
        try {
            // A device has external storage: GameStartBridge keeps the game under the OBB folder.
            ShadowEnvironment.addExternalDir("sdcard");
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            System.out.println("[RunApp] MxApplication and MainActivity created and resumed");
            // The main looper runs the app's main-thread work; its clock follows real time.
            long end = System.currentTimeMillis() + RUN_MS;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(FRAME_MS, TimeUnit.MILLISECONDS);
                Thread.sleep(FRAME_MS);
            }
            System.setOut(out);
            report(server, scriptLog);
            long closing = System.currentTimeMillis();
            controller.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("[RunApp] MainActivity paused and destroyed in " + (System.currentTimeMillis() - closing) + " ms");
        } finally {
            System.setOut(out);
            ShadowGLSurfaceView.stopAll();
        }
    }

    private static void report(GameServer server, List<String> scriptLog) {
        System.out.println("[RunApp] after " + RUN_MS / 1000 + " s:");
        System.out.println("[RunApp] server requests:");
        for (String request : server.getRequests()) System.out.println("    " + request);
        System.out.println("[RunApp] platform log:");
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Robolectric's and androidx.test's own lines.
            if (item.tag.equals("LifecycleMonitor") || item.tag.equals("OverlayConfig")) continue;
            System.out.println("    " + "VDIWEA".charAt(Math.max(0, Math.min(5, item.type - 2))) + "/" + item.tag + ": " + item.msg);
        }
        System.out.println("[RunApp] script log:");
        synchronized (scriptLog) {
            for (String line : scriptLog) System.out.println("    " + line);
        }
        System.out.println("[RunApp] engine: started=" + EngineState.started
                + " game=" + EngineState.gameWidth + "x" + EngineState.gameHeight
                + " canvas=" + EngineState.canvasWidth + "x" + EngineState.canvasHeight
                + " surface=" + EngineState.surfaceWidth + "x" + EngineState.surfaceHeight
                + " glView=" + (EngineState.glView != null)
                + " scene elements=" + EngineState.sceneTree.getChildCount());
    }

    /** Passes everything on and keeps the lines the script logs through SAL_log/SAL_alert. */
    public static final class LineTee extends OutputStream {
        private final PrintStream target;
        private final List<String> scriptLog;
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();

        public LineTee(PrintStream target, List<String> scriptLog) {
            this.target = target;
            this.scriptLog = scriptLog;
        }

        @Override
        public synchronized void write(int b) {
            target.write(b);
            if (b == '\n') {
                String text = line.toString(StandardCharsets.UTF_8);
                if (text.startsWith("SAL log: ")) scriptLog.add(text.substring("SAL log: ".length()));
                line.reset();
            } else {
                line.write(b);
            }
        }

        @Override
        public void flush() {
            target.flush();
        }
    }
}
