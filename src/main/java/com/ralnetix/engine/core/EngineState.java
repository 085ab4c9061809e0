package com.ralnetix.engine.core;

import android.app.Activity;

import com.app.scene.RootLayout;
import com.app.scene.SceneNode;
import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.engine.core.script.ScriptTask;
import com.engine.core.task.Scheduled;
import com.engine.core.view.V8GLView;
import com.ralnetix.engine.font.AtlasFont;
import com.ralnetix.engine.font.FileFont;
import com.ralnetix.engine.font.Font;
import com.ralnetix.engine.media.Expirable;
import com.ralnetix.engine.util.AssetRegistry;
import com.ralnetix.engine.util.Updatable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The engine's shared state: the view and its sizes, the per-frame work lists V8Renderer drains,
 * and the queue that carries results from other threads into the frame loop.
 *
 * Every call into the script runtime happens on the GL thread. Work finished elsewhere (platform
 * answers through invokeResult, network and file loads) is queued; commitFrame() fixes what this
 * frame runs and runScripts(runtime) runs it, then the global update function.
 */
public class EngineState {

    /** Shader effects SAL_setMask names, drawn by SceneManager's program. */
    public enum EffectType {
        NONE, BLEND, HUE, BLUR, PALPITATION, MOSAIC, GLITCH, SCALE, COLOR
    }

    public enum BlendMode {
        BLEND_NORMAL, BLEND_MULTIPLY, BLEND_SCREEN, BLEND_LIGHTEN, BLEND_SUBTRACT, BLEND_COLOR, BLEND_SATURATION
    }

    public static Activity activity;
    public static V8GLView glView;
    /** Frames per second: the display's rate, or what SAL_setFPS set. */
    public static volatile int refreshRate = 60;

    // ---- sizes ----
    /** The view's size when its first surface was created. */
    public static int designWidth, designHeight;
    /** The GL surface's size. */
    public static int surfaceWidth, surfaceHeight;
    /** The script's canvas (SAL_getCanvas); the surface size until the script sets one. */
    public static int canvasWidth = 1, canvasHeight = 1;
    /**
     * The viewport is the surface scaled by scale and centred: (viewportX, viewportY, surfaceWidth
     * * scale, surfaceHeight * scale), with scale = min(1, canvasWidth / surfaceWidth,
     * canvasHeight / surfaceHeight). The canvas fills the viewport.
     */
    public static float scale = 1;
    public static int viewportX, viewportY;
    /** The size the app starts the game with (startRun's arguments). */
    public static int gameWidth, gameHeight;
    private static boolean canvasSet;

    // ---- pause and shutdown (V8GLView / V8Renderer hand-shake) ----
    /** 1 pause, 2 resume, 0 nothing pending. */
    public static volatile int pauseRequest;
    public static volatile int skipFrames;
    public static volatile boolean shuttingDown;
    public static volatile boolean shutdownDone;

    // ---- flags ----
    /** Cleared at the start of every frame; marks a frame that changed something. */
    public static boolean frameDirty;
    /** True from resetState until SalBridge.init completes; script calls are dropped meanwhile. */
    public static volatile boolean destroyed = true;
    /** The stats overlay (SAL_openDebugger). */
    public static boolean profilingEnabled;
    /** Tweens by elapsed time instead of counted frames. */
    public static boolean timeBased;
    /** Set by the first focusable node each frame. */
    public static boolean focusClaimed;
    public static boolean started;
    public static boolean isLoaded;
    public static V8Array emptyArgs;

    // ---- paths ----
    public static String gameRootPath = "";
    /** The storage folder of SAL_setStorage and friends. */
    public static String saveLoadPath = "";
    public static String tempSavePath = "";

    // ---- script hooks ----
    /** SAL_setVisibleChangeListener: called with true on pause and false on resume. */
    public static V8Function pauseCallback;
    private static V8Function globalUpdate;

    // ---- per-frame work (GL thread) ----
    public static List<Scheduled> timedTasks = new ArrayList<Scheduled>();
    public static List<ScriptTask> scriptQueue = new ArrayList<ScriptTask>();
    /** The timers; createTimer adds, removeTimer marks in removedUpdates. */
    public static List<Updatable> pendingUpdates = new ArrayList<Updatable>();
    public static List<Updatable> removedUpdates = new ArrayList<Updatable>();
    /** Audio with a completion function; expire() runs once it has ended. */
    public static List<Expirable> expirables = new ArrayList<Expirable>();
    /** Nodes SAL_destroyElement gave up; the next frame takes them out of the tree. */
    public static List<SceneNode> destroyQueue = new ArrayList<SceneNode>();
    /** Nodes whose action ended; the next frame runs their action callback. */
    public static List<SceneNode> pendingCallbacks = new ArrayList<SceneNode>();

