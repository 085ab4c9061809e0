/*
 * Robolectric tests for EngineState's static machinery: canvas scaling and touch mapping,
 * frame-driven timers, the pause, resume and shutdown handshake between flag fields and drawn
 * frames, and the request, preload and upload callbacks. Most tests start a ScriptRig so frames
 * can be drawn, set EngineState fields directly, and check how the following frames react. Results
 * of background work are gathered and compared only after enough frames have run.
 * requestReplyTypesAndLoads borrows ScriptIoTest.serve for a loopback HTTP server.
 */
package com.ralnetix.engine.core;

import static org.junit.Assert.*;

import com.ralnetix.bridge.ScriptRig;
import com.ralnetix.engine.util.Updatable;
import com.ralnetix.bridge.ScriptIoTest;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class EngineStateTest {

    @Test
    public void scaleViewportAndTouchMapping() {
        EngineState.setSurfaceSize(1000, 2001);
        EngineState.setCanvasSize(250, 1000);
        // 0.25 equals 250 / 1000, the smaller of the width ratio 250/1000 and the height ratio
        // 1000/2001.
        assertEquals(0.25f, EngineState.scale, 0);
        // 375 leaves (1000 - 250) / 2 columns on each side of the 250-wide viewport.
        assertEquals(Arrays.asList(375, 750), Arrays.asList(EngineState.viewportX, EngineState.viewportY));
        // viewportY counts from the bottom: the 250 x 500 viewport's top row is 2001 - 750 - 500.
        assertEquals(Arrays.asList(0f, 250f, 0f, 1000f), Arrays.asList(EngineState.toCanvasX(375), EngineState.toCanvasX(625),
                EngineState.toCanvasY(751), EngineState.toCanvasY(1251)));
        // With a canvas twice the surface, both ratios exceed 1, yet the result is a scale of 1
        // and a viewport at 0,0.
        EngineState.setCanvasSize(2000, 4000);
        assertTrue(EngineState.scale == 1 && EngineState.viewportX + EngineState.viewportY == 0);
    }

    @Test
    public void timersFireAtTheirDueTimesOnceAFrame() throws Exception {
        ScriptRig rig = ScriptRig.start(320, 480);
        long t0 = System.currentTimeMillis();
        List<Long> once = new ArrayList<>(), every = new ArrayList<>();
        // Results are recorded as milliseconds since t0. The asserts below show the -1 timer
        // firing exactly once, no earlier than 40 ms. They show the repeating one first firing no
        // earlier than 40 ms and then at least 30 ms apart.
        EngineState.createTimer(r -> once.add(System.currentTimeMillis() - t0), 40, -1);
        Updatable interval = EngineState.createTimer(r -> every.add(System.currentTimeMillis() - t0), 10, 30);
        while (every.size() < 3 && System.currentTimeMillis() - t0 < 3000) rig.framesUntil(1, 5);
        assertTrue(once.size() == 1 && once.get(0) >= 40 && every.size() == 3);
        for (int i = 0; i < 3; i++) assertTrue(every.toString(), every.get(i) >= 40 + 30 * i);
        // Once the single-shot timer has fired, it leaves pendingUpdates, and only the repeating
        // timer remains.
        assertEquals(Collections.singletonList(interval), EngineState.pendingUpdates);
        Thread.sleep(100);
        int before = every.size();
        rig.frames(2);
        // About three periods are overdue after 100 ms, yet two frames add only one call, so a
        // late timer does not catch up on the periods it missed.
        assertEquals(before + 1, every.size());
        EngineState.removeTimer(interval);
        Thread.sleep(40);
        rig.frames(1);
        // The removal takes effect during the next frame: no further call happens even though a
        // period has passed.
        assertEquals(before + 1, every.size());
        // After that frame, both the pending list and the removal list are empty again.
        assertTrue(EngineState.pendingUpdates.isEmpty() && EngineState.removedUpdates.isEmpty());
    }

    @Test
    public void pauseResumeAndShutdownHandShakes() throws Exception {
        ScriptRig rig = ScriptRig.start(320, 480);
        rig.run("var root = SAL_getCanvas(0, 0, 320, 480); SAL_setVisibleChangeListener(report);"
                + "SAL_globalUpdate(root, function () { report('frame'); });");
        EngineState.pauseRequest = 1;
        rig.frames(3);
        // pauseRequest 1 makes the visibility listener report true and stops the global update
        // from reporting. The frames clear the request to 0 and leave skipFrames at 1.
        assertTrue(rig.reports().equals(Arrays.asList("true")) && EngineState.pauseRequest == 0 && EngineState.skipFrames == 1);
        EngineState.pauseRequest = 2;
        // skipFrames is cleared by hand so the resumed frames are not skipped.
        EngineState.skipFrames = 0;
        rig.frames(2);
        // pauseRequest 2 makes the listener report false, and the global update runs again on the
        // next frame.
        assertEquals(Arrays.asList("true", "false", "frame"), rig.reports());
        EngineState.shuttingDown = true;
        rig.frames(2);
        // After shutdown, messages holds only the three earlier reports, because frames no longer
        // run the script's update.
        assertTrue(EngineState.shutdownDone && EngineState.destroyed && rig.messages.size() == 3);
        rig.renderer.onSurfaceCreated(null, null);
        // Creating the surface again clears all three shutdown flags, so the engine can start
        // over.
        assertFalse(EngineState.shuttingDown || EngineState.shutdownDone || EngineState.destroyed);
    }

    @Test
    public void requestReplyTypesAndLoads() throws Exception {
        HttpServer server = ScriptIoTest.serve(ex -> {
            byte[] reply = (ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery() + " "
                    + ex.getRequestHeaders().getFirst("Content-Type") + " "
                    + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/gone") ? 404 : 200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        try {
            ScriptRig rig = ScriptRig.start(320, 480);
            File root = Files.createTempDirectory("game").toFile();
            Files.write(new File(root, "a.txt").toPath(), "file text".getBytes(StandardCharsets.UTF_8));
            EngineState.gameRootPath = root.getPath();
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // A TreeMap makes toString list keys in sorted order whatever order the callbacks
            // arrive in, and the synchronized wrapper guards it across threads.
            Map<String, String> got = Collections.synchronizedMap(new TreeMap<>());
            Map<String, String> form = Collections.singletonMap("k", "v");
            // Method 0 is sent as GET with the form map as the query k=v. A 404 still delivers its
            // status and body rather than -1.
            EngineState.request(base + "/gone", 0, 1, r -> got.put("404", r.toString()), form, null, false);
            // Method 1 is sent as POST. Reply type 2 turns a reply that is not JSON into an empty
            // object.
            EngineState.request(base + "/x", 1, 2, r -> got.put("json", r.toString()), "body", null, true);
            // A Content-Type given in the header map is sent as it stands.
            EngineState.request(base + "/x", 1, 1, r -> got.put("header", r.toString()), "b",
                    Collections.singletonMap("Content-Type", "a/b"), false);
            // A relative name is read from the game root. The missing name and the refused
            // connection on port 1 both give status -1 with empty data.
            EngineState.request("a.txt", 0, 1, r -> got.put("file", r.toString()), null, null, false);
            EngineState.request("none.txt", 0, 1, r -> got.put("missing", r.toString()), null, null, false);
            EngineState.request("http://127.0.0.1:1/", 0, 1, r -> got.put("refused", r.toString()), null, null, false);
            // Preloading a list that contains a missing name ends with process 1 and status -1.
            EngineState.preload(new String[] {"a.txt", "none.txt"}, r -> got.put("preload", r.toString()), 0);
            EngineState.uploadImage(base + "/up", "get", r -> got.put("upload", r.toString()), form);
            long end = System.currentTimeMillis() + 5000;
            while (got.size() < 8 && System.currentTimeMillis() < end) rig.framesUntil(1, 10);
            assertEquals("{404={\"status\":404,\"data\":\"GET k=v null \"},"
                    + " file={\"status\":200,\"data\":\"file text\"}, header={\"status\":200,\"data\":\"POST null a\\/b b\"},"
                    + " json={\"status\":200,\"data\":{}}, missing={\"status\":-1,\"data\":\"\"},"
                    + " preload={\"process\":1,\"status\":-1}, refused={\"status\":-1,\"data\":\"\"}, upload={\"status\":200}}",
                    got.toString());
        } finally {
            server.stop(0);
        }
    }
}
