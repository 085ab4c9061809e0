/*
 * Runs the engine on the GL thread. Each frame it reads input, runs queued node callbacks and
 * removals, advances updatables, timed tasks and script tasks, draws the scene tree, runs script
 * work, expires finished items, updates textures and draws an optional profiling overlay. All of
 * this goes through static EngineState collections and flags that code outside this class fills.
 * Surface creation tears down and rebuilds the V8 runtime, and a shutdown flag makes the next
 * frame release everything and stop drawing. Pause requests from the view are handled here: the V8
 * lock is released while paused and taken back on resume.
 */
package com.engine.core.view;

import android.graphics.Color;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.ralnetix.bridge.SalBridge;
import com.ralnetix.engine.media.Expirable;
import com.engine.core.input.InputManager;
import com.engine.core.resource.AssetManager;
import com.ralnetix.engine.util.AssetRegistry;
import com.ralnetix.engine.util.SceneManager;
import com.ralnetix.engine.util.Updatable;
import com.app.scene.SceneNode;
import com.app.scene.TextNode;
import com.engine.core.script.ScriptTask;
import com.ralnetix.engine.core.EngineState;
import com.engine.core.task.Scheduled;
import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class V8Renderer implements GLSurfaceView.Renderer {

    /**
     * While profiling, this timer fires once a second and sets fpsSampleDue, so the overlay shows
     * per-second totals.
     */
    private Timer fpsTimer;
    private TextNode overlay;
    private V8 v8Runtime;
    private ReadyListener readyListener;
    private long lastTickTime;
    private List<Updatable> updatesToFinish;
    private boolean profilingEnabled;
    private boolean fpsSampleDue;
    /**
     * Index 0 counts frames and the other slots sum milliseconds per stage; slot n fills
     * placeholder %(n+1) in statsFormat.
     */
    private int[] timings;
    private String statsFormat;

    public V8Renderer(ReadyListener listener) {
        readyListener = listener;
        lastTickTime = 0;
        updatesToFinish = new ArrayList<>();
        profilingEnabled = false;
        fpsSampleDue = false;
        timings = new int[15];

        statsFormat = "FPS: %1" +
                "\nswap buffer: %2" +
                "\nexit: %3" +
                "\ninterrupt: %4" +
                "\ntouch: %5" +
                "\naction call back: %6" +
                "\nglobal update: %7" +
                "\nglobal draw: %8" +
                "\njs main loop: %9" +
                "\ndestroy obj: %10" +
                "\naudio call back: %11" +
                "\nupdate texture: %12" +
                "\nupdate debug: %13";
    }

    /**
     * Returns true when a request was handled, so onDrawFrame skips the rest of that frame; code 1
     * pauses and code 2 resumes.
     */
    private boolean handlePauseRequest() {
        if (EngineState.pauseRequest == 0) return false;
        // -- resuming: take the V8 lock back --
        if (EngineState.pauseRequest == 2) v8Runtime.getLocker().acquire();
        if (EngineState.pauseCallback != null) {
            V8Array args = new V8Array(v8Runtime).push((EngineState.pauseRequest == 1));
            EngineState.pauseCallback.call(EngineState.pauseCallback, args);
            // The argument array is released right after the call so no V8 handle outlives this
            // frame.
            args.release();
        }
        // -- pausing: release V8 and skip frames until resumed --
        if (EngineState.pauseRequest == 1) {
            v8Runtime.getLocker().release();
            // skipFrames at 1 makes onDrawFrame return at its first line until resumeRendering
            // zeroes it.
            EngineState.skipFrames++;
        }
        // Setting the code back to 0 is what ends the wait loop in pauseRendering.
        EngineState.pauseRequest = 0;
        return true;
    }

    private void stopTimers() {
        if (fpsTimer != null) {
            fpsTimer.cancel();
            fpsTimer = null;
        }
        if (overlay != null) {
            overlay.dispose();
            overlay = null;
        }
    }

    /**
     * The size is read on each pass, so nodes queued during a removal are removed in the same pass
     * before the queue is cleared.
     */
    private void flushRemovals() {
        if (EngineState.destroyQueue == null || EngineState.destroyQueue.size() <= 0) return;
        for (int n = 0; n < EngineState.destroyQueue.size(); n++) {
            SceneNode node = EngineState.destroyQueue.get(n);
            EngineState.sceneTree.removeNode(node);
        }
        EngineState.destroyQueue.clear();
    }

    private void drawFrame() {
        if (!EngineState.sceneTree.canRender()) return;
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // The viewport is the surface size times the scale, offset by viewportX/Y; for example, a
        // 1080x1920 surface at scale 0.5 gives a 540x960 viewport.
        GLES20.glViewport(EngineState.viewportX,
                EngineState.viewportY,
                (int) (EngineState.surfaceWidth * EngineState.scale),
                (int) (EngineState.surfaceHeight * EngineState.scale));
        EngineState.sceneTree.renderFrame();
    }

    /**
     * Updatables are finished before timed tasks tick and script tasks step, and node updates come
     * last.
     */
    private void updateScene() {
        updateObjects();
        updateTimedTasks();
        runScriptQueue();
        EngineState.sceneTree.updateAll();
    }

    private void startTimers() {
        overlay = new TextNode(false, false);
        overlay.setFont(24, Typeface.NORMAL);
        overlay.setColor(Color.RED);
        fpsTimer = new Timer();
        // The first sample is due at once, then once every 1000 ms.
        fpsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                fpsSampleDue = true;
            }
        }, 0, 1000);
    }

    /**
     * Node callbacks are finished in queue order; entries added during the loop are run too, since
     * the size is read on each pass.
     */
    private void runPendingCallbacks() {
        if (EngineState.pendingCallbacks == null || EngineState.pendingCallbacks.size() <= 0) return;
        for (int n = 0; n < EngineState.pendingCallbacks.size(); n++) {
            SceneNode node = EngineState.pendingCallbacks.get(n);
            node.finishAction();
        }
        EngineState.pendingCallbacks.clear();
    }

    /**
     * Expired entries are collected first and removed from the list before any expire handler
     * runs, so no handler sees a half-scanned list or finds its own entry still active.
     */
    private void removeFinishedItems() {
        if (EngineState.expirables == null || EngineState.expirables.size() <= 0) return;
        List<Expirable> toExpire = null;
        for (int n = 0; n < EngineState.expirables.size(); n++) {
            Expirable e = EngineState.expirables.get(n);
            if (e.isExpired()) {
                if (toExpire == null) toExpire = new ArrayList<>();
                toExpire.add(e);
            }
        }
        if (toExpire == null) return;
        // -- first pass: remove from active list --
        for (int n = 0; n < toExpire.size(); n++) {
            Expirable e = toExpire.get(n);
            EngineState.expirables.remove(e);
        }
        // -- second pass: call expire handler --
        for (int n = 0; n < toExpire.size(); n++) {
            Expirable e = toExpire.get(n);
            e.expire();
        }

    }

    /**
     * The local flag follows EngineState.profilingEnabled, and timers start or stop only when the
     * two differ; the new value takes effect in onDrawFrame's timing code from the next frame.
     */
    private void updateOverlay() {
        // -- start/stop timers --
        if (EngineState.profilingEnabled && !profilingEnabled) {
            profilingEnabled = true;
            startTimers();
        } else if (!EngineState.profilingEnabled && profilingEnabled) {
            profilingEnabled = false;
            stopTimers();
        }
        // -- update overlay --
        if (overlay == null) return;
        if (fpsSampleDue) {
            fpsSampleDue = false;
            String stats = statsFormat;
            // This runs from the highest index down so that %10 to %13 are replaced before %1,
            // which would otherwise also match their first two characters; each slot is zeroed so
            // the next sample covers a fresh second, for example 58 frames giving FPS: 58.
            for (int n = timings.length - 1; n >= 0; n--) {
                stats = stats.replaceAll("%" + (n + 1), timings[n] + "");
                timings[n] = 0;
            }
            overlay.setText(stats);
        }
        overlay.update();
        overlay.draw();
    }

    /**
     * Only entries present at the start are ticked; tasks added during a tick wait a frame but
     * stay unless they are already done.
     */
    private void updateTimedTasks() {
        int count;
        if (EngineState.timedTasks == null ||
                (count =  EngineState.timedTasks.size()) <= 0) return;
        for (int n = 0; n < count; n++) {
            Scheduled tt = EngineState.timedTasks.get(n);
            if (tt == null) continue;
            tt.tick();
        }
        // -- clear finished tasks --
        int n = 0;
        // The index moves on only when an entry is kept, because remove(n) shifts the next entry
        // into slot n.
        while(n < EngineState.timedTasks.size()) {
            Scheduled tt = EngineState.timedTasks.get(n);
            if (tt == null || tt.isDone()) EngineState.timedTasks.remove(n);
            else n++;
        }
    }

    /**
     * The head task is stepped once per frame; when it finishes, it is dropped and start runs on
     * the new head in that same frame, otherwise start runs again on the task just stepped.
     */
    private void runScriptQueue() {
        if (EngineState.scriptQueue.size() <= 0) return;
        ScriptTask sTask = EngineState.scriptQueue.get(0);
        sTask.step();
        if (sTask.isFinished()) {
            EngineState.scriptQueue.remove(0);
            if (EngineState.scriptQueue.size() <= 0) return;
            sTask = EngineState.scriptQueue.get(0);
        }
        sTask.start();
    }

    /**
     * Only the entries present when the method begins are handled; an entry marked in
     * removedUpdates is finished without being updated, and any other entry is finished once
     * isReady reports true.
     */
    private void updateObjects() {
        int updateCount = EngineState.pendingUpdates.size();
        if (updateCount <= 0) return;
        updatesToFinish.clear();
        for (int n = 0; n < updateCount; n++) {
            Updatable update = EngineState.pendingUpdates.get(n);
            if (!EngineState.removedUpdates.contains(update)) {
                update.update();
                if (!update.isReady()) continue;
            }
            updatesToFinish.add(update);
        }
        // -- ensure that entries removed asynchronously are completed --
        for (int n = 0; n < updateCount; n++) {
            Updatable update = EngineState.pendingUpdates.get(n);
            if (EngineState.removedUpdates.contains(update) &&
                    !updatesToFinish.contains(update)) updatesToFinish.add(update);
        }
        // -- second pass: finish updates that are ready --
        for (int n = 0; n < updatesToFinish.size();n++) {
            Updatable update = updatesToFinish.get(n);
            update.finish();
            EngineState.pendingUpdates.remove(update);
        }
        // Keeps the marks of entries beyond the snapshot, such as a timer made and cleared during
        // this pass, for the next frame.
        EngineState.removedUpdates.retainAll(EngineState.pendingUpdates);
    }

    /**
     * Runs at once on the caller's thread and needs the runtime that onSurfaceCreated builds
     * before it calls the ready listener.
     */
    public void executeScript(String script) {
        v8Runtime.executeVoidScript(script);
    }

    /**
     * Also called from onSurfaceCreated before any runtime exists, so each step must cope with an
     * empty engine.
     */
    public void shutdownEngine() {
        stopTimers();
        EngineState.sceneTree.releaseAll();
        SceneManager.getInstance().shutdown();
        AssetRegistry.getInstance().releaseAll();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Set to 1 by a handled pause, so no frame work runs until resumeRendering zeroes it.
        if (EngineState.skipFrames > 0) return;

        if (profilingEnabled) {
            timings[0]++;
            // This slot measures the gap from the last stamp of the previous frame to now; on the
            // first frame lastTickTime is 0, so nothing is added.
            timings[1] += lastTickTime != 0 ? (System.currentTimeMillis() -  lastTickTime) : 0;
            lastTickTime = System.currentTimeMillis();
        }

        if (EngineState.shuttingDown) {
            // Teardown runs once; shutdownDone makes every later frame return here without drawing
            // until onSurfaceCreated clears the flags.
            if (!EngineState.shutdownDone) {
                EngineState.resetState();
                if (v8Runtime != null) {
                    v8Runtime.terminateExecution();
                    // With false, J2V8 releases the runtime without checking for handles that were
                    // never released.
                    v8Runtime.release(false);
                    v8Runtime = null;
                }
                SalBridge.getInstance().dispose();
                shutdownEngine();
                AssetManager.getInstance().loadAssets();
                EngineState.shutdownDone = true;
            }
            return;
        }

        if (profilingEnabled) {
            timings[2] += System.currentTimeMillis() - lastTickTime;
            lastTickTime = System.currentTimeMillis();
        }
        try {
            // A frame that handles a pause or resume does no other work.
            if (handlePauseRequest()) return;

            EngineState.frameDirty = false;
            if (profilingEnabled) {
                timings[3] += System.currentTimeMillis() - lastTickTime;
                lastTickTime = System.currentTimeMillis();
            }

            // 1. update input states
            InputManager.getInstance().update();

            if (profilingEnabled) {
                timings[4] += System.currentTimeMillis() - lastTickTime;
                lastTickTime = System.currentTimeMillis();
            }

            // 2. run action callbacks
            runPendingCallbacks();

            if (profilingEnabled) {
                timings[5] += System.currentTimeMillis() - lastTickTime;
                lastTickTime = System.currentTimeMillis();
            }

            // 2b. clear completely removed objects
            flushRemovals();

            // Slot 9 is placeholder %10, destroy obj, so this stage is listed after the script
            // loop in the overlay although it runs before the update.
            if (profilingEnabled) {
                timings[9] += System.currentTimeMillis() - lastTickTime;
                lastTickTime = System.currentTimeMillis();
            }

            // 3. run the UPDATE
            updateScene();

            if (profilingEnabled) {
                timings[6] += System.currentTimeMillis() - lastTickTime;
                lastTickTime = System.currentTimeMillis();
            }

            // 4. render the scene
            drawFrame();

            if (profilingEnabled) {
                timings[7] += System.currentTimeMillis() - lastTickTime;
                lastTickTime = System.currentTimeMillis();
            }

            // 5. run JS main loop
            EngineState.commitFrame();
            EngineState.runScripts(v8Runtime);

            if (profilingEnabled) {
                timings[8] += System.currentTimeMillis() - lastTickTime;
                lastTickTime = System.currentTimeMillis();
            }

            // 6. run audio callbacks
            removeFinishedItems();

            if (profilingEnabled) {
                timings[10] += System.currentTimeMillis() - lastTickTime;
                lastTickTime = System.currentTimeMillis();
            }

            // 6b. update textures
            SceneManager.getInstance().update();

            if (profilingEnabled) {
                timings[11] += System.currentTimeMillis() - lastTickTime;
                lastTickTime = System.currentTimeMillis();
            }

            // 7. update and render the runtime overlay
            updateOverlay();

            if (profilingEnabled) {
                timings[12] += System.currentTimeMillis() - lastTickTime;
                lastTickTime = System.currentTimeMillis();
            }

        } catch (Throwable err) {
            // Any error ends the current frame early and is sent to the platform as a stack trace;
            // the next frame starts over from the top.
            SalBridge.getInstance().notifyPlatform(EngineState.stackTraceOf(err));
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        EngineState.setSurfaceSize(width, height);
        // Uses the viewport values and scale that setSurfaceSize has just written, in the same
        // form as drawFrame.
        GLES20.glViewport(EngineState.viewportX,
                EngineState.viewportY,
                (int) (EngineState.surfaceWidth * EngineState.scale),
                (int) (EngineState.surfaceHeight * EngineState.scale));
    }

    /**
     * Also runs when the EGL context is recreated, so all engine state is reset, the old runtime is
     * released and a new one is built.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        try {
            EngineState.resetState();
            shutdownEngine();
            if (v8Runtime != null) {
                // A paused engine has given the lock back, and V8 releases only a locked runtime.
                v8Runtime.getLocker().acquire();
                // Any script still running is stopped before the runtime is released.
                v8Runtime.terminateExecution();
                v8Runtime.release(false);
            }
            v8Runtime = V8.createV8Runtime();
            SalBridge.getInstance().init(v8Runtime);
            // Clearing both flags lets onDrawFrame run normal frames again after a shutdown.
            EngineState.shuttingDown = false;
            EngineState.shutdownDone = false;
            AssetManager.getInstance().loadAssets();
            SceneManager.getInstance().init();
            GLES20.glClearColor(0, 0, 0, 0);
            // The listener runs last, after the runtime, bridge, assets and scene manager are all
            // set up.
            if (readyListener != null) readyListener.onReady();
        } catch (Throwable err) {
            SalBridge.getInstance().notifyPlatform(EngineState.stackTraceOf(err));
        }
    }

}