    public static List<Font> fonts = new ArrayList<Font>();
    /** The default fonts of new text (switchFont sets one and clears the other). */
    public static AtlasFont atlasFont;
    public static FileFont fileFont;

    // ---- results from other threads ----
    private interface FrameTask {
        void run(V8 runtime);
    }

    private static final LinkedList<FrameTask> frameTasks = new LinkedList<FrameTask>();
    /** How many queued tasks the current frame runs (set by commitFrame). */
    private static int committed;
    /** Bumped by resetState, so work started for an earlier runtime never reaches a later one. */
    private static int generation;
    private static ExecutorService workers;

    /** The stage root. Made last, after the lists above exist. */
    public static RootLayout sceneTree = new RootLayout();

    // ---------------------------------------
    // sizes
    // ---------------------------------------

    /** Captures the design size; it is the surface size too until setSurfaceSize gives one. */
    public static void initSurfaceSize(int width, int height) {
        designWidth = width;
        designHeight = height;
        if (surfaceWidth == 0 || surfaceHeight == 0) setSurfaceSize(width, height);
    }

    public static void setSurfaceSize(int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
        if (!canvasSet) {
            canvasWidth = Math.max(1, width);
            canvasHeight = Math.max(1, height);
        }
        updateViewport();
    }

    public static void setCanvasSize(int width, int height) {
        canvasWidth = Math.max(1, width);
        canvasHeight = Math.max(1, height);
        canvasSet = true;
        updateViewport();
    }

    /**
     * For example a 1080 by 1920 surface and a 540 by 1200 canvas give scale 0.5 and the viewport
     * (270, 480, 540, 960). A canvas as large as the surface or larger gives 1, the whole surface.
     */
    private static void updateViewport() {
        if (surfaceWidth <= 0 || surfaceHeight <= 0) {
            scale = 1;
            viewportX = 0;
            viewportY = 0;
            return;
        }
        scale = Math.min(1f, Math.min((float) canvasWidth / surfaceWidth, (float) canvasHeight / surfaceHeight));
        viewportX = (surfaceWidth - (int) (surfaceWidth * scale)) / 2;
        viewportY = (surfaceHeight - (int) (surfaceHeight * scale)) / 2;
    }

    /** A view x (pixels from the left) in canvas units. */
    public static float toCanvasX(float viewX) {
        int width = (int) (surfaceWidth * scale);
        if (width <= 0) return viewX;
        return (viewX - viewportX) * canvasWidth / width;
    }

    /** A view y (pixels from the top) in canvas units; GL's viewportY counts from the bottom. */
    public static float toCanvasY(float viewY) {
        int height = (int) (surfaceHeight * scale);
        if (height <= 0) return viewY;
        int top = surfaceHeight - viewportY - height;
        return (viewY - top) * canvasHeight / height;
    }

    // ---------------------------------------
    // frame loop
    // ---------------------------------------

    /**
     * Drops everything the script runtime left: queued results, timers, callbacks, fonts and the
     * per-frame lists. Sizes, paths and the pause hand-shake stay.
     */
    public static void resetState() {
        destroyed = true;
        synchronized (frameTasks) {
            generation++;
            frameTasks.clear();
            committed = 0;
        }
        globalUpdate = null;
        pauseCallback = null;
        timedTasks.clear();
        scriptQueue.clear();
        pendingUpdates.clear();
        removedUpdates.clear();
        expirables.clear();
        destroyQueue.clear();
        pendingCallbacks.clear();
        fonts.clear();
        atlasFont = null;
        fileFont = null;
        focusClaimed = false;
        frameDirty = false;
        profilingEnabled = false;
        emptyArgs = null;
    }

    /** Results queued until now run in this frame's runScripts; later ones wait a frame. */
    public static void commitFrame() {
        synchronized (frameTasks) {
            committed = frameTasks.size();
        }
    }

    /**
     * Runs the committed results in arrival order, then the global update function. A task that
     * throws ends the call; the tasks after it stay queued for the next frame.
     */
    public static void runScripts(V8 runtime) {
        if (runtime == null) return;
        while (true) {
            FrameTask task;
            synchronized (frameTasks) {
                if (committed <= 0 || frameTasks.isEmpty()) break;
                task = frameTasks.removeFirst();
                committed--;
            }
            task.run(runtime);
        }
        V8Function update = globalUpdate;
        if (update != null && !destroyed) {
            update.call(update, emptyArgs);
        }
    }

