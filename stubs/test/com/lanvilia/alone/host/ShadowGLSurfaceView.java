// Stands in for the device's GL thread and surface: a Robolectric shadow of android.opengl.GLSurfaceView.
package com.lanvilia.alone.host;

import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Once the view is attached it delivers surfaceCreated/surfaceChanged to the view (so a subclass's
 * overrides run) and starts a thread that calls the renderer: onSurfaceCreated, onSurfaceChanged
 * with the surface size, then onDrawFrame about 60 times a second (continuous mode) or once per
 * requestRender (when-dirty mode). Detaching delivers surfaceDestroyed and stops the thread. The
 * GLSurfaceView's own surface callbacks only pass the size on, as a device's do.
 */
@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends ShadowSurfaceView {

    private static final long FRAME_MS = 16;
    private static final Set<ShadowGLSurfaceView> running = ConcurrentHashMap.newKeySet();

    @RealObject private GLSurfaceView realObject;

    private final Object lock = new Object();
    private GLSurfaceView.Renderer renderer;
    private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    private boolean renderRequested = true;
    private boolean paused;
    private int width;
    private int height;
    private boolean sizeChanged;
    private GLThread glThread;

    /**
     * Android throws IllegalStateException on a second setRenderer call; this stub has no such
     * check.
     */
    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
        realObject.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                postStartSurface();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                stopSurface();
            }
        });
        // A device resizes the surface with the view's layout.
        realObject.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            if (glThread != null && r - l > 0 && b - t > 0 && (r - l != width || b - t != height)) {
                realObject.surfaceChanged(realObject.getHolder(), PixelFormat.RGB_565, r - l, b - t);
            }
        });
        if (realObject.isAttachedToWindow()) postStartSurface();
    }

    @Implementation
    protected void setRenderMode(int renderMode) {
        // Android throws IllegalArgumentException for a mode other than the two constants; this
        // stores any value, which the thread then treats as when-dirty.
        synchronized (lock) {
            this.renderMode = renderMode;
            lock.notifyAll();
        }
    }

    @Implementation
    protected int getRenderMode() {
        synchronized (lock) {
            return renderMode;
        }
    }

    @Implementation
    protected void requestRender() {
        synchronized (lock) {
            renderRequested = true;
            lock.notifyAll();
        }
    }

    @Implementation
    protected void onPause() {
        synchronized (lock) {
            // Only stops drawing: unlike Android, which by default drops the EGL context and so
            // calls onSurfaceCreated again after resume, nothing is lost here, and this returns
            // without waiting for the thread to pause.
            paused = true;
            lock.notifyAll();
        }
    }

    @Implementation
    protected void onResume() {
        synchronized (lock) {
            paused = false;
            renderRequested = true;
            lock.notifyAll();
        }
    }

    @Implementation
    protected void surfaceCreated(SurfaceHolder holder) {
    }

    @Implementation
    protected void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        synchronized (lock) {
            width = w;
            height = h;
            sizeChanged = true;
            renderRequested = true;
            lock.notifyAll();
        }
    }

    @Implementation
    protected void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Implementation
    protected void surfaceRedrawNeeded(SurfaceHolder holder) {
    }

    @Implementation
    protected void surfaceRedrawNeededAsync(SurfaceHolder holder, Runnable finishDrawing) {
        // Runs the callback at once, where Android runs it only after the GL thread has drawn a
        // frame.
        finishDrawing.run();
    }

    /** The renderer given to setRenderer. */
    public GLSurfaceView.Renderer getRenderer() {
        return renderer;
    }

    /** Like a device, the surface comes with the first traversal after attaching. */
    private void postStartSurface() {
        realObject.post(() -> {
            if (realObject.isAttachedToWindow()) startSurface();
        });
    }

    private void startSurface() {
        if (glThread != null || renderer == null) return;
        int w = realObject.getWidth();
        int h = realObject.getHeight();
        if (w <= 0 || h <= 0) {
            DisplayMetrics dm = realObject.getResources().getDisplayMetrics();
            w = dm.widthPixels;
            h = dm.heightPixels;
        }
        SurfaceHolder holder = realObject.getHolder();
        glThread = new GLThread();
        realObject.surfaceCreated(holder);
        realObject.surfaceChanged(holder, PixelFormat.RGB_565, w, h);
        running.add(this);
        glThread.start();
    }

    private void stopSurface() {
        if (glThread == null) return;
        realObject.surfaceDestroyed(realObject.getHolder());
        GLThread t = glThread;
        glThread = null;
        running.remove(this);
        t.exit();
    }

    /**
     * Stops every GL thread still running, e.g. after a test that left its activity alive
     * (destroying the activity detaches the view and stops its thread by itself).
     */
    public static void stopAll() {
        for (ShadowGLSurfaceView s : running) {
            GLThread t = s.glThread;
            s.glThread = null;
            if (t != null) t.exit();
        }
        running.clear();
    }

    private class GLThread extends Thread {
        private boolean exiting;

        GLThread() {
            super("GLThread");
            setDaemon(true);
        }

        void exit() {
            synchronized (lock) {
                exiting = true;
                lock.notifyAll();
            }
            if (Thread.currentThread() != this) {
                try {
                    join(2000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        @Override
        public void run() {
            // Passes null for GL10 and EGLConfig, here and below, where Android passes real
            // objects.
            renderer.onSurfaceCreated(null, null);
            long nextFrame = System.currentTimeMillis();
            while (true) {
                boolean resize;
                int w;
                int h;
                synchronized (lock) {
                    while (true) {
                        if (exiting) return;
                        if (!paused && (sizeChanged || renderRequested)) break;
                        if (!paused && renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) {
                            long wait = nextFrame - System.currentTimeMillis();
                            if (wait <= 0) break;
                            waitOn(wait);
                        } else {
                            waitOn(0);
                        }
                    }
                    resize = sizeChanged;
                    sizeChanged = false;
                    renderRequested = false;
                    w = width;
                    h = height;
                }
                if (resize) renderer.onSurfaceChanged(null, w, h);
                renderer.onDrawFrame(null);
                nextFrame = Math.max(nextFrame + FRAME_MS, System.currentTimeMillis());
            }
        }

        private void waitOn(long ms) {
            try {
                lock.wait(ms);
            } catch (InterruptedException e) {
                exiting = true;
            }
        }
    }
}
