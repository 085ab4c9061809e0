/*
 * A GL surface view that hosts the renderer and writes the activity, the display refresh rate and
 * itself into the static engine state. It forwards touches to the input manager and declines key
 * events by returning false. Pausing and resuming work through a request code in that shared
 * state, which the renderer's GL thread consumes on its next frame; pauseRendering blocks until
 * that happens. A custom frame rate switches to on-demand rendering paced by a timer.
 */
package com.engine.core.view;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.engine.core.input.InputManager;
import com.ralnetix.engine.core.EngineState;

import java.util.Timer;
import java.util.TimerTask;

public class V8GLView extends GLSurfaceView {

    private V8Renderer renderer;

    private Timer fpsTimer;
    private int savedRenderMode;
    private boolean renderingEnabled;

    public V8GLView(Activity activity, ReadyListener listener) {
        super(activity);
        // -- request opengl 2.0 --
        setEGLContextClientVersion(2);
        // -- init renderer --
        renderer = new V8Renderer(listener);
        setRenderer(renderer);
        setFocusableInTouchMode(true);
        setFocusable(true);
        // These are static fields, so creating a second view overwrites the activity, the rate and
        // the view reference left by the first.
        EngineState.activity = activity;
        EngineState.refreshRate = (int) activity.getWindowManager().getDefaultDisplay().getRefreshRate();
        EngineState.glView = this;
        renderingEnabled = true;
        // This is the mode resumeRendering restores; setFPS changes it to WHEN_DIRTY.
        savedRenderMode = RENDERMODE_CONTINUOUSLY;
        setRenderMode(savedRenderMode);
    }

    public void executeScript(String script) {
        renderer.executeScript(script);
    }

    /**
     * Blocks the caller until the GL thread handles the request. Render mode is WHEN_DIRTY here,
     * so requestRender is needed to get that frame drawn. skipFrames is zeroed so the frame
     * reaches handlePauseRequest.
     */
    public void pauseRendering() {
        // During shutdown the renderer returns before it reads pauseRequest, so the wait below
        // would never end.
        if (EngineState.shuttingDown) return;
        renderingEnabled = false;
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        // -- tell engine to pause all rendering --
        EngineState.pauseRequest = 1;
        EngineState.skipFrames = 0;
        // -- request & wait for rendering to stop --
        requestRender();
        // The renderer sets the code back to 0 on the GL thread, so calling this from the GL
        // thread would block the only thread that can end the loop.
        while(EngineState.pauseRequest != 0)  {
            try {
                Thread.sleep(20);
            } catch (Exception ignored) {  }
        }
    }

    public void resumeRendering() {
        if (EngineState.shuttingDown) return;
        // Code 2 makes handlePauseRequest reacquire the V8 lock and pass false to the pause
        // callback.
        EngineState.pauseRequest = 2;
        setRenderMode(savedRenderMode);
        renderingEnabled = true;
        // A handled pause left skipFrames at 1, which makes onDrawFrame return at once; zeroing it
        // lets the resume request be handled on the next frame.
        EngineState.skipFrames = 0;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Without this, the timer thread would go on requesting renders after the view is
        // detached.
        if (fpsTimer != null) fpsTimer.cancel();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        return InputManager.getInstance().onTouchEvent(e);
    }

    public void setFPS(final int fps) {
        // Rates within 5 of the current one are ignored: at 60, a request for 58 keeps continuous
        // rendering, while 30 gives a timer period of 1000/30 = 33 ms; fps must not be 0.
        if (Math.abs(EngineState.refreshRate - fps) < 5) return;
        EngineState.refreshRate = fps;
        savedRenderMode = RENDERMODE_WHEN_DIRTY;
        setRenderMode(savedRenderMode);
        if (fpsTimer != null) fpsTimer.cancel();
        fpsTimer = new Timer();
        fpsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // While paused the render mode is WHEN_DIRTY too, so skipping the request here
                // keeps frames from being drawn.
                if (!renderingEnabled) return;
                requestRender();
            }
        }, 0, 1000 / fps);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        super.surfaceChanged(holder, format, w, h);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        super.surfaceCreated(holder);
        // The size is taken from the view only while no design size has been set.
        if (EngineState.designWidth == 0 || EngineState.designHeight == 0)
            EngineState.initSurfaceSize(getWidth(), getHeight());
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        super.surfaceDestroyed(holder);
    }

}