    /**
     * Called from any thread with a platform answer: queues func(result, success) for the frame
     * loop. A null func is ignored; a null result reaches the script as an empty object.
     */
    public static void invokeResult(final V8Function func, final boolean success, final JSONObject result) {
        if (func == null) return;
        post(currentGeneration(), new FrameTask() {
            @Override
            public void run(V8 runtime) {
                if (destroyed) return;
                V8Object data = new V8Object(runtime);
                if (result != null) fillObject(data, result);
                V8Array args = new V8Array(runtime);
                args.push(data);
                data.release();
                args.push(success);
                func.call(func, args);
                args.release();
            }
        });
    }

    /** SAL_globalUpdate: called once per frame with no arguments; null removes it. */
    public static void setGlobalUpdate(V8Function callback) {
        globalUpdate = callback;
    }

    public static void setVisibleChangeListener(V8Function callback) {
        pauseCallback = callback;
    }

    // ---------------------------------------
    // timers
    // ---------------------------------------

    /**
     * A timer fires callback.onResult(null) from the frame loop: first after delay + max(interval,
     * 0) ms, then, when interval >= 0, every interval ms (at most once a frame). interval < 0 fires
     * once.
     */
    public static Updatable createTimer(ActionCallback callback, int delay, int interval) {
        Timer timer = new Timer(callback, delay, interval);
        pendingUpdates.add(timer);
        return timer;
    }

    /** Stops a timer: it skips update() from the next frame on and then leaves the list. */
    public static void removeTimer(Updatable timer) {
        if (pendingUpdates.contains(timer) && !removedUpdates.contains(timer)) {
            removedUpdates.add(timer);
        }
    }

    private static class Timer implements Updatable {
        private ActionCallback callback;
        private final int interval;
        private long due;
        private boolean done;

        Timer(ActionCallback callback, int delay, int interval) {
            this.callback = callback;
            this.interval = interval;
            due = System.currentTimeMillis() + Math.max(0, delay) + Math.max(0, interval);
        }

        @Override
        public void update() {
            if (done) return;
            long now = System.currentTimeMillis();
            if (now < due) return;
            if (interval < 0) {
                done = true;
            } else {
                due += interval;
                if (due <= now) due = now + interval;
            }
            callback.onResult(null);
        }

        @Override
        public boolean isReady() {
            return done;
        }

        @Override
        public void finish() {
            done = true;
            callback = null;
        }
    }

    // ---------------------------------------
    // scene
    // ---------------------------------------

    public static void addAudio(Expirable audio) {
        if (!expirables.contains(audio)) expirables.add(audio);
    }

    public static void destroyNode(SceneNode node) {
        if (!destroyQueue.contains(node)) destroyQueue.add(node);
    }

    public static void addChild(SceneNode child) {
        sceneTree.addChild(child);
    }

    public static void removeChild(SceneNode child) {
        sceneTree.removeChild(child);
    }

    public static void setChildIndex(SceneNode child, int index) {
        sceneTree.setChildIndex(child, index);
    }

    public static int getChildCount() {
        return sceneTree.getChildCount();
    }

    /** Makes font the default of new text. */
    public static void switchFont(Font font) {
        if (font instanceof AtlasFont) {
            atlasFont = (AtlasFont) font;
            fileFont = null;
        } else if (font instanceof FileFont) {
            fileFont = (FileFont) font;
            atlasFont = null;
        }
    }

    public static String stackTraceOf(Throwable err) {
        StringWriter out = new StringWriter();
        err.printStackTrace(new PrintWriter(out));
        return out.toString();
    }

    // ---------------------------------------
    // network and files: a worker thread does the work, the frame loop gets the result
    // ---------------------------------------

    /**
     * An HTTP request (isPost 1 posts). postData is a String body or a map of form fields (a GET
     * puts the fields in the query). headers may be null; secret requests skip HTTP caches. The
     * result is {"status": HTTP status or -1, "data": the body as text (returnType 1) or as a
     * JSONObject (returnType 2, empty when the body is not one)}. A name that is not http(s) is
     * read through AssetRegistry, with status 200, or -1 when it is missing.
     */
    public static void request(final String url, final int isPost, final int returnType, final ActionCallback callback,
            final Object postData, final Map<String, String> headers, final boolean secret) {
        final int gen = currentGeneration();
        workers().execute(new Runnable() {
            @Override
            public void run() {
                Reply reply;
                if (isHttp(url)) {
                    byte[] body = null;
                    String contentType = null;
                    String target = url;
                    if (isPost == 1) {
                        if (postData instanceof String) {
                            body = ((String) postData).getBytes(StandardCharsets.UTF_8);
                            contentType = "text/plain;charset=UTF-8";
                        } else if (postData instanceof Map) {
                            body = formEncode(stringMap(postData)).getBytes(StandardCharsets.UTF_8);
                            contentType = "application/x-www-form-urlencoded";
                        }
                    } else if (postData instanceof Map) {
                        target = withQuery(url, stringMap(postData));
                    }
                    reply = http(isPost == 1 ? "POST" : "GET", target, body, contentType, headers, !secret);
                } else {
                    byte[] data = AssetRegistry.getInstance().readBytes(url);
                    reply = new Reply(data != null ? 200 : -1, data);
                }
                String text = reply.body == null ? "" : new String(reply.body, StandardCharsets.UTF_8);
                JSONObject result = new JSONObject();
                try {
                    result.put("status", reply.status);
                    if (returnType == 2) {
                        JSONObject json;
                        try {
                            json = new JSONObject(text);
                        } catch (JSONException e) {
                            json = new JSONObject();
                        }
                        result.put("data", json);
                    } else {
                        result.put("data", text);
                    }
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                deliver(gen, callback, result);
            }
        });
    }

    /**
     * Loads every url (http(s) by GET, other names through AssetRegistry); with cache the bytes
     * stay in AssetRegistry under the url. Reports like preload, plus "status": 200 when all
     * loaded, else -1.
     */
    public static void loadFiles(String[] urls, ActionCallback callback, boolean cache, int mode) {
        loadAll(urls, callback, cache, mode);
    }

    /**
     * Loads the names into AssetRegistry (isLoaded is then true for each that loaded). mode 1
     * reports {"process": done / total} after each name, mode 0 only once at the end; the last
     * report is exactly 1, also when some failed. callback may be null.
     */
    public static void preload(String[] names, ActionCallback callback, int mode) {
        loadAll(names, callback, true, mode);
    }

    /**
     * Sends the fields as a form (method "" means POST; GET puts them in the query), then reports
     * {"status": HTTP status or -1}.
     */
    public static void uploadImage(final String url, final String method, final ActionCallback callback,
            final Map<String, String> data) {
        final int gen = currentGeneration();
        workers().execute(new Runnable() {
            @Override
            public void run() {
                String verb = method == null || method.length() == 0 ? "POST" : method.toUpperCase(Locale.ROOT);
                Map<String, String> fields = data == null ? new java.util.HashMap<String, String>() : data;
                Reply reply;
                if (!isHttp(url)) {
                    reply = new Reply(-1, null);
                } else if (verb.equals("GET")) {
                    reply = http(verb, withQuery(url, fields), null, null, null, true);
                } else {
                    reply = http(verb, url, formEncode(fields).getBytes(StandardCharsets.UTF_8),
                            "application/x-www-form-urlencoded", null, true);
                }
                JSONObject result = new JSONObject();
                try {
                    result.put("status", reply.status);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                deliver(gen, callback, result);
            }
        });
    }

    private static void loadAll(final String[] names, final ActionCallback callback, final boolean keep,
            final int mode) {
        final int gen = currentGeneration();
        final String[] list = names == null ? new String[0] : names.clone();
        workers().execute(new Runnable() {
            @Override
            public void run() {
                int total = list.length;
                boolean allLoaded = true;
                for (int i = 0; i < total; i++) {
                    allLoaded &= loadOne(list[i], keep);
                    if (mode == 1 || i == total - 1) {
                        deliver(gen, callback, progress(i + 1, total, allLoaded));
                    }
                }
                if (total == 0) deliver(gen, callback, progress(1, 1, true));
            }
        });
    }

    private static boolean loadOne(String name, boolean keep) {
        if (name == null || name.length() == 0) return false;
        AssetRegistry registry = AssetRegistry.getInstance();
        if (registry.isLoaded(name)) return true;
        byte[] data;
        if (isHttp(name)) {
            Reply reply = http("GET", name, null, null, null, true);
            data = reply.status / 100 == 2 ? reply.body : null;
        } else {
            data = registry.readBytes(name);
        }
        if (data == null) return false;
        if (keep) registry.cacheBytes(name, data);
        return true;
    }

    private static JSONObject progress(int done, int total, boolean allLoaded) {
        JSONObject result = new JSONObject();
        try {
            result.put("process", done == total ? 1.0 : (double) done / total);
            result.put("status", allLoaded ? 200 : -1);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    private static class Reply {
        final int status;
        final byte[] body;

        Reply(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }
    }

    /** Any failure gives status -1 and no body; an error status keeps the error body. */
    private static Reply http(String method, String url, byte[] body, String contentType, Map<String, String> headers,
            boolean useCaches) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setUseCaches(useCaches);
            boolean typeSet = false;
            if (headers != null) {
                for (Map.Entry<String, String> e : headers.entrySet()) {
                    conn.setRequestProperty(e.getKey(), e.getValue());
                    typeSet |= e.getKey().equalsIgnoreCase("Content-Type");
                }
            }
            if (body != null) {
                if (!typeSet && contentType != null) conn.setRequestProperty("Content-Type", contentType);
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
            int status = conn.getResponseCode();
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            byte[] data = new byte[0];
            if (in != null) {
                try {
                    data = AssetRegistry.readAll(in);
                } finally {
                    in.close();
                }
            }
            return new Reply(status, data);
        } catch (Exception e) {
            return new Reply(-1, null);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static boolean isHttp(String url) {
        if (url == null) return false;
        String lower = url.toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> stringMap(Object map) {
        return (Map<String, String>) map;
    }

    private static String formEncode(Map<String, String> fields) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : fields.entrySet()) {
                if (sb.length() > 0) sb.append('&');
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=');
                sb.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    private static String withQuery(String url, Map<String, String> fields) {
        String query = formEncode(fields);
        if (query.length() == 0) return url;
        return url + (url.indexOf('?') >= 0 ? "&" : "?") + query;
    }

    private static synchronized ExecutorService workers() {
        if (workers == null) {
            workers = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "engine-io");
                t.setDaemon(true);
                return t;
            });
        }
        return workers;
    }

    private static int currentGeneration() {
        synchronized (frameTasks) {
            return generation;
        }
    }

    private static void post(int gen, FrameTask task) {
        synchronized (frameTasks) {
            if (gen != generation) return;
            frameTasks.add(task);
        }
    }

    /** Fires callback.onResult(result) from the frame loop. */
    private static void deliver(int gen, final ActionCallback callback, final JSONObject result) {
        if (callback == null) return;
        post(gen, new FrameTask() {
            @Override
            public void run(V8 runtime) {
                callback.onResult(result);
            }
        });
    }

    // ---------------------------------------
    // JSON to script values
    // ---------------------------------------

    private static void fillObject(V8Object target, JSONObject data) {
        Iterator<String> keys = data.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = data.opt(key);
            if (value == null || value == JSONObject.NULL) {
                target.addNull(key);
            } else if (value instanceof Integer) {
                target.add(key, ((Integer) value).intValue());
            } else if (value instanceof Number) {
                target.add(key, ((Number) value).doubleValue());
            } else if (value instanceof Boolean) {
                target.add(key, ((Boolean) value).booleanValue());
            } else if (value instanceof JSONObject) {
                V8Object child = new V8Object(target.getRuntime());
                fillObject(child, (JSONObject) value);
                target.add(key, child);
                child.release();
            } else if (value instanceof JSONArray) {
                V8Array child = new V8Array(target.getRuntime());
                fillArray(child, (JSONArray) value);
                target.add(key, child);
                child.release();
            } else {
                target.add(key, value.toString());
            }
        }
    }

    private static void fillArray(V8Array target, JSONArray data) {
        for (int i = 0; i < data.length(); i++) {
            Object value = data.opt(i);
            if (value == null || value == JSONObject.NULL) {
                target.push((V8Object) null);
            } else if (value instanceof Integer) {
                target.push(((Integer) value).intValue());
            } else if (value instanceof Number) {
                target.push(((Number) value).doubleValue());
            } else if (value instanceof Boolean) {
                target.push(((Boolean) value).booleanValue());
            } else if (value instanceof JSONObject) {
                V8Object child = new V8Object(target.getRuntime());
                fillObject(child, (JSONObject) value);
                target.push(child);
                child.release();
            } else if (value instanceof JSONArray) {
                V8Array child = new V8Array(target.getRuntime());
                fillArray(child, (JSONArray) value);
                target.push(child);
                child.release();
            } else {
                target.push(value.toString());
            }
        }
    }

}
