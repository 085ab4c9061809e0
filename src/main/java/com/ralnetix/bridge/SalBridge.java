/*
 * Exposes native scene, media, timer, storage, network and host services to scripts running in a
 * V8 runtime, each as a global function whose name begins with SAL. init builds one callback
 * object per function and then binds them all on the runtime, while setPlatform supplies the host
 * handler that most platform calls need and skip while it is null. Every object a script creates
 * is stored in the elements map under an integer id from nextId, and later calls pass that id back
 * to reach the object. Arguments are read either by splitting the argument list's text form on
 * commas or through typed read helpers that fall back to defaults for missing or mistyped values.
 * Scene changes, timers, fonts and loading are handed on to EngineState, and dispose stops audio,
 * forgets every id and drops the shared instance.
 */
package com.ralnetix.bridge;

import android.graphics.Bitmap;

import com.eclipsesource.v8.JavaCallback;
import com.eclipsesource.v8.JavaVoidCallback;
import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8ArrayBuffer;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.ralnetix.engine.core.ActionCallback;
import com.ralnetix.engine.core.ActionStep;
import com.ralnetix.engine.core.EngineState;
import com.ralnetix.engine.event.TouchEvent;
import com.ralnetix.engine.font.AtlasFont;
import com.ralnetix.engine.font.FileFont;
import com.ralnetix.engine.font.Font;
import com.ralnetix.engine.font.Glyph;
import com.ralnetix.engine.media.Expirable;
import com.ralnetix.engine.media.VideoPlayer;
import com.ralnetix.engine.model.Effect;
import com.ralnetix.engine.model.FrameData;
import com.ralnetix.engine.net.HttpConfig;
import com.ralnetix.engine.scene.AnimationNode;
import com.ralnetix.engine.scene.GraphicNode;
import com.app.scene.GroupNode;
import com.app.scene.ImageNode;
import com.app.scene.Layout;
import com.app.scene.Node;
import com.app.scene.RefreshableNode;
import com.app.scene.ScalingNode;
import com.app.scene.SceneNode;
import com.app.scene.TextNode;
import com.ralnetix.engine.scene.WeatherNode;
import com.ralnetix.engine.util.AssetRegistry;
import com.ralnetix.engine.util.SceneManager;
import com.ralnetix.engine.util.Updatable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SalBridge {

    /**
     * Empty marker object handed out by SAL_getCanvas and SAL_setCanvas. When a parent id resolves
     * to one, child, index and count calls act on EngineState's top-level list instead of a
     * Layout, and font switching, bitmap font creation, preloading, preload checks and the global
     * update accept only such an id.
     */
    class RootNode {

    }

    /**
     * Shared bridge created lazily by getInstance and set back to null by dispose.
     */
    private static SalBridge instance;

    /**
     * Maps each script-visible id to its Java object: scene nodes, actions, fonts, timers, audio
     * and video players, and canvas roots. Ids enter only through registerObject; entries leave
     * through destroyElement, clearTimeout, runAction, group or sequence action creation,
     * removeChildrenRecursive and clearAll.
     */
    private HashMap<Integer, Object> elements = new HashMap<Integer, Object>();
    /**
     * Next id to hand out. It only grows, so ids are not reused until clearAll sets it back to 0,
     * and no registered id is ever negative.
     */
    private int nextId = 0;

    /**
     * Runtime passed to init; registerAllMethods binds every callback field on it.
     */
    private V8 runtime;
    /**
     * Scratch slot written by each read helper before it tests the type. Each helper reads it back
     * at once, so its value means nothing outside the helper that set it.
     */
    private Object lastValue = null;

    /**
     * Host handler for login, payment, sharing, ads, menus and similar calls; set by setPlatform
     * and dropped by clearAll.
     */
    private SalCallback platform = null;
    /**
     * One field per script function. The init*Callbacks methods fill them and registerAllMethods
     * binds them by name, so filling has to come first, as init does. JavaCallback fields return a
     * value to the script; JavaVoidCallback fields return nothing.
     */
    private JavaCallback getCanvas;
    private JavaCallback setCanvas;
    private JavaVoidCallback openDebugger;
    private JavaVoidCallback setFps;
    private JavaVoidCallback globalUpdate;
    private JavaCallback setBitmapFont;
    private JavaCallback getCapture;
    private JavaVoidCallback switchFont;
    private JavaCallback createAnimation;
    private JavaCallback createColor;
    private JavaCallback createSprite;
    private JavaCallback createTexture;
    private JavaCallback createButton;
    private JavaCallback createGraphic;
    private JavaCallback createWeather;
    private JavaCallback createText;
    private JavaCallback createContainer;
    private JavaCallback createShowContainer;
    private JavaCallback createAction;
    private JavaVoidCallback addElement;
    private JavaVoidCallback setElementIndex;
    private JavaVoidCallback removeElement;
    private JavaVoidCallback setPosition;
    private JavaVoidCallback setRotate;
    private JavaVoidCallback resetElement;
    private JavaVoidCallback runActionCallback;
    private JavaCallback getElementPosXCallback;
    private JavaCallback getElementPosYCallback;
    private JavaCallback getElementWidthCallback;
    private JavaCallback getElementHeightCallback;
    private JavaCallback getElementCurWidthCallback;
    private JavaCallback getElementCurHeightCallback;
    private JavaVoidCallback ninePartDivide;
    private JavaVoidCallback destroyElement;
    private JavaVoidCallback setTextColor;
    private JavaVoidCallback setElementClip;
    private JavaVoidCallback resetElementClip;
    private JavaVoidCallback setElementMirrorType;
    private JavaVoidCallback setElementAnchor;
    private JavaVoidCallback setElementVisible;
    private JavaVoidCallback setContainerOffset;
    private JavaVoidCallback setElementSizeCallback;
    private JavaVoidCallback setElementScale;
    private JavaVoidCallback setElementOpacity;
    private JavaVoidCallback setTextFont;
    private JavaVoidCallback setTextStyle;
    private JavaCallback getTextSize;
    private JavaVoidCallback setTextFontSize;
    private JavaVoidCallback stopElementAction;
    private JavaCallback getElementCount;
    private JavaCallback getContainerSize;
    private JavaVoidCallback setTransparencyFiltering;
    private JavaVoidCallback setMask;
    private JavaVoidCallback setElementMouseEnable;
    private JavaVoidCallback setElementBlockTouch;
    private JavaVoidCallback setAnimationPlay;
    private JavaVoidCallback addClick;
    private JavaVoidCallback addTouchDown;
    private JavaVoidCallback addTouchUp;
    private JavaVoidCallback addTouchCancel;
    private JavaVoidCallback addTouchMove;
    private JavaVoidCallback removeClick;
    private JavaVoidCallback removeTouchDown;
    private JavaVoidCallback removeTouchUp;
    private JavaVoidCallback removeTouchCancel;
    private JavaVoidCallback removeTouchMove;
    private JavaVoidCallback addTouchEnter;
    private JavaVoidCallback removeTouchEnter;
    private JavaVoidCallback clearStorage;
    private JavaVoidCallback setStorage;
    private JavaVoidCallback getStorage;
    private JavaVoidCallback removeStorage;
    private JavaVoidCallback getStorageInfo;
    private JavaVoidCallback request;
    private JavaVoidCallback uploadImage;
    private JavaCallback createAudio;
    private JavaVoidCallback playAudio;
    private JavaVoidCallback resumeAudio;
    private JavaVoidCallback pauseAudio;
    private JavaVoidCallback stopAudio;
    private JavaVoidCallback setAudioVolume;
    private JavaCallback createVideo;
    private JavaVoidCallback playVideo;
    private JavaCallback videoFinish;
    private JavaCallback setTimeout;
    private JavaCallback setInterval;
    private JavaVoidCallback clearTimeout;
    private JavaVoidCallback log;
    private JavaVoidCallback alert;
    private JavaVoidCallback addUploadLog;
    private JavaVoidCallback preload;
    private JavaVoidCallback setVisibleChangeListenerCallback;
    private JavaCallback localToGlobal;
    private JavaVoidCallback openWebView;
    private JavaVoidCallback manualGc;
    private JavaVoidCallback share;
    private JavaVoidCallback openShareMenu;
    private JavaCallback showAdVideo;
    private JavaVoidCallback recorder;
    private JavaVoidCallback getCurrency;
    private JavaVoidCallback recharge;
    private JavaVoidCallback login;
    private JavaCallback isLogin;
    private JavaVoidCallback checkSession;
    private JavaVoidCallback payMoney;
    private JavaCallback getUserData;
    private JavaCallback getGameInfo;
    private JavaCallback getHttpProtocol;
    private JavaVoidCallback exit;
    private JavaVoidCallback openMenu;
    private JavaCallback getScreenState;
    private JavaVoidCallback exitOrFullScreen;
    private JavaCallback checkSrcPreloaded;
    private JavaVoidCallback collect;
    private JavaVoidCallback sendMessage;
    private JavaVoidCallback callInput;

    private SalBridge() {

    }

    /**
     * Returns the single bridge, creating it on the first call or on the first call after dispose
     * has cleared it.
     */
    public static SalBridge getInstance() {
        if (instance == null) {
            instance = new SalBridge();
        }
        return instance;
    }

    /**
     * Stops all audio and forgets every id through clearAll, then drops the instance so the next
     * getInstance builds a fresh bridge that still needs init and setPlatform.
     */
    public void dispose() {
        clearAll();
        instance = null;
    }

    /**
     * Order matters: emptyArgs must exist before any callback can run, the callback fields must be
     * filled before registerAllMethods binds them, and destroyed is cleared last; closures
     * throughout the bridge test that flag and skip their script calls while it is set.
     */
    public void init(V8 engine) {
        runtime = engine;
        // Shared empty argument list handed to every script function that is called with no
        // arguments.
        EngineState.emptyArgs = new V8Array(engine);
        initAllCallbacks();
        registerAllMethods();
        EngineState.destroyed = false;
    }

    /**
     * Sets the host handler. The callbacks read this field each time they run, so it may be set
     * before or after init.
     */
    public void setPlatform(SalCallback pf) {
        this.platform = pf;
    }

    /**
     * Forwards an error text to the host, doing nothing while no handler is set.
     */
    public void notifyPlatform(String message) {
        if (platform != null) {
            platform.onError(message);
        }
    }

    /**
     * Builds all callback objects group by group. No group reads another group's fields, so the
     * order among these calls does not change the result.
     */
    private void initAllCallbacks() {
        initBasicCallbacks();
        initImageCallbacks();
        initTouchCallbacks();
        initStorageCallbacks();
        initNetworkCallbacks();
        initAudioCallbacks();
        initTimerCallbacks();
        initPlatformCallbacks();
    }

    private void initBasicCallbacks() {
        // Creates a canvas root. Only the third and fourth arguments are read, as width and
        // height; the first two are ignored. Example: SAL_getCanvas(a, b, 640, 360) sets a 640 by
        // 360 canvas and returns the new root's id.
        getCanvas = new JavaCallback() {

            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                int width = 1;
                int height = 1;
                // The loop walks every argument but only indices 2 and 3 change anything, so a
                // call with fewer than four arguments keeps the default 1 for each missing size.
                for (int i = 0; i < parameters.length(); i++) {
                    if (i == 2) {
                        width = parameters.getInteger(2);
                    } else if (i == 3) {
                        height = parameters.getInteger(3);
                    }
                }
                // The canvas size is global engine state, so every call resizes the one canvas
                // regardless of which root id a script holds.
                EngineState.setCanvasSize(width, height);
                RootNode root = new RootNode();
                // Each call registers a new RootNode; several root ids can exist, and all of them
                // route child operations to the same EngineState top level.
                return registerObject(root);
            }
        };
        // Behaves exactly like SAL_getCanvas: the canvas is resized from arguments three and four,
        // each 1 when absent, and the id of a new root is returned.
        setCanvas = new JavaCallback() {

            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                int width = 1;
                int height = 1;
                for (int i = 0; i < parameters.length(); i++) {
                    if (i == 2) {
                        width = parameters.getInteger(2);
                    } else if (i == 3) {
                        height = parameters.getInteger(3);
                    }
                }
                EngineState.setCanvasSize(width, height);
                RootNode root = new RootNode();
                return registerObject(root);
            }
        };
        // Turns on EngineState profiling through setDebugEnabled; the script's arguments are
        // ignored.
        openDebugger = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                setDebugEnabled(0);
            }

        };
        // The frame rate comes from the second argument, truncated by readInt, so 29.97 gives 29;
        // with fewer than two arguments it stays 60. Without a GL view the value is dropped and
        // nothing changes.
        setFps = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                int fps = 60;
                if (parameters.length() > 1) {
                    fps = readInt(parameters, 1);
                }
                if (EngineState.glView != null) {
                    EngineState.glView.setFPS(fps);
                }
            }

        };
        // Arguments are a root id and a function. setGlobalUpdate installs the function only when
        // the id names a canvas root; a missing or non-function second argument is passed on as
        // null.
        globalUpdate = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                int rootId = -1;
                V8Function callback = null;
                if (parameters.length() > 0) {
                    rootId = parameters.getInteger(0);
                }
                if (parameters.length() > 1) {
                    callback = readFunction(parameters, 1);
                }
                setGlobalUpdate(rootId, callback);
            }

        };
        // Arguments in order: root id, glyph records, source paths, load callback, and whether the
        // font becomes the default, which is true when omitted. Returns the new font id, or -1
        // from createBitmapFont when the root or sources are unusable.
        setBitmapFont = new JavaCallback() {

            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                int id = -1;
                V8Array glyphArray = null;
                V8Array sourceArray = null;
                V8Function callback = null;
                boolean asDefault = true;

                if (parameters.length() > 0) {
                    id = readInt(parameters, 0);
                }
                if (parameters.length() > 1) {
                    glyphArray = readArray(parameters, 1);
                }
                if (parameters.length() > 2) {
                    sourceArray = readArray(parameters, 2);
                }
                if (parameters.length() > 3) {
                    callback = readFunction(parameters, 3);
                }
                if (parameters.length() > 4) {
                    asDefault = readBoolean(parameters, 4);
                }
                return createBitmapFont(id, glyphArray, sourceArray, callback, asDefault);
            }

        };
        // Arguments are a list of node ids, the output width and height, each 0 when absent, and a
        // source name that becomes part of the saved key. The script receives the key under which
        // captureScreen stored the image.
        getCapture = new JavaCallback() {

            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                V8Array ids = null;
                int width = 0;
                int height = 0;
                String imgSrc = "";
                if (parameters.length() > 0) {
                    ids = readArray(parameters, 0);
                }
                if (parameters.length() > 1) {
                    width = readInt(parameters, 1);
                }
                if (parameters.length() > 2) {
                    height = readInt(parameters, 2);
                }
                if (parameters.length() > 3) {
                    imgSrc = readString(parameters, 3);
                }
                return captureScreen(ids, width, height, imgSrc);
            }

        };
        // Switches the engine's font. The first text piece must name a canvas root and the second
        // any Font, file or atlas; if either check fails the call does nothing.
        switchFont = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                // The argument list is turned into text and split on commas, so each piece is one
                // argument as long as no string argument contains a comma. Missing pieces leave
                // both ids at 0, which is the first id ever handed out.
                String[] array = parameters.toString().split(",");
                int i = 0;
                int id = 0;
                int fontId = 0;
                if (array.length > i) {
                    id = parseIntParam(array[i]);
                }
                i += 1;
                if (array.length > i) {
                    fontId = parseIntParam(array[i]);
                }
                Object root = elements.get(id);
                if (!(root instanceof RootNode)) {
                    return;
                }
                Object font = elements.get(fontId);
                if (!(font instanceof Font)) {
                    return;
                }
                EngineState.switchFont((Font) font);
            }

        };
    }

    private void initImageCallbacks() {
        // Builds a frame animation from JSON. The arguments' text form is parsed as one JSON
        // object with width, height, loop and a frames array; the new node's id is returned.
        createAnimation = new JavaCallback() {

            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                String dataStr = parameters.toString();
                JSONObject data = null;
                try {
                    data = new JSONObject(dataStr);
                } catch (Exception e) {
                    System.out.println("sal animation data error!");
                }
                // Invalid JSON leaves data null, and the script gets -1 instead of an id.
                if (data == null) {
                    return -1;
                }
                // optInt gives 0 for a missing or non-numeric width or height, so such an
                // animation is built with a zero size.
                int width = data.optInt("width");
                int height = data.optInt("height");
                // The loop field is used as the play mode; a missing field gives mode 0.
                int playMode = data.optInt("loop");
                JSONArray frames = data.optJSONArray("frames");
                // Without a frames array nothing is created and -1 is returned.
                if (frames == null) {
                    return -1;
                }
                // parseAnimationFrames keeps one entry per frame, using null for frames that are
                // not arrays, so frame positions match the JSON.
                List<List<FrameData>> rawData = parseAnimationFrames(frames);
                AnimationNode animation = new AnimationNode(width, height);
                animation.setPlayMode(playMode);
                animation.setFrames(rawData, true);
                return registerObject(animation);
            }

        };
        // Packs red, green, blue and alpha pieces into one ARGB int. Red, green and blue default
        // to 0 and alpha to 255, and each channel keeps only its low 8 bits. Nothing is
        // registered; the number itself is returned.
        createColor = new JavaCallback() {

            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                String evalStr = parameters.toString();
                String[] evalStrArray = evalStr.split(",");
                int r = 0, g = 0, b = 0, a = 255;
                int i = 0;
                if (evalStrArray.length > i) {
                    r = parseIntParam(evalStrArray[i]);
                }
                i += 1;
                if (evalStrArray.length > i) {
                    g = parseIntParam(evalStrArray[i]);
                }
                i += 1;
                if (evalStrArray.length > i) {
                    b = parseIntParam(evalStrArray[i]);
                }
                i += 1;
                if (evalStrArray.length > i) {
                    a = parseIntParam(evalStrArray[i]);
                }
                // Example: "255,128,0" gives alpha 255 and the packed value 0xFFFF8000, which as a
                // Java int is -32768. A channel of 256 masks to 0, and -1 masks to 255.
                int color = ((a & 0xFF) << 24) | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
                return color;
            }

        };
        // Creates a textured group node and returns its id. The source comes from the first text
        // piece, while the click and touch-up functions are read as real arguments 1 and 2
        // whenever the split text has at least that many pieces.
        createSprite = new JavaCallback() {

            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                String evalStr = parameters.toString();
                String[] evalStrArray = evalStr.split(",");
                String imgSrc = "";
                V8Function onClick = null;
                V8Function onTouchUp = null;
                int i = 0;
                // A source containing a comma is cut at the first comma, since only the first
                // piece is taken; an absent source leaves an empty texture key.
                if (evalStrArray.length > i) {
                    imgSrc = evalStrArray[i];
                }
                i += 1;
                if (evalStrArray.length > i) {
                    // readFunction returns null for a non-function, so a second argument that is a
                    // number or string simply leaves no click callback.
                    onClick = readFunction(parameters, 1);
                }
                i += 1;
                if (evalStrArray.length > i) {
                    onTouchUp = readFunction(parameters, 2);
                }
                GroupNode sprite = new GroupNode();
                // Callbacks are bound before the texture is set; bindActionCallbacks wraps each
                // function so it is skipped once the engine is destroyed.
                bindActionCallbacks(sprite, onClick, onTouchUp);
                sprite.setTexture(imgSrc);
                return registerObject(sprite);
            }

        };
        // Not supported: logs the function name and returns null to the script.
        createTexture = new JavaCallback() {

            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                logUnsupported("SALTexture");
                return null;
            }

        };
        // Creates an image node with normal and pressed sources and a label, then returns its id.
        // The second constructor flag is passed as false by this callback.
        createButton = new JavaCallback() {

            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                String evalStr = parameters.toString();
                String[] evalStrArray = evalStr.split(",");
                String imgSrc = "";
                String downImgSrc = "";
                String label = "";
                V8Function onClick = null;
                V8Function onTouchUp = null;
                boolean editable = false;
                int i = 0;
                if (evalStrArray.length > i) {
                    imgSrc = evalStrArray[i];
                }
                i += 1;
                if (evalStrArray.length > i) {
                    downImgSrc = evalStrArray[i];
                }
                i += 1;
                if (evalStrArray.length > i) {
                    label = readString(parameters, i);
                }
                i += 1;
                // Slots 3 and 4 are fetched as functions and slot 5 as a boolean from the real
                // arguments. The two image sources are taken from the text pieces, and the label
                // from its own argument, so a comma in it stays.
                if (evalStrArray.length > i) {
                    onClick = readFunction(parameters, 3);
                }
                i += 1;
                if (evalStrArray.length > i) {
                    onTouchUp = readFunction(parameters, 4);
                }
                i += 1;
                if (evalStrArray.length > i) {
                    editable = readBoolean(parameters, 5);
                }
                // editable is false unless the split text has at least six pieces and argument 5
                // is a boolean true or a positive integer, as readBoolean decides.
                ImageNode button = new ImageNode(editable, false);
                bindActionCallbacks(button, onClick, onTouchUp);
                // Texture keys are set after the callbacks are bound; an absent source or label is
                // an empty string.
                button.setTextureKeys(imgSrc, downImgSrc, label);
                return registerObject(button);
            }

        };
        // Arguments are a shape type, an array of numbers for that shape and a fill color, -1 when
        // absent. The id of the new graphic is returned even when the number list is too short to
        // draw, in which case the node is empty.
        createGraphic = new JavaCallback() {

            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                int geomType = 0;
                V8Array geomParams = null;
                int color = -1;

                if (parameters.length() > 0) {
                    geomType = readInt(parameters, 0);
                }
                if (parameters.length() > 1) {
                    geomParams = readArray(parameters, 1);
                }
                if (parameters.length() > 2) {
                    color = readInt(parameters, 2);
                }

                // readArray returns an empty array rather than null for a non-array value, so this
                // check fires only when the second argument is missing entirely.
                if (geomParams == null) {
                    return -1;
                }

                GraphicNode graphic = new GraphicNode();

                int paramLen = geomParams.length();
                // Type 0 is a rectangle from x, y, width and height. Example: [10, 20, 100, 50]
                // places the node at (10, 20) and draws a 100 by 50 rectangle; fewer than four
                // numbers draw nothing.
                if (geomType == 0) {
                    if (paramLen >= 4) {
                        int x0 = readInt(geomParams, 0);
                        int y0 = readInt(geomParams, 1);
                        graphic.setPosition(x0, y0);
                        int width = readInt(geomParams, 2);
                        int height = readInt(geomParams, 3);
                        graphic.drawRect(width, height, color);
                    }
                } else if (geomType == 1) {
                    // Type 1 is a polygon; the whole list, at least six numbers, goes to
                    // drawPolygon. readInt truncates each value, so 1.7 becomes 1 before it is
                    // stored as a float.
                    if (paramLen >= 6) {
                        float[] arr = new float[paramLen];
                        for (int i = 0; i < paramLen; i++) {
                            arr[i] = readInt(geomParams, i);
                        }
                        graphic.drawPolygon(arr, color);
                    }
                } else if (geomType == 2) {
                    // Type 2 is an arc from x, y and radius, optionally followed by start and end
                    // angles. With exactly four numbers the fourth is ignored and the default 0 to
                    // 360 sweep is used.
                    if (paramLen >= 3) {
                        int x0 = readInt(geomParams, 0);
                        int y0 = readInt(geomParams, 1);
                        graphic.setPosition(x0, y0);
                        int radius = readInt(geomParams, 2);
                        int startAngle = 0;
                        int endAngle = 360;
                        // Angles are read only when at least five numbers are present, so both
                        // come in together or not at all.
                        if (geomParams.length() > 4) {
                            startAngle = readInt(geomParams, 3);
                            endAngle = readInt(geomParams, 4);
                        }
                        graphic.drawArc(radius, startAngle, endAngle, color);
                    }
                } else if (geomType == 3) {
                    // Type 3 is a set of lines from at least two numbers, truncated and passed
                    // whole like the polygon case.
                    if (paramLen >= 2) {
                        float[] arr = new float[paramLen];
                        for (int i = 0; i < paramLen; i++) {
                            arr[i] = readInt(geomParams, i);
                        }
                        graphic.drawLines(arr, color);
                    }
                } else if (geomType == 4) {
                    // Type 4 takes x, y, width, height and an optional fifth value. With five or
                    // more numbers the fifth goes to drawRoundRect; with exactly four a plain
                    // rectangle is drawn. Any type other than 0 to 4 draws nothing.
                    if (paramLen >= 4) {
                        int[] arr = new int[paramLen];
                        for (int i = 0; i < paramLen; i++) {
                            arr[i] = readInt(geomParams, i);
                        }
                        graphic.setPosition(arr[0], arr[1]);
                        if (paramLen > 4) {
                            graphic.drawRoundRect(arr[2], arr[3], arr[4], 0, color);
                        } else {
                            graphic.drawRect(arr[2], arr[3], color);
                        }

                    }
                }
                // The node is registered whatever branch ran, so the script always gets an id once
                // a number array was passed.
                return registerObject(graphic);
            }

        };
        // Creates a weather node from the first text piece, or from an empty string when none is
        // given, and returns its id.
        createWeather = new JavaCallback() {

            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                String evalStr = parameters.toString();
                String[] evalStrArray = evalStr.split(",");
                String script = "";
                int i = 0;
                if (evalStrArray.length > i) {
                    script = evalStrArray[i];
                }
                WeatherNode weather = new WeatherNode(script);
                return registerObject(weather);
            }

        };
        // Creates a text node and returns its id. The text is argument 0; argument 1 is passed
        // over by the double step, editable is argument 2 and canSelect argument 3, both false
        // when absent.
        createText = new JavaCallback() {

            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                String text = "";
                boolean editable = false;
                boolean canSelect = false;
                int i = 0;
                // Arguments are read one by one, so a comma inside the text stays in it.
                if (parameters.length() > i) {
                    text = readString(parameters, i);
                }
                i += 1;

                i += 1;
                if (parameters.length() > i) {
                    // Only a boolean true or the text "true" in any case enables the flag;
                    // String.valueOf turns a number 1 into "1", which parses as false.
                    editable = parseBooleanParam(String.valueOf(parameters.get(i)));
                }
                i += 1;
                if (parameters.length() > i) {
                    canSelect = parseBooleanParam(String.valueOf(parameters.get(i)));
                }
                TextNode txt = new TextNode(editable, canSelect);
                txt.setText(text);
                return registerObject(txt);
            }

        };
        // Creates a scaling container and returns its id.
        createContainer = new JavaCallback() {

            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                String evalStr = parameters.toString();
                String[] evalStrArray = evalStr.split(",");
                int width = 0;
                int height = 0;
                int i = 0;
                if (evalStrArray.length > i) {
                    width = parseIntParam(evalStrArray[i]);
                }
                i += 1;
                if (evalStrArray.length > i) {
                    height = parseIntParam(evalStrArray[i]);
                }
                ScalingNode container = new ScalingNode();
                // The size is applied only when both values are positive, so "0,100" or a missing
                // piece leaves the container at its own default size.
                if (width > 0 && height > 0) {
                    container.setSize(width, height);
                }

                return registerObject(container);
            }

        };
        // Creates a refreshable container of the given width and height and returns its id.
        createShowContainer = new JavaCallback() {

            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                String evalStr = parameters.toString();
                String[] evalStrArray = evalStr.split(",");
                int width = 0;
                int height = 0;
                int i = 0;
                if (evalStrArray.length > i) {
                    width = parseIntParam(evalStrArray[i]);
                }
                i += 1;
                if (evalStrArray.length > i) {
                    height = parseIntParam(evalStrArray[i]);
                }
                RefreshableNode container = null;
                // Both values must be positive; otherwise nothing is registered and null reaches
                // the script in place of an id.
                if (width > 0 && height > 0) {
                    container = new RefreshableNode(width, height);
                    return registerObject(container);
                }
                return container;
            }

        };
        // Builds an ActionStep from an options object and returns its id. A type containing group
        // or sequence bundles earlier action ids; otherwise zoom, fade or rotate settings are
        // read. Any exception while filling the data is printed, and the step is still built from
        // whatever was put so far.
        createAction = new JavaCallback() {

            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                V8Object param = null;
                int actionType = 0;
                int duration = 0;
                float targetX = 0.5f;
                float targetY = 0.5f;
                float opacity = 0;
                int rotateAngle = 0;
                int ret = -1;
                boolean isCycle = false;
                V8Array actions = null;

                if (parameters.length() > 0) {
                    param = readObject(parameters, 0);
                }
                // A first argument that is not an object, or no argument at all, returns -1
                // without registering anything.
                if (param == null) {
                    return ret;
                }
                // A missing or non-text type becomes an empty string, which matches none of the
                // names below and yields type 0.
                String type = readStringProp(param, "type");
                JSONObject rawData = new JSONObject();

                try {
                    // group is tested first, so a type naming both group and sequence gives type
                    // 4.
                    if (type.contains("group") || type.contains("sequence")) {
                        actions = readArrayProp(param, "actions");
                        List<Integer> embeddedIds = new ArrayList<Integer>();
                        // 4 runs the sub actions together, 5 runs them one after another
                        rawData.put("type", type.contains("group") ? 4 : 5);
                        // readArrayProp returns an empty array for a missing actions property, so
                        // such a group is built with no sub actions.
                        int len = actions.length();
                        ActionStep[] subActions = new ActionStep[len];
                        for (int i = 0; i < len; i++) {
                            // Ids that do not name an action leave a null slot at that position,
                            // keeping subActions as long as the id list.
                            int id = readInt(actions, i);
                            Object obj = elements.get(id);
                            if (obj instanceof ActionStep) {
                                subActions[i] = (ActionStep) obj;
                                embeddedIds.add(id);
                            }
                        }
                        rawData.put("actions", subActions);
                        // The bundled actions are removed from the map, so their ids can no longer
                        // be run or bundled on their own; the group's own new id is the only
                        // handle left.
                        for (int i = 0; i < embeddedIds.size(); i++) {
                            elements.remove(embeddedIds.get(i));
                        }
                    } else {
                        // 1 zoom, 2 rotate, 3 fade
                        if (type.contains("zoom")) {
                            // zoom is tested before fade and rotate; a type matching none of them
                            // stays 0.
                            actionType = 1;
                        } else if (type.contains("fade")) {
                            actionType = 3;
                        } else if (type.contains("rotate")) {
                            actionType = 2;
                        }
                        rawData.put("type", actionType);
                        // A missing or non-numeric duration gives 0.
                        duration = readIntProp(param, "duration");
                        rawData.put("duration", duration);
                        if (actionType == 3) {
                            // Fade stores only its target opacity, 0 when missing, and no target
                            // point.
                            opacity = readFloatProp(param, "opacity");
                            rawData.put("opacity", opacity);
                        } else {
                            // Zoom, rotate and type 0 store targetX and targetY, each 0.5 when
                            // missing or not a number.
                            targetX = readFloatPropOr(param, "targetX", 0.5f);
                            targetY = readFloatPropOr(param, "targetY", 0.5f);
                            rawData.put("targetX", targetX);
                            rawData.put("targetY", targetY);
                        }
                        if (actionType == 2) {
                            // Rotate alone adds an angle, 0 when missing, and a loop flag that
                            // accepts true, "1", "true" or the number 1.
                            rotateAngle = readIntProp(param, "angle");
                            isCycle = readBooleanProp(param, "loop");
                            rawData.put("angle", rotateAngle);
                            rawData.put("loop", isCycle);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    System.out.println("SAL action error!");
                }
                // The step is built and registered even when rawData holds only part of the fields
                // because an exception stopped the filling early.
                ActionStep action = new ActionStep(rawData);
                ret = registerObject(action);
                return ret;
            }

        };
        // Attaches a child (piece 1) to a parent (piece 0). A missing piece stays -1, which
        // matches no registered id, so the call is ignored.
        addElement = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                String evalStr = parameters.toString();
                String[] evalStrArray = evalStr.split(",");
                int rootId = -1;
                int childId = -1;
                int i = 0;
                if (evalStrArray.length > i) {
                    rootId = parseIntParam(evalStrArray[i]);
                }
                i += 1;
                if (evalStrArray.length > i) {
                    childId = parseIntParam(evalStrArray[i]);
                }
                addChild(rootId, childId);
            }

        };
        // Moves a child to a new position among its parent's children. The index defaults to 0 and
        // is passed on as given.
        setElementIndex = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                String evalStr = parameters.toString();
                String[] evalStrArray = evalStr.split(",");
                int len = evalStrArray.length;
                int rootId = -1;
                int childId = -1;
                int index = 0;
                int i = 0;
                if (len > i) {
                    rootId = parseIntParam(evalStrArray[i]);
                }
                i += 1;
                if (len > i) {
                    childId = parseIntParam(evalStrArray[i]);
                }
                i += 1;
                if (len > i) {
                    index = parseIntParam(evalStrArray[i]);
                }
                setElementIndex(rootId, childId, index);
            }

        };
        // Detaches a child from a root or layout without dropping its id, so it can be added again
        // later; only destroyElement forgets a node.
        removeElement = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                String evalStr = parameters.toString();
                String[] evalStrArray = evalStr.split(",");
                int len = evalStrArray.length;
                int rootId = -1;
                int childId = -1;
                int i = 0;
                if (len > i) {
                    rootId = parseIntParam(evalStrArray[i]);
                }
                i += 1;
                if (len > i) {
                    childId = parseIntParam(evalStrArray[i]);
                }
                removeChild(rootId, childId);
            }

        };
        // Reads one id from the split text, -1 when absent, and hands it to destroyElement.
        destroyElement = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                String evalStr = parameters.toString();
                String[] evalStrArray = evalStr.split(",");
                int id = -1;
                if (evalStrArray.length > 0) {
                    id = parseIntParam(evalStrArray[0]);
                }
                destroyElement(id);
            }

        };
        // Returns the child count of a root or layout id, and 0 for any other id.
        getElementCount = new JavaCallback() {

            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                String evalStr = parameters.toString();
                String[] evalStrArray = evalStr.split(",");
                int id = -1;
                if (evalStrArray.length > 0) {
                    id = parseIntParam(evalStrArray[0]);
                }
                return getElementCount(id);
            }

        };
        // Reads the value raw rather than from split text, so arrays, strings, numbers and objects
        // reach resetElement with their script types; the id is -1 when absent.
        resetElement = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                int len = parameters.length();
                int id = len > 0 ? readInt(parameters, 0) : -1;
                Object value = len > 1 ? parameters.get(1) : null;
                resetElement(id, value);
            }

        };
        // Moves a scene node to x and y read as floats, each 0 when missing; other ids are
        // ignored.
        setPosition = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                String evalStr = parameters.toString();
                String[] evalStrArray = evalStr.split(",");
                int id = -1;
                float x = 0;
                float y = 0;
                int i = 0;
                if (evalStrArray.length > i) {
                    id = parseIntParam(evalStrArray[i]);
                }
                i += 1;
                if (evalStrArray.length > i) {
                    x = parseFloatParam(evalStrArray[i]);
                }
                i += 1;
                if (evalStrArray.length > i) {
                    y = parseFloatParam(evalStrArray[i]);
                }
                setElementPosition(id, x, y);
            }

        };
        // Reads id, angle and a pivot point. The angle passes through parseIntParam, so 45.8
        // becomes 45, while the pivot coordinates keep their fractions; missing values are 0.
        setRotate = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                String evalStr = parameters.toString();
                String[] evalStrArray = evalStr.split(",");
                int id = -1;
                int rotate = 0;
                float x = 0;
                float y = 0;
                int i = 0;
                if (evalStrArray.length > i) {
                    id = parseIntParam(evalStrArray[i]);
                }
                i += 1;
                if (evalStrArray.length > i) {
                    rotate = parseIntParam(evalStrArray[i]);
                }
                i += 1;
                if (evalStrArray.length > i) {
                    x = parseFloatParam(evalStrArray[i]);
                }
                i += 1;
                if (evalStrArray.length > i) {
                    y = parseFloatParam(evalStrArray[i]);
                }
                setRotation(id, rotate, x, y);
            }

        };
        // Sets the color of a text node or a button label. A missing color is -1, with every bit
        // set.
        setTextColor = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                String evalStr = parameters.toString();
                String[] evalStrArray = evalStr.split(",");
                int id = -1;
                int color = -1;
                int i = 0;
                if (evalStrArray.length > i) {
                    id = parseIntParam(evalStrArray[i]);
                }
                i += 1;
                if (evalStrArray.length > i) {
                    color = parseIntParam(evalStrArray[i]);
                }
                setTextColor(id, color);
            }

        };
        // Reads id, x, y, width and height in that order, each 0 when missing, and passes them to
        // setElementClip.
        setElementClip = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                String evalStr = parameters.toString();
                String[] evalStrArray = evalStr.split(",");
                int uid = -1;
                int x = 0;
                int y = 0;
                int width = 0;
                int height = 0;
                int i = 0;
                if (evalStrArray.length > i) {
                    uid = parseIntParam(evalStrArray[i]);
                }
                i += 1;
                if (evalStrArray.length > i) {
                    x = parseIntParam(evalStrArray[i]);
                }
                i += 1;
                if (evalStrArray.length > i) {
                    y = parseIntParam(evalStrArray[i]);
                }
                i += 1;
                if (evalStrArray.length > i) {
                    width = parseIntParam(evalStrArray[i]);
                }
                i += 1;
                if (evalStrArray.length > i) {
                    height = parseIntParam(evalStrArray[i]);
                }
                setElementClip(uid, x, y, width, height);
            }

        };
        // Clears the clip region of any Node; ids of other types are ignored.
        resetElementClip = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                String evalStr = parameters.toString();
                String[] evalStrArray = evalStr.split(",");
                int id = -1;
                if (evalStrArray.length > 0) {
                    id = parseIntParam(evalStrArray[0]);
                }
                Object obj = elements.get(id);
                if (obj instanceof Node) {
                    ((Node) obj).resetClip();
                }
            }

        };
        // Passes a mirror mode number, 0 when missing, to a Node; other ids are ignored.
        setElementMirrorType = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                String evalStr = parameters.toString();
                String[] evalStrArray = evalStr.split(",");
                int id = -1;
                int mirror = 0;
                int i = 0;
                if (evalStrArray.length > i) {
                    id = parseIntParam(evalStrArray[i]);
                }
                i += 1;
                if (evalStrArray.length > i) {
                    mirror = parseIntParam(evalStrArray[i]);
                }
                setElementMirrorType(id, mirror);
            }

        };
        // Sets the anchor point of a scene node from two floats, each 0 when missing.
        setElementAnchor = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                String evalStr = parameters.toString();
                String[] evalStrArray = evalStr.split(",");
                int id = -1;
                float x = 0;
                float y = 0;
                int i = 0;
                if (evalStrArray.length > i) {
                    id = parseIntParam(evalStrArray[i]);
                }
                i += 1;
                if (evalStrArray.length > i) {
                    x = parseFloatParam(evalStrArray[i]);
                }
                i += 1;
                if (evalStrArray.length > i) {
                    y = parseFloatParam(evalStrArray[i]);
                }
                setElementAnchor(id, x, y);
            }

        };
        // Visibility is true only for the piece "true" in any case, so "1" or a missing piece
        // hides the node.
        setElementVisible = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                String evalStr = parameters.toString();
                String[] evalStrArray = evalStr.split(",");
                int id = -1;
                boolean visible = false;
                int i = 0;
                if (evalStrArray.length > i) {
                    id = parseIntParam(evalStrArray[i]);
                }
                i += 1;
                if (evalStrArray.length > i) {
                    visible = parseBooleanParam(evalStrArray[i]);
                }
                setElementVisible(id, visible);
            }

        };
        // Shifts a layout's content by integer x and y, each 0 when missing; ids that are not
        // layouts are ignored.
        setContainerOffset = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                String evalStr = parameters.toString();
                String[] evalStrArray = evalStr.split(",");
                int id = -1;
                int x = 0;
                int y = 0;
                int i = 0;
                if (evalStrArray.length > i) {
                    id = parseIntParam(evalStrArray[i]);
                }
                i += 1;
                if (evalStrArray.length > i) {
                    x = parseIntParam(evalStrArray[i]);
                }
                i += 1;
                if (evalStrArray.length > i) {
                    y = parseIntParam(evalStrArray[i]);
                }
                setContainerOffset(id, x, y);
            }

        };
        // Sets a scene node's size; each dimension is 0 when its piece is missing.
        setElementSizeCallback = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                String evalStr = parameters.toString();
                String[] evalStrArray = evalStr.split(",");
                int id = -1;
                int width = 0;
                int height = 0;
                int i = 0;
                if (evalStrArray.length > i) {
                    id = parseIntParam(evalStrArray[i]);
                }
                i += 1;
                if (evalStrArray.length > i) {
                    width = parseIntParam(evalStrArray[i]);
                }
                i += 1;
                if (evalStrArray.length > i) {
                    height = parseIntParam(evalStrArray[i]);
                }
                setElementSize(id, width, height);
            }

        };
        // Scale factors default to 1, so a call with only an id sets the scale to 1 by 1.
        setElementScale = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                String evalStr = parameters.toString();
                String[] evalStrArray = evalStr.split(",");
                int id = -1;
                float sx = 1;
                float sy = 1;
                int i = 0;
                if (evalStrArray.length > i) {
                    id = parseIntParam(evalStrArray[i]);
                }
                i += 1;
                if (evalStrArray.length > i) {
                    sx = parseFloatParam(evalStrArray[i]);
                }
                i += 1;
                if (evalStrArray.length > i) {
                    sy = parseFloatParam(evalStrArray[i]);
                }
                setScale(id, sx, sy);
            }

        };
        // Opacity defaults to 0, so a call with only an id passes 0 to setAlpha.
        setElementOpacity = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                String evalStr = parameters.toString();
                String[] evalStrArray = evalStr.split(",");
                int id = -1;
                float opacity = 0;
                int i = 0;
                if (evalStrArray.length > i) {
                    id = parseIntParam(evalStrArray[i]);
                }
                i += 1;
                if (evalStrArray.length > i) {
                    opacity = parseFloatParam(evalStrArray[i]);
                }
                setElementAlpha(id, opacity);
            }

        };
        // Reads an id and a style object holding style, color and weight fields, then applies them
        // to a text node or a button label.
        setTextStyle = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                int len = parameters.length();
                int id = len > 0 ? readInt(parameters, 0) : -1;
                V8Object style = len > 1 ? readObject(parameters, 1) : null;
                setTextBorderStyle(id, style);
            }

        };
        // Binds a registered font to a text node or button label; only atlas fonts are accepted,
        // as setTextFont below checks.
        setTextFont = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                String evalStr = parameters.toString();
                String[] evalStrArray = evalStr.split(",");
                int id = -1;
                int fontId = -1;
                int i = 0;
                if (evalStrArray.length > i) {
                    id = parseIntParam(evalStrArray[i]);
                }
                i += 1;
                if (evalStrArray.length > i) {
                    fontId = parseIntParam(evalStrArray[i]);
                }
                setTextFont(id, fontId);
            }

        };
        // Pieces are id, bounds width, bounds height and font size, in that order; all but the id
        // default to 0.
        setTextFontSize = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                String evalStr = parameters.toString();
                String[] evalStrArray = evalStr.split(",");
                int id = -1;
                int width = 0;
                int height = 0;
                int size = 0;
                int i = 0;
                if (evalStrArray.length > i) {
                    id = parseIntParam(evalStrArray[i]);
                }
                i += 1;
                if (evalStrArray.length > i) {
                    width = parseIntParam(evalStrArray[i]);
                }
                i += 1;
                if (evalStrArray.length > i) {
                    height = parseIntParam(evalStrArray[i]);
                }
                i += 1;
                if (evalStrArray.length > i) {
                    size = parseIntParam(evalStrArray[i]);
                }
                setTextLayout(id, width, height, size);
            }

        };
        // Returns a scene node's x position, or -1 for any other id.
        getElementPosXCallback = new JavaCallback() {

            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                String evalStr = parameters.toString();
                String[] evalStrArray = evalStr.split(",");
                int id = -1;
                int i = 0;
                if (evalStrArray.length > i) {
                    id = parseIntParam(evalStrArray[i]);
                }
                return getElementPosX(id);
            }

        };
        // Returns a scene node's y position, or -1 for any other id.
        getElementPosYCallback = new JavaCallback() {

            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                String evalStr = parameters.toString();
                String[] evalStrArray = evalStr.split(",");
                int id = -1;
                int i = 0;
                if (evalStrArray.length > i) {
                    id = parseIntParam(evalStrArray[i]);
                }
                return getElementPosY(id);
            }

        };
        // Returns the unscaled width: a layout's content width, another scene node's own width, 1
        // for a canvas root, or -1 for unknown ids.
        getElementWidthCallback = new JavaCallback() {

            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                String evalStr = parameters.toString();
                String[] evalStrArray = evalStr.split(",");
                int id = -1;
                int i = 0;
                if (evalStrArray.length > i) {
                    id = parseIntParam(evalStrArray[i]);
                }
                return getElementWidth(id);
            }

        };
        // Returns the unscaled height with the same rules as the width call.
        getElementHeightCallback = new JavaCallback() {

            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                String evalStr = parameters.toString();
                String[] evalStrArray = evalStr.split(",");
                int id = -1;
                int i = 0;
                if (evalStrArray.length > i) {
                    id = parseIntParam(evalStrArray[i]);
                }
                return getElementHeight(id);
            }

        };
        // Returns the width multiplied by the node's x scale, truncated to an int.
        getElementCurWidthCallback = new JavaCallback() {

            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                String evalStr = parameters.toString();
                String[] evalStrArray = evalStr.split(",");
                int id = -1;
                int i = 0;
                if (evalStrArray.length > i) {
                    id = parseIntParam(evalStrArray[i]);
                }
                return getElementCurWidth(id);
            }

        };
        // Returns the height multiplied by the node's y scale, truncated to an int.
        getElementCurHeightCallback = new JavaCallback() {

            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                String evalStr = parameters.toString();
                String[] evalStrArray = evalStr.split(",");
                int id = -1;
                int i = 0;
                if (evalStrArray.length > i) {
                    id = parseIntParam(evalStrArray[i]);
                }
                return getElementCurHeight(id);
            }

        };
        // Returns a new array holding the text's measured width and height, or an empty array when
        // the id is not a text node.
        getTextSize = new JavaCallback() {

            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                String evalStr = parameters.toString();
                String[] evalStrArray = evalStr.split(",");
                int id = -1;
                int i = 0;
                if (evalStrArray.length > i) {
                    id = parseIntParam(evalStrArray[i]);
                }
                // The array is created in the caller's runtime so it can be returned directly to
                // the script.
                V8Array size = new V8Array(receiver.getRuntime());
                Object obj = elements.get(id);
                if (obj instanceof TextNode) {
                    TextNode txt = (TextNode) obj;
                    int[] arr = txt.getTextSize();
                    size.push(arr[0]);
                    size.push(arr[1]);
                }

                return size;
            }

        };
        // Returns a new array of a layout's width and height, or an empty array for any other id.
        getContainerSize = new JavaCallback() {

            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                String evalStr = parameters.toString();
                String[] evalStrArray = evalStr.split(",");
                int id = -1;
                int i = 0;
                if (evalStrArray.length > i) {
                    id = parseIntParam(evalStrArray[i]);
                }
                V8Array size = new V8Array(receiver.getRuntime());
                Object obj = elements.get(id);
                if (obj instanceof Layout) {
                    Layout container = (Layout) obj;
                    size.push(container.getWidth());
                    size.push(container.getHeight());
                }

                return size;
            }

        };
        // Reads id, a margins array, width and height as typed arguments; setNinePartDivide
        // decides whether the margins are applied or cleared.
        ninePartDivide = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                int id = -1;
                V8Array margins = null;
                int width = 0;
                int height = 0;
                int i = 0;
                if (parameters.length() > i) {
                    id = readInt(parameters, i);
                }
                i += 1;
                if (parameters.length() > i) {
                    margins = readArray(parameters, i);
                }
                i += 1;
                if (parameters.length() > i) {
                    width = readInt(parameters, i);
                }
                i += 1;
                if (parameters.length() > i) {
                    height = readInt(parameters, i);
                }
                setNinePartDivide(id, margins, width, height);
            }
        };
        // Reads target id, action id and an optional completion function, then runs the action
        // through runAction, which forgets the action id afterwards.
        runActionCallback = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                int id = -1;
                int actionId = -1;
                V8Function callback = null;
                int i = 0;
                if (parameters.length() > i) {
                    id = readInt(parameters, i);
                }
                i += 1;
                if (parameters.length() > i) {
                    actionId = readInt(parameters, i);
                }
                i += 1;
                if (parameters.length() > i) {
                    callback = readFunction(parameters, i);
                }
                runAction(id, actionId, callback);
            }
        };
        // Stops whatever action is running on a scene node; other ids are ignored.
        stopElementAction = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                String evalStr = parameters.toString();
                String[] evalStrArray = evalStr.split(",");
                int id = -1;
                if (evalStrArray.length > 0) {
                    id = parseIntParam(evalStrArray[0]);
                }
                stopElementAction(id);
            }

        };
        // Turns transparency filtering on for "true" and off for any other piece; ids that are not
        // Nodes are ignored.
        setTransparencyFiltering = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                String evalStr = parameters.toString();
                String[] evalStrArray = evalStr.split(",");
                int id = -1;
                boolean enabled = false;
                int i = 0;
                if (evalStrArray.length > i) {
                    id = parseIntParam(evalStrArray[i]);
                }
                i += 1;
                if (evalStrArray.length > i) {
                    enabled = parseBooleanParam(evalStrArray[i]);
                }
                setTransparencyFiltering(id, enabled);
            }

        };
        // Reads id, a mask source and an optional effect options object; a missing source is an
        // empty string and missing options clear the effect in setMask.
        setMask = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                int len = parameters.length();
                int id = len > 0 ? readInt(parameters, 0) : -1;
                String maskSrc = len > 1 ? readString(parameters, 1) : "";
                V8Object param = len > 2 ? readObject(parameters, 2) : null;
                setMask(id, maskSrc, param);
            }

        };
        // Toggles whether a scene node reacts to touch; only "true" enables it, and a missing flag
        // disables it.
        setElementMouseEnable = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                String evalStr = parameters.toString();
                String[] evalStrArray = evalStr.split(",");
                int id = -1;
                boolean enabled = false;
                int i = 0;
                if (evalStrArray.length > i) {
                    id = parseIntParam(evalStrArray[i]);
                }
                i += 1;
                if (evalStrArray.length > i) {
                    enabled = parseBooleanParam(evalStrArray[i]);
                }
                setElementMouseEnable(id, enabled);
            }

        };
        // Sets whether a scene node stops touches from passing further; only "true" turns blocking
        // on.
        setElementBlockTouch = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                String evalStr = parameters.toString();
                String[] evalStrArray = evalStr.split(",");
                int id = -1;
                boolean block = false;
                int i = 0;
                if (evalStrArray.length > i) {
                    id = parseIntParam(evalStrArray[i]);
                }
                i += 1;
                if (evalStrArray.length > i) {
                    block = parseBooleanParam(evalStrArray[i]);
                }
                setElementBlockTouch(id, block);
            }

        };
        // Starts an animation for "true" and stops it for anything else, including a missing flag;
        // ids that are not animations are ignored.
        setAnimationPlay = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                String evalStr = parameters.toString();
                String[] evalStrArray = evalStr.split(",");
                int len = evalStrArray.length;
                int id = len > 0 ? parseIntParam(evalStrArray[0]) : -1;
                Object obj = elements.get(id);
                if (obj instanceof AnimationNode) {
                    boolean play = len > 1 ? parseBooleanParam(evalStrArray[1]) : false;
                    AnimationNode animation = (AnimationNode) obj;
                    if (play) {
                        animation.play();
                    } else {
                        animation.stop();
                    }
                }
            }

        };
    }

    private void initTouchCallbacks() {
        // Arguments: target id, handler function, an extra raw value and a pass-through object,
        // the last two stored with the binding. Without a function the call is ignored. The four
        // add callbacks below use the same layout for touch down, up, cancel and move.
        addClick = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                int len = parameters.length();
                int id = len > 0 ? readInt(parameters, 0) : -1;
                V8Function callback = len > 1 ? readFunction(parameters, 1) : null;
                if (callback == null) {
                    return;
                }
                // The third argument is kept raw, so any script value, not only objects, travels
                // with the binding.
                Object obj = len > 2 ? parameters.get(2) : null;
                V8Object pass = len > 3 ? readObject(parameters, 3) : null;
                addClickListener(id, callback, obj, pass);
            }

        };
        addTouchDown = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                int len = parameters.length();
                int id = len > 0 ? readInt(parameters, 0) : -1;
                V8Function callback = len > 1 ? readFunction(parameters, 1) : null;
                if (callback == null) {
                    return;
                }
                Object obj = len > 2 ? parameters.get(2) : null;
                V8Object pass = len > 3 ? readObject(parameters, 3) : null;
                addTouchDownListener(id, callback, obj, pass);
            }

        };
        addTouchUp = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                int len = parameters.length();
                int id = len > 0 ? readInt(parameters, 0) : -1;
                V8Function callback = len > 1 ? readFunction(parameters, 1) : null;
                if (callback == null) {
                    return;
                }
                Object obj = len > 2 ? parameters.get(2) : null;
                V8Object pass = len > 3 ? readObject(parameters, 3) : null;
                addTouchUpListener(id, callback, obj, pass);
            }

        };
        addTouchCancel = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                int len = parameters.length();
                int id = len > 0 ? readInt(parameters, 0) : -1;
                V8Function callback = len > 1 ? readFunction(parameters, 1) : null;
                if (callback == null) {
                    return;
                }
                Object obj = len > 2 ? parameters.get(2) : null;
                V8Object pass = len > 3 ? readObject(parameters, 3) : null;
                addTouchCancelListener(id, callback, obj, pass);
            }

        };
        addTouchMove = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                int len = parameters.length();
                int id = len > 0 ? readInt(parameters, 0) : -1;
                V8Function callback = len > 1 ? readFunction(parameters, 1) : null;
                if (callback == null) {
                    return;
                }
                Object obj = len > 2 ? parameters.get(2) : null;
                V8Object pass = len > 3 ? readObject(parameters, 3) : null;
                addTouchMoveListener(id, callback, obj, pass);
            }

        };
        // Not supported; only logs the function name.
        addTouchEnter = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                logUnsupported("SAL_addTouchEnter");
            }

        };
        // Same argument layout as SAL_addClick. The events array and object are read, but
        // unbinding matches only on the event kind and the function; the four remove callbacks
        // below follow the same pattern.
        removeClick = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                int len = parameters.length();
                int id = len > 0 ? readInt(parameters, 0) : -1;
                V8Function callback = len > 1 ? readFunction(parameters, 1) : null;
                if (callback == null) {
                    return;
                }
                V8Array events = len > 2 ? readArray(parameters, 2) : null;
                V8Object pass = len > 3 ? readObject(parameters, 3) : null;
                removeClickListener(id, callback, events, pass);
            }

        };
        removeTouchDown = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                int len = parameters.length();
                int id = len > 0 ? readInt(parameters, 0) : -1;
                V8Function callback = len > 1 ? readFunction(parameters, 1) : null;
                if (callback == null) {
                    return;
                }
                V8Array events = len > 2 ? readArray(parameters, 2) : null;
                V8Object pass = len > 3 ? readObject(parameters, 3) : null;
                removeTouchDown(id, callback, events, pass);
            }

        };
        removeTouchUp = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                int len = parameters.length();
                int id = len > 0 ? readInt(parameters, 0) : -1;
                V8Function callback = len > 1 ? readFunction(parameters, 1) : null;
                if (callback == null) {
                    return;
                }
                V8Array events = len > 2 ? readArray(parameters, 2) : null;
                V8Object pass = len > 3 ? readObject(parameters, 3) : null;
                removeTouchUp(id, callback, events, pass);
            }

        };
        removeTouchCancel = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                int len = parameters.length();
                int id = len > 0 ? readInt(parameters, 0) : -1;
                V8Function callback = len > 1 ? readFunction(parameters, 1) : null;
                if (callback == null) {
                    return;
                }
                V8Array events = len > 2 ? readArray(parameters, 2) : null;
                V8Object pass = len > 3 ? readObject(parameters, 3) : null;
                removeTouchCancelListener(id, callback, events, pass);
            }

        };
        removeTouchMove = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                int len = parameters.length();
                int id = len > 0 ? readInt(parameters, 0) : -1;
                V8Function callback = len > 1 ? readFunction(parameters, 1) : null;
                if (callback == null) {
                    return;
                }
                V8Array events = len > 2 ? readArray(parameters, 2) : null;
                V8Object pass = len > 3 ? readObject(parameters, 3) : null;
                removeTouchMove(id, callback, events, pass);
            }

        };
        // Not supported; only logs the function name.
        removeTouchEnter = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                logUnsupported("SAL_removeTouchEnter");
            }

        };
    }

    private void initStorageCallbacks() {
        // Prints a notice and does nothing else; no stored file is removed.
        clearStorage = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                System.out.println("this function is not available now!");
            }

        };
        // Arguments: file name, text content and a completion function. An empty name skips the
        // write, but the completion function is still called with no arguments.
        setStorage = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                String name = "";
                String content = "";
                V8Function finish = null;
                int len = parameters.length();
                if (len > 0) {
                    name = readString(parameters, 0);
                }
                if (len > 1) {
                    content = readString(parameters, 1);
                }
                if (len > 2) {
                    finish = readFunction(parameters, 2);
                }
                if (name != null && name.length() > 0) {
                    System.out.println("save file: " + name);
                    // The bare name is mapped to a storage path before writing, so scripts pass
                    // plain names rather than paths.
                    name = AssetRegistry.getInstance().getStoragePath(name);
                    AssetRegistry.getInstance().writeText(name, content, false, true);
                }
                if (finish != null) {
                    // finish runs right after writeText returns, with the shared empty argument
                    // list.
                    finish.call(receiver.getRuntime(), EngineState.emptyArgs);
                }
            }

        };
        // Arguments: file name and a function that receives the text. Without a function nothing
        // is read at all.
        getStorage = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                String name = "";
                V8Function finish = null;
                int len = parameters.length();
                if (len > 0) {
                    name = readString(parameters, 0);
                }
                if (len > 1) {
                    finish = readFunction(parameters, 1);
                }
                if (finish != null) {
                    // The text is pushed as the single argument; readText decides what a missing
                    // file yields.
                    String content = AssetRegistry.getInstance().readText(name);
                    V8Array arg = new V8Array(receiver.getRuntime());
                    arg.push(content);
                    finish.call(receiver.getRuntime(), arg);
                }
            }

        };
        // Deletes the named file, then calls the completion function with no arguments when one
        // was given.
        removeStorage = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                String name = "";
                V8Function finish = null;
                int len = parameters.length();
                if (len > 0) {
                    name = readString(parameters, 0);
                }
                if (len > 1) {
                    finish = readFunction(parameters, 1);
                }
                AssetRegistry.getInstance().deleteFile(name, true);
                if (finish != null) {
                    finish.call(receiver.getRuntime(), EngineState.emptyArgs);
                }
            }

        };
        // Calls the given function with one argument per stored file name from
        // AssetRegistry.listFiles, using the caller's receiver as this; without a function nothing
        // is listed.
        getStorageInfo = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                V8Function finish = null;
                int len = parameters.length();
                if (len > 0) {
                    finish = readFunction(parameters, 0);
                }
                if (finish != null) {
                    V8Array arg = new V8Array(receiver.getRuntime());
                    String[] names = AssetRegistry.getInstance().listFiles();
                    for (int i = 0; i < names.length; i++) {
                        arg.push(names[i]);
                    }
                    finish.call(receiver, arg);
                }
            }

        };
    }

    private void initNetworkCallbacks() {
        // Arguments: url, method, reply type, completion function, body data, headers and a secret
        // flag. Headers stay null unless a sixth argument exists, and the flag is false unless a
        // seventh does.
        request = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                int len = parameters.length();
                String url = len > 0 ? readString(parameters, 0) : "";
                String method = len > 1 ? readString(parameters, 1) : "";
                String replyType = len > 2 ? readString(parameters, 2) : "";
                V8Function finish = len > 3 ? readFunction(parameters, 3) : null;
                V8Object extraParam = len > 4 ? readObject(parameters, 4) : null;
                HashMap<String, String> headKv = null;
                if (len > 5) {
                    headKv = new HashMap<String, String>();
                    // A non-object header argument gives readObject's null, which
                    // readObjectIntoMap ignores, leaving an empty header map.
                    V8Object headKvObject = readObject(parameters, 5);
                    readObjectIntoMap(headKv, headKvObject);
                }

                boolean secretRequest = len > 6 ? readBoolean(parameters, 6) : false;
                request(url, method, replyType, finish, extraParam, headKv, secretRequest);
            }

        };
        // Arguments: url, a form object flattened to text fields, a method and a completion
        // function. The form map is empty when the second argument is missing.
        uploadImage = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                int len = parameters.length();
                HashMap<String, String> formData = new HashMap<String, String>();
                String url = len > 0 ? readString(parameters, 0) : "";
                if (len > 1) {
                    V8Object dataObject = readObject(parameters, 1);
                    readObjectIntoMap(formData, dataObject);
                }
                String method = len > 2 ? readString(parameters, 2) : "";
                V8Function finish = len > 3 ? readFunction(parameters, 3) : null;
                uploadImage(url, formData, method, finish);
            }

        };
    }

    private void initAudioCallbacks() {
        // Registers a new audio object and returns its id; playback starts only through
        // SAL_playAudio.
        createAudio = new JavaCallback() {

            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                Expirable expi = new Expirable();
                return registerObject(expi);
            }

        };
        // Arguments: audio id, url, volume, a background flag and a completion function. An id
        // that is not an audio object ends the call before anything else is read.
        playAudio = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                int len = parameters.length();
                int id = -1;
                Expirable expi = null;
                int i = 0;
                if (i < len) {
                    id = readInt(parameters, i);
                    Object obj = elements.get(id);
                    if (obj instanceof Expirable) {
                        expi = (Expirable) obj;
                    }
                }
                if (expi == null) {
                    return;
                }
                i += 1;
                String url = "";
                // Volume stays 1 and bgm false when those arguments are absent.
                float volume = 1;
                boolean bgm = false;
                ActionCallback callback = null;
                if (i < len) {
                    url = readString(parameters, 1);
                }
                i += 1;
                if (i < len) {
                    volume = readFloat(parameters, 2);
                }
                i += 1;
                if (i < len) {
                    bgm = readBoolean(parameters, 3);
                }
                i += 1;
                if (i < len) {
                    // A non-function fifth argument leaves no completion callback.
                    final V8Function func = readFunction(parameters, 4);
                    if (func != null) {
                        callback = new ActionCallback() {
                            @Override
                            public void onResult(JSONObject result) {
                                // The script function is called with itself as this and no
                                // arguments.
                                func.call(func, EngineState.emptyArgs);
                            }

                        };
                    }
                }

                // Only audio with a completion function is handed to EngineState.addAudio together
                // with its callback.
                if (callback != null) {
                    expi.setOnComplete(callback);
                    EngineState.addAudio(expi);
                }
                // play runs with or without a callback; an empty url is passed through as is.
                expi.play(url, volume, bgm);
            }

        };
        // Resumes a registered audio object; other ids are ignored.
        resumeAudio = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                String evalStr = parameters.toString();
                String[] evalStrArray = evalStr.split(",");
                int id = -1;
                Expirable expi = null;
                int i = 0;
                if (evalStrArray.length > i) {
                    id = parseIntParam(evalStrArray[i]);
                    Object obj = elements.get(id);
                    if (obj instanceof Expirable) {
                        expi = (Expirable) obj;
                    }
                }
                if (expi == null) {
                    return;
                }
                expi.resume();
            }

        };
        // Pauses a registered audio object; other ids are ignored.
        pauseAudio = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                String evalStr = parameters.toString();
                String[] evalStrArray = evalStr.split(",");
                int id = -1;
                Expirable expi = null;
                int i = 0;
                if (evalStrArray.length > i) {
                    id = parseIntParam(evalStrArray[i]);
                    Object obj = elements.get(id);
                    if (obj instanceof Expirable) {
                        expi = (Expirable) obj;
                    }
                }
                if (expi == null) {
                    return;
                }
                expi.pause();
            }

        };
        // Stops a registered audio object; its id stays registered and can be played again.
        stopAudio = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                String evalStr = parameters.toString();
                String[] evalStrArray = evalStr.split(",");
                int id = -1;
                Expirable expi = null;
                int i = 0;
                if (evalStrArray.length > i) {
                    id = parseIntParam(evalStrArray[i]);
                    Object obj = elements.get(id);
                    if (obj instanceof Expirable) {
                        expi = (Expirable) obj;
                    }
                }
                if (expi == null) {
                    return;
                }
                expi.stop();
            }

        };
        // Sets the volume of a registered audio object; the volume defaults to 1 when only the id
        // is given.
        setAudioVolume = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                String evalStr = parameters.toString();
                String[] evalStrArray = evalStr.split(",");
                int len = evalStrArray.length;
                int id = -1;
                Expirable expi = null;
                int i = 0;
                if (len > i) {
                    id = parseIntParam(evalStrArray[i]);
                    Object obj = elements.get(id);
                    if (obj instanceof Expirable) {
                        expi = (Expirable) obj;
                    }
                }
                if (expi == null) {
                    return;
                }
                float volume = 1;
                i += 1;
                if (len > i) {
                    volume = parseFloatParam(evalStrArray[i]);
                }
                expi.setVolume(volume);
            }

        };
        // Creates a video player and returns its id; it loops only when the first piece is "true".
        createVideo = new JavaCallback() {

            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                String evalStr = parameters.toString();
                String[] evalStrArray = evalStr.split(",");
                int i = 0;
                boolean looping = false;
                if (evalStrArray.length > i) {
                    looping = parseBooleanParam(evalStrArray[i]);
                }
                VideoPlayer video = new VideoPlayer(looping);
                return registerObject(video);
            }

        };
        // Starts a video from the url in the second piece; a url containing a comma is cut at that
        // comma by the split.
        playVideo = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                String evalStr = parameters.toString();
                String[] evalStrArray = evalStr.split(",");
                int len = evalStrArray.length;
                int id = -1;
                String url = "";
                int i = 0;
                if (len > i) {
                    id = parseIntParam(evalStrArray[i]);
                }
                i += 1;
                if (len > i) {
                    url = evalStrArray[i];
                }
                playVideo(id, url);
            }

        };
        // Returns whether the player reports finished, or false when the id is not a video player.
        videoFinish = new JavaCallback() {

            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                String evalStr = parameters.toString();
                String[] evalStrArray = evalStr.split(",");
                int id = -1;
                int i = 0;
                if (evalStrArray.length > i) {
                    id = parseIntParam(evalStrArray[i]);
                }
                Object obj = elements.get(id);
                if (!(obj instanceof VideoPlayer)) {
                    return false;
                }
                return ((VideoPlayer) obj).isFinished();
            }

        };

    }

    private void initTimerCallbacks() {
        // Arguments: function and delay, 1000 when absent. Returns -1 without a function;
        // otherwise the id of a timer created with the delay and interval -1.
        setTimeout = new JavaCallback() {

            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                int len = parameters.length();
                V8Function callback = null;
                int delay = 1000;
                if (len > 0) {
                    callback = readFunction(parameters, 0);
                }
                if (len > 1) {
                    delay = readInt(parameters, 1);
                }
                if (callback == null) {
                    return -1;
                }
                Updatable timer = createTimer(callback, delay, -1);
                return registerObject(timer);
            }

        };
        // Same arguments as SAL_setTimeout, but the timer is created with delay 0 and the given
        // period as its interval.
        setInterval = new JavaCallback() {

            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                int len = parameters.length();
                V8Function callback = null;
                int delay = 1000;
                if (len > 0) {
                    callback = readFunction(parameters, 0);
                }
                if (len > 1) {
                    delay = readInt(parameters, 1);
                }
                if (callback == null) {
                    return -1;
                }
                Updatable timer = createTimer(callback, 0, delay);
                return registerObject(timer);
            }

        };
        // Bound to both SAL_clearTimeout and SAL_clearInterval. Removes the timer from the engine
        // and forgets its id; ids of other types are left untouched.
        clearTimeout = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                int id = -1;
                if (parameters.length() > 0) {
                    id = readInt(parameters, 0);
                }
                Object obj = elements.get(id);
                if (obj instanceof Updatable) {
                    EngineState.removeTimer((Updatable) obj);
                    elements.remove(id);
                }
            }

        };
    }

    private void initPlatformCallbacks() {
        // Prints the first argument with a prefix; numbers become text and other values an empty
        // message.
        log = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                String message = parameters.length() > 0 ? readString(parameters, 0) : "";
                printLog(message);
            }

        };
        // Prints exactly like SAL_log; no dialog is shown.
        alert = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                String message = parameters.length() > 0 ? readString(parameters, 0) : "";
                logMessage(message);
            }

        };
        // Not supported; only logs the function name.
        addUploadLog = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                logUnsupported("SAL_addUploadLog");
            }

        };
        // Reads the root id, the name list and the progress function, then the flag at index 4,
        // and hands all four to preloadFiles.
        preload = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                int rootId = -1;
                V8Array names = null;
                V8Function onProgress = null;
                boolean onlyFinalProgress = false;
                int i = 0;
                if (parameters.length() > i) {
                    rootId = readInt(parameters, i);
                }
                i += 1;
                if (parameters.length() > i) {
                    names = readArray(parameters, i);
                }
                i += 1;
                if (parameters.length() > i) {
                    onProgress = readFunction(parameters, i);
                }
                // The step of 2 passes over index 3, so onlyFinalProgress comes from the fifth
                // argument.
                i += 2;
                if (parameters.length() > i) {
                    onlyFinalProgress = readBoolean(parameters, i);
                }
                preloadFiles(rootId, names, onProgress, onlyFinalProgress);
            }

        };
        // Passes the function, or null when the first argument is not one, to EngineState as the
        // visibility listener.
        setVisibleChangeListenerCallback = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                V8Function callback = null;
                if (parameters.length() > 0) {
                    callback = readFunction(parameters, 0);
                }
                setVisibleChangeListener(callback);
            }

        };
        // Not supported; logs the function name and returns null.
        localToGlobal = new JavaCallback() {

            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                logUnsupported("SAL_localToGlobal");
                return null;
            }

        };
        // Arguments: url and an optional result function. The host receives the url and a wrapper
        // that forwards its result to EngineState.invokeResult with success false; without a host
        // nothing happens.
        openWebView = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                if (platform == null) {
                    return;
                }
                String url = "";
                ActionCallback callback = null;
                int i = 0;
                if (parameters.length() > i) {
                    url = readString(parameters, i);
                }
                i += 1;
                V8Function func = null;
                if (parameters.length() > i) {
                    func = readFunction(parameters, i);
                }
                if (func != null) {
                    final V8Function finalFunc = func;
                    callback = new ActionCallback() {

                        @Override
                        public void onResult(JSONObject result) {
                            EngineState.invokeResult(finalFunc, false, result);
                        }
                    };
                }
                platform.onRequest(url, callback);
            }

        };
        // Reads a type, -1 when absent, and a count, 2 when absent, and passes them to ignoreCall,
        // which does nothing with them.
        manualGc = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                int type = -1;
                int consume = 2;
                int i = 0;
                if (parameters.length() > i) {
                    type = readInt(parameters, i);
                }
                i += 1;
                if (parameters.length() > i) {
                    consume = readInt(parameters, i);
                }
                ignoreCall(type, consume);
            }

        };
        // Arguments: share type, text and an optional result function, all forwarded to the host's
        // share method; results come back through invokeResult with success false.
        share = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                if (platform == null) {
                    return;
                }
                String type = "";
                String text = "";
                ActionCallback callback = null;
                int i = 0;
                if (parameters.length() > i) {
                    type = readString(parameters, i);
                }
                i += 1;
                if (parameters.length() > i) {
                    text = readString(parameters, i);
                }
                i += 1;
                V8Function func = null;
                if (parameters.length() > i) {
                    func = readFunction(parameters, i);
                }
                if (func != null) {
                    final V8Function finalFunc = func;
                    callback = new ActionCallback() {

                        @Override
                        public void onResult(JSONObject result) {
                            EngineState.invokeResult(finalFunc, false, result);
                        }
                    };
                }
                platform.share(type, text, callback);

            }

        };
        // Not supported; only logs the function name.
        openShareMenu = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                logUnsupported("SAL_openShareMenu");
            }

        };
        // Arguments: success function, failure function and a request code. Returns the host's
        // text reply, or null without a host.
        showAdVideo = new JavaCallback() {

            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                if (platform == null) {
                    return null;
                }
                int len = parameters.length();
                String requestCode = "";
                V8Function onSuccess = null;
                V8Function onFail = null;
                int i = 0;
                if (len > i) {
                    onSuccess = readFunction(parameters, i);
                }
                i += 1;
                if (len > i) {
                    onFail = readFunction(parameters, i);
                }
                i += 1;
                if (len > i) {
                    requestCode = readString(parameters, i);
                }
                String ret;
                try {
                    ret = showRewardAd(onSuccess, onFail, requestCode);
                } catch (JSONException e) {
                    // showRewardAd declares JSONException, which this callback cannot throw, so it
                    // is wrapped in an unchecked exception.
                    throw new RuntimeException(e);
                }
                return ret;
            }

        };
        // Not supported; only logs the function name.
        recorder = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                logUnsupported("SAL_Recorder");
            }

        };
        // Calls the given function at once with two zeros as its arguments; the host is not asked.
        getCurrency = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                V8Function callback = null;
                if (parameters.length() > 0) {
                    callback = readFunction(parameters, 0);
                }
                if (callback == null) {
                    return;
                }
                V8Array arg = new V8Array(callback.getRuntime());
                arg.push(0);
                arg.push(0);
                callback.call(callback, arg);
            }

        };
        // Asks the host to start a recharge; the script's arguments are ignored.
        recharge = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                if (platform == null) {
                    return;
                }
                platform.onRecharge();
            }

        };
        // Passes an optional result function to the host's login; results reach the script through
        // invokeResult with success false.
        login = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                if (platform == null) {
                    return;
                }
                ActionCallback callback = null;
                int i = 0;
                if (parameters.length() > i) {
                    V8Function func = readFunction(parameters, i);
                    if (func != null) {
                        callback = new ActionCallback() {

                            @Override
                            public void onResult(JSONObject result) {
                                EngineState.invokeResult(func, false, result);
                            }
                        };
                    }
                }
                platform.login(callback);
            }

        };
        // Not supported; logs the function name and answers false.
        isLogin = new JavaCallback() {

            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                logUnsupported("SAL_isLogin");
                return false;
            }

        };
        // Not supported; only logs the function name.
        checkSession = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                logUnsupported("SAL_checkSession");
            }

        };
        // Builds an order for the host from a point value, item info JSON text and optional image
        // paths, then forwards it with a result callback. Without a host nothing is read.
        payMoney = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                if (platform == null) {
                    return;
                }
                int point = 0;
                JSONObject itemInfo = null;
                V8Object imageInfo = null;
                ActionCallback callback = null;

                int i = 0;
                // first parameter is point
                if (parameters.length() > i) {
                    point = readInt(parameters, i);
                }

                // second parameter is data
                i += 1;
                if (parameters.length() > i) {
                    String dataStr = readString(parameters, i);
                    try {
                        // Text that is not a JSON object leaves itemInfo null, which also skips
                        // the image step below; the host still receives the call with null item
                        // info.
                        itemInfo = new JSONObject(dataStr);
                    } catch (Exception e) {
                        e.printStackTrace();
                        System.out.println("no item info!");
                    }
                }

                // third parameter is image info
                i += 1;
                if (parameters.length() > i && itemInfo != null) {
                    // Each key's value is treated as an image path; a loaded bitmap is encoded as
                    // base64 text at quality 100 and written into itemInfo under the same key.
                    imageInfo = parameters.getObject(i);
                    String[] keys = imageInfo.getKeys();
                    String imgBase64 = "";
                    for (int j = 0; j < keys.length; j++) {
                        String key = keys[j];
                        String address = imageInfo.getString(key);
                        Bitmap bitmap = AssetRegistry.getInstance().loadBitmap(address);
                        if (bitmap != null) {
                            imgBase64 = AssetRegistry.getInstance().toBase64(bitmap, 100);
                        }
                        try {
                            itemInfo.put(key, imgBase64);
                        } catch (Exception e) {
                            e.printStackTrace();
                            System.out.println("image convert error: " + j);
                        }
                    }
                }

                // fifth parameter is callback
                i += 2;
                V8Function func = null;
                if (parameters.length() > i) {
                    func = readFunction(parameters, i);
                }
                if (func != null) {
                    final V8Function finalFunc = func;
                    callback = new ActionCallback() {

                        @Override
                        public void onResult(JSONObject result) {
                            // Success comes from the result's _result_ flag and is false when that
                            // flag is absent.
                            boolean success = result.optBoolean("_result_");
                            EngineState.invokeResult(finalFunc, success, result);
                        }
                    };
                }
                // The host receives the point, the item info and the callback, which is null when
                // no function was given.
                platform.onCommand(point, itemInfo, callback);
            }

        };
        // Returns a new script object filled from the host's extra info, or an empty object when
        // no host is set.
        getUserData = new JavaCallback() {

            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                V8Object data = new V8Object(receiver.getRuntime());
                if (platform != null) {
                    JSONObject rawData = platform.getExtraInfo();
                    pushJsonObject(data, rawData);
                }
                return data;
            }

        };
        // Returns a new script object filled from the host's platform info, or an empty object
        // when no host is set.
        getGameInfo = new JavaCallback() {

            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                V8Object data = new V8Object(receiver.getRuntime());
                if (platform != null) {
                    JSONObject rawData = platform.getPlatformInfo();
                    pushJsonObject(data, rawData);
                }
                return data;
            }

        };
        // Returns the protocol text held by HttpConfig.
        getHttpProtocol = new JavaCallback() {

            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                return HttpConfig.getInstance().getProtocol();
            }

        };
        // Asks the host to exit; without a host nothing happens.
        exit = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                if (platform != null) {
                    platform.exit();
                }
            }

        };
        // Opens the host's menu with an optional result function whose results arrive through
        // invokeResult with success false.
        openMenu = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                if (platform == null) {
                    return;
                }
                ActionCallback callback = null;
                int i = 0;
                V8Function func = null;
                if (parameters.length() > i) {
                    func = readFunction(parameters, i);
                }
                if (func != null) {
                    final V8Function finalFunc = func;
                    callback = new ActionCallback() {

                        @Override
                        public void onResult(JSONObject result) {
                            EngineState.invokeResult(finalFunc, false, result);
                        }
                    };
                }
                platform.openMenu(callback);
            }

        };
        // Not supported; logs the function name and returns 1.
        getScreenState = new JavaCallback() {

            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                logUnsupported("SAL_getScreenState");
                return 1;
            }

        };
        // Not supported; only logs the function name.
        exitOrFullScreen = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                logUnsupported("SAL_exitOrFullScreen");
            }

        };
        // Returns true when the id is not a canvas root or the url piece is empty, so only a real
        // root together with a url reaches AssetRegistry.isLoaded.
        checkSrcPreloaded = new JavaCallback() {

            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                String evalStr = parameters.toString();
                String[] evalStrArray = evalStr.split(",");
                int rootId = -1;
                String url = "";
                int i = 0;
                if (evalStrArray.length > i) {
                    rootId = parseIntParam(evalStrArray[i]);
                }
                i += 1;
                if (evalStrArray.length > i) {
                    url = evalStrArray[i];
                }
                Object obj = elements.get(rootId);
                if (!(obj instanceof RootNode)) {
                    return true;
                }
                if (url.length() <= 0) {
                    return true;
                }
                return AssetRegistry.getInstance().isLoaded(url);
            }

        };
        // Forwards a query type and an optional result function to the host's onQuery; without a
        // host nothing happens.
        collect = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                if (platform == null) {
                    return;
                }
                String type = "";
                ActionCallback callback = null;
                int i = 0;
                if (parameters.length() > i) {
                    type = readString(parameters, i);
                }
                i += 1;
                V8Function func = null;
                if (parameters.length() > i) {
                    func = readFunction(parameters, i);
                }
                if (func != null) {
                    final V8Function finalFunc = func;
                    callback = new ActionCallback() {

                        @Override
                        public void onResult(JSONObject result) {
                            EngineState.invokeResult(finalFunc, false, result);
                        }
                    };
                }
                platform.onQuery(type, callback);
            }

        };
        // Forwards message text and an optional result function to the host; a JSONException from
        // callPlatform is rethrown as an unchecked exception.
        sendMessage = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                if (platform == null) {
                    return;
                }
                String content = "";
                ActionCallback callback = null;
                int i = 0;
                if (parameters.length() > i) {
                    content = readString(parameters, i);
                }
                i += 1;
                V8Function func = null;
                if (parameters.length() > i) {
                    func = readFunction(parameters, i);
                }
                if (func != null) {
                    final V8Function finalFunc = func;
                    callback = new ActionCallback() {

                        @Override
                        public void onResult(JSONObject result) {
                            EngineState.invokeResult(finalFunc, false, result);
                        }
                    };
                }
                try {
                    platform.callPlatform(content, callback);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }

        };
        // Copies each property of the first argument into a JSON object as text and sends it, with
        // an optional result function, to the host's onEvent.
        callInput = new JavaVoidCallback() {

            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                if (platform == null) {
                    return;
                }
                JSONObject rootData = new JSONObject();
                ActionCallback callback = null;
                int len = parameters.length();
                int i = 0;
                if (len > i) {
                    V8Object target = readObject(parameters, i);
                    String[] keys = target.getKeys();
                    if (keys != null) {
                        for (int j = 0; j < keys.length; j++) {
                            try {
                                // Values go through readStringProp, so numbers become text while
                                // booleans and objects become an empty string; a failing put is
                                // printed and the key is skipped.
                                rootData.put(keys[j], readStringProp(target, keys[j]));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                i += 1;
                V8Function func = null;
                if (len > i) {
                    func = readFunction(parameters, i);
                }
                if (func != null) {
                    final V8Function finalFunc = func;
                    callback = new ActionCallback() {

                        @Override
                        public void onResult(JSONObject result) {
                            EngineState.invokeResult(finalFunc, false, result);
                        }
                    };
                }
                platform.onEvent(rootData, callback);
            }

        };
    }

    /**
     * Binds each callback field to the global name scripts call. clearTimeout is bound twice, as
     * SAL_clearTimeout and SAL_clearInterval, so both names remove a timer the same way.
     */
    private void registerAllMethods() {
        runtime.registerJavaMethod(openDebugger, "SAL_openDebugger");
        runtime.registerJavaMethod(setFps, "SAL_setFPS");
        runtime.registerJavaMethod(globalUpdate, "SAL_globalUpdate");
        runtime.registerJavaMethod(getCanvas, "SAL_getCanvas");
        runtime.registerJavaMethod(setCanvas, "SAL_setCanvas");
        runtime.registerJavaMethod(setBitmapFont, "SAL_setBitmapFont");
        runtime.registerJavaMethod(getCapture, "SAL_getCapture");
        runtime.registerJavaMethod(switchFont, "SAL_switchFont");
        runtime.registerJavaMethod(createAnimation, "SALAnimation");
        runtime.registerJavaMethod(createColor, "SALColor");
        runtime.registerJavaMethod(createSprite, "SALSprite");
        runtime.registerJavaMethod(createTexture, "SALTexture");
        runtime.registerJavaMethod(createButton, "SALButton");
        runtime.registerJavaMethod(createGraphic, "SALGraphic");
        runtime.registerJavaMethod(createWeather, "SALWeather");
        runtime.registerJavaMethod(createText, "SALText");
        runtime.registerJavaMethod(createContainer, "SALContainer");
        runtime.registerJavaMethod(createShowContainer, "SALShowContainer");
        runtime.registerJavaMethod(createAction, "SALAction");
        runtime.registerJavaMethod(addElement, "SAL_addElement");
        runtime.registerJavaMethod(setElementIndex, "SAL_setElementIndex");
        runtime.registerJavaMethod(removeElement, "SAL_removeElement");
        runtime.registerJavaMethod(setPosition, "SAL_setPosition");
        runtime.registerJavaMethod(setRotate, "SAL_setRotate");
        runtime.registerJavaMethod(resetElement, "SAL_resetElement");
        runtime.registerJavaMethod(runActionCallback, "SAL_runAction");
        runtime.registerJavaMethod(getElementPosXCallback, "SAL_getElementPosX");
        runtime.registerJavaMethod(getElementPosYCallback, "SAL_getElementPosY");
        runtime.registerJavaMethod(getElementWidthCallback, "SAL_getElementWidth");
        runtime.registerJavaMethod(getElementHeightCallback, "SAL_getElementHeight");
        runtime.registerJavaMethod(getElementCurWidthCallback, "SAL_getElementCurWidth");
        runtime.registerJavaMethod(getElementCurHeightCallback, "SAL_getElementCurHeight");
        runtime.registerJavaMethod(ninePartDivide, "SAL_ninePartDivide");
        runtime.registerJavaMethod(destroyElement, "SAL_destroyElement");
        runtime.registerJavaMethod(setTextColor, "SAL_setTextColor");
        runtime.registerJavaMethod(setElementClip, "SAL_setElementClip");
        runtime.registerJavaMethod(resetElementClip, "SAL_resetElementClip");
        runtime.registerJavaMethod(setElementMirrorType, "SAL_setElementMirrorType");
        runtime.registerJavaMethod(setElementAnchor, "SAL_setElementAnchor");
        runtime.registerJavaMethod(setElementVisible, "SAL_setElementVisible");
        runtime.registerJavaMethod(setContainerOffset, "SAL_setContainerOffset");
        runtime.registerJavaMethod(setElementSizeCallback, "SAL_setElementSize");
        runtime.registerJavaMethod(setElementScale, "SAL_setElementScale");
        runtime.registerJavaMethod(setElementOpacity, "SAL_setElementOpacity");
        runtime.registerJavaMethod(setTextFont, "SAL_setTextFont");
        runtime.registerJavaMethod(setTextStyle, "SAL_setTextStyle");
        runtime.registerJavaMethod(getTextSize, "SAL_getTextSize");
        runtime.registerJavaMethod(setTextFontSize, "SAL_setTextFontSize");
        runtime.registerJavaMethod(stopElementAction, "SAL_stopElementAction");
        runtime.registerJavaMethod(getElementCount, "SAL_getElementCount");
        runtime.registerJavaMethod(getContainerSize, "SAL_getContainerSize");
        runtime.registerJavaMethod(setTransparencyFiltering, "SAL_setTransparencyFiltering");
        runtime.registerJavaMethod(setMask, "SAL_setMask");
        runtime.registerJavaMethod(setElementMouseEnable, "SAL_setElementMouseEnable");
        runtime.registerJavaMethod(setElementBlockTouch, "SAL_setElementBlockTouch");
        runtime.registerJavaMethod(setAnimationPlay, "SAL_setAnimationPlay");
        runtime.registerJavaMethod(addClick, "SAL_addClick");
        runtime.registerJavaMethod(addTouchDown, "SAL_addTouchDown");
        runtime.registerJavaMethod(addTouchUp, "SAL_addTouchUp");
        runtime.registerJavaMethod(addTouchCancel, "SAL_addTouchCancel");
        runtime.registerJavaMethod(addTouchMove, "SAL_addTouchMove");
        runtime.registerJavaMethod(removeClick, "SAL_removeClick");
        runtime.registerJavaMethod(removeTouchDown, "SAL_removeTouchDown");
        runtime.registerJavaMethod(removeTouchUp, "SAL_removeTouchUp");
        runtime.registerJavaMethod(removeTouchCancel, "SAL_removeTouchCancel");
        runtime.registerJavaMethod(removeTouchMove, "SAL_removeTouchMove");
        runtime.registerJavaMethod(addTouchEnter, "SAL_addTouchEnter");
        runtime.registerJavaMethod(removeTouchEnter, "SAL_removeTouchEnter");
        runtime.registerJavaMethod(clearStorage, "SAL_clearStorage");
        runtime.registerJavaMethod(setStorage, "SAL_setStorage");
        runtime.registerJavaMethod(getStorage, "SAL_getStorage");
        runtime.registerJavaMethod(removeStorage, "SAL_removeStorage");
        runtime.registerJavaMethod(getStorageInfo, "SAL_getStorageInfo");
        runtime.registerJavaMethod(request, "SAL_request");
        runtime.registerJavaMethod(uploadImage, "SAL_uploadImage");
        runtime.registerJavaMethod(createAudio, "SALAudio");
        runtime.registerJavaMethod(playAudio, "SAL_playAudio");
        runtime.registerJavaMethod(resumeAudio, "SAL_resumeAudio");
        runtime.registerJavaMethod(pauseAudio, "SAL_pauseAudio");
        runtime.registerJavaMethod(stopAudio, "SAL_stopAudio");
        runtime.registerJavaMethod(setAudioVolume, "SAL_setAudioVolume");
        runtime.registerJavaMethod(createVideo, "SALVideo");
        runtime.registerJavaMethod(playVideo, "SAL_playVideo");
        runtime.registerJavaMethod(videoFinish, "SAL_videoFinish");
        runtime.registerJavaMethod(setTimeout, "SAL_setTimeout");
        runtime.registerJavaMethod(setInterval, "SAL_setInterval");
        runtime.registerJavaMethod(clearTimeout, "SAL_clearTimeout");
        runtime.registerJavaMethod(clearTimeout, "SAL_clearInterval");
        runtime.registerJavaMethod(log, "SAL_log");
        runtime.registerJavaMethod(alert, "SAL_alert");
        runtime.registerJavaMethod(addUploadLog, "SAL_addUploadLog");
        runtime.registerJavaMethod(preload, "SAL_preload");
        runtime.registerJavaMethod(setVisibleChangeListenerCallback, "SAL_setVisibleChangeListener");
        runtime.registerJavaMethod(localToGlobal, "SAL_localToGlobal");
        runtime.registerJavaMethod(openWebView, "SAL_openWebView");
        runtime.registerJavaMethod(manualGc, "SAL_manualGC");
        runtime.registerJavaMethod(share, "SAL_share");
        runtime.registerJavaMethod(openShareMenu, "SAL_openShareMenu");
        runtime.registerJavaMethod(showAdVideo, "SAL_showADVideo");
        runtime.registerJavaMethod(recorder, "SAL_Recorder");
        runtime.registerJavaMethod(getCurrency, "SAL_getCurrency");
        runtime.registerJavaMethod(recharge, "SAL_recharge");
        runtime.registerJavaMethod(login, "SAL_Login");
        runtime.registerJavaMethod(isLogin, "SAL_isLogin");
        runtime.registerJavaMethod(checkSession, "SAL_checkSession");
        runtime.registerJavaMethod(payMoney, "SAL_payMoney");
        runtime.registerJavaMethod(getUserData, "SAL_getUserData");
        runtime.registerJavaMethod(getGameInfo, "SAL_getGameInfo");
        runtime.registerJavaMethod(getHttpProtocol, "SAL_getHTTPProtocol");
        runtime.registerJavaMethod(exit, "SAL_exit");
        runtime.registerJavaMethod(openMenu, "SAL_openMenu");
        runtime.registerJavaMethod(getScreenState, "SAL_getScreenState");
        runtime.registerJavaMethod(exitOrFullScreen, "SAL_exitOrFullScreen");
        runtime.registerJavaMethod(checkSrcPreloaded, "SAL_checkSRCPreloaded");
        runtime.registerJavaMethod(collect, "SAL_collect");
        runtime.registerJavaMethod(sendMessage, "SAL_sendMessage");
        runtime.registerJavaMethod(callInput, "SAL_callInput");
    }

    /**
     * Hands out the next id and stores the object under it. Scene nodes also get the id as their
     * layer, which removeChildrenRecursive later uses to find and forget their map entry. Example:
     * the first three objects registered get 0, 1 and 2.
     */
    private int registerObject(Object object) {
        int id = nextId;
        nextId += 1;
        if (object instanceof SceneNode) {
            SceneNode node = (SceneNode) object;
            node.layer = id;
        }
        elements.put(id, object);
        return id;
    }

    /**
     * Prints the name of a script function that has no native support here.
     */
    private void logUnsupported(String funName) {
        System.out.println("SAL not supported function: " + funName);
    }

    /**
     * Switches on profiling; the point argument is not read.
     */
    private void setDebugEnabled(int point) {
        EngineState.profilingEnabled = true;
    }

    /**
     * Collects the scene nodes named in ids, skipping ids that are not nodes, renders them through
     * SceneManager at the given size, saves the bitmap as JPEG and returns the storage key.
     */
    private String captureScreen(V8Array ids, int width, int height, String imgSrc) {
        List<SceneNode> nodes = new ArrayList<SceneNode>();
        for (int i = 0; i < ids.length(); i++) {
            int id = readInt(ids, i);
            Object obj = elements.get(id);
            if (obj instanceof SceneNode) {
                SceneNode node = (SceneNode) obj;
                nodes.add(node);
            }
        }
        Bitmap bitmap = SceneManager.getInstance().capture(nodes, width, height);
        // The key joins "Cap", the source name, "?v=" and the current time in milliseconds, so
        // repeated captures under one name get distinct keys.
        String key = "Cap" + imgSrc + "?v=" + System.currentTimeMillis();
        AssetRegistry.getInstance().saveBitmap(key, bitmap, Bitmap.CompressFormat.JPEG);

        return key;
    }

    /**
     * Turns the frames array into one list of layers per frame. A frame that is not an array is
     * kept as a null entry so later frames keep their index, and a layer that is not an object is
     * skipped.
     */
    private List<List<FrameData>> parseAnimationFrames(JSONArray data) {
        List<List<FrameData>> ret = new ArrayList<List<FrameData>>();
        int len = data.length();
        JSONArray arr = null;
        FrameData dataItem = null;
        for (int i = 0; i < len; i++) {
            arr = data.optJSONArray(i);
            if (arr == null) {
                ret.add(null);
                continue;
            }
            List<FrameData> layers = new ArrayList<FrameData>();
            for (int j = 0; j < arr.length(); j++) {
                JSONObject layerData = arr.optJSONObject(j);
                if (layerData == null) {
                    continue;
                }
                // A missing picPath gives an empty atlas key from optString.
                String atlasId = layerData.optString("picPath");
                dataItem = new FrameData(atlasId);
                dataItem.depth = layerData.optInt("depth");
                dataItem.posX = layerData.optInt("posX");
                dataItem.posY = layerData.optInt("posY");
                dataItem.width = layerData.optInt("width");
                dataItem.height = layerData.optInt("height");
                // optDouble gives NaN for a missing zoom or opacity field, while the optInt fields
                // give 0.
                dataItem.zoomX = (float) layerData.optDouble("zoomX");
                dataItem.zoomY = (float) layerData.optDouble("zoomY");
                dataItem.rotate = layerData.optInt("rotate");
                dataItem.opacity = (float) layerData.optDouble("opacity");
                dataItem.mirrorType = layerData.optInt("mirrorType");
                layers.add(dataItem);
            }
            ret.add(layers);
        }
        return ret;
    }

    /**
     * Copies a JSON array element by element into a script array, recursing into nested objects
     * and arrays. Long values are pushed as doubles, so those beyond 2^53 lose precision; values
     * of other types, apart from JSON null, are not pushed.
     */
    private void pushJsonArray(V8Array arr, JSONArray pushArr) {
        if (arr == null || pushArr == null) {
            return;
        }
        for (int i = 0; i < pushArr.length(); i++) {
            Object obj = pushArr.opt(i);
            if (obj instanceof Integer) {
                arr.push(((Integer) obj).intValue());
            } else if (obj instanceof Double) {
                arr.push(((Double) obj).doubleValue());
            } else if (obj instanceof Long) {
                arr.push((double) ((Long) obj).longValue());
            } else if (obj instanceof String) {
                arr.push((String) obj);
            } else if (obj instanceof Boolean) {
                arr.push(((Boolean) obj).booleanValue());
            } else if (obj instanceof JSONObject) {
                V8Object child = new V8Object(arr.getRuntime());
                pushJsonObject(child, (JSONObject) obj);
                arr.push(child);
                // release frees only the Java handle; the child stays reachable through the array
                // it was pushed into.
                child.release();
            } else if (obj instanceof JSONArray) {
                V8Array child = new V8Array(arr.getRuntime());
                pushJsonArray(child, (JSONArray) obj);
                arr.push(child);
                child.release();
            } else {
                // A null element becomes 0 so that later elements keep their positions.
                if (obj == JSONObject.NULL) {
                    arr.push(0);
                }
            }
        }
    }

    /**
     * Copies each key of a JSON object into a script object with the same type rules as
     * pushJsonArray, recursing into nested values; JSON null becomes a null property and other
     * types are skipped.
     */
    private void pushJsonObject(V8Object object, JSONObject pushData) {
        if (object == null || pushData == null) {
            return;
        }
        Iterator<String> keys = pushData.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object obj = pushData.opt(key);
            if (obj instanceof Integer) {
                object.add(key, ((Integer) obj).intValue());
            } else if (obj instanceof Long) {
                object.add(key, (double) ((Long) obj).longValue());
            } else if (obj instanceof Double) {
                object.add(key, ((Double) obj).doubleValue());
            } else if (obj instanceof String) {
                object.add(key, (String) obj);
            } else if (obj instanceof Boolean) {
                object.add(key, ((Boolean) obj).booleanValue());
            } else if (obj instanceof JSONObject) {
                V8Object child = new V8Object(object.getRuntime());
                pushJsonObject(child, (JSONObject) obj);
                object.add(key, child);
                // As in the array case, the Java handle of the nested object is released once it
                // is attached to its parent.
                child.release();
            } else if (obj instanceof JSONArray) {
                V8Array child = new V8Array(object.getRuntime());
                pushJsonArray(child, (JSONArray) obj);
                object.add(key, child);
                child.release();
            } else {
                if (obj == JSONObject.NULL) {
                    object.addNull(key);
                }
            }
        }
    }

    /**
     * Attaches a registered scene node to the top level when the parent id is a canvas root, or to
     * a layout. Any other parent id, or a child id that is not a scene node, makes the call do
     * nothing.
     */
    private void addChild(int rootId, int childId) {
        Object obj = elements.get(childId);
        if (!(obj instanceof SceneNode)) {
            return;
        }
        SceneNode child = (SceneNode) obj;
        obj = elements.get(rootId);
        if (obj instanceof RootNode) {
            EngineState.addChild(child);
        } else if (obj instanceof Layout) {
            Layout layout = (Layout) obj;
            layout.addChild(child);
        }
    }

    /**
     * Moves a scene node to the target index under a canvas root or a layout; other parent ids are
     * ignored and the index is passed on unchecked.
     */
    private void setElementIndex(int rootId, int childId, int target) {
        Object obj = elements.get(childId);
        if (!(obj instanceof SceneNode)) {
            return;
        }
        SceneNode node = (SceneNode) obj;
        obj = elements.get(rootId);
        if (obj instanceof RootNode) {
            EngineState.setChildIndex(node, target);
        } else if (obj instanceof Layout) {
            Layout root = (Layout) obj;
            root.setChildIndex(node, target);
        }
    }

    /**
     * Detaches a scene node from a canvas root or a layout. The child stays in the id map, so it
     * can be attached again.
     */
    private void removeChild(int rootId, int childId) {
        Object obj = elements.get(childId);
        if (!(obj instanceof SceneNode)) {
            return;
        }
        SceneNode child = (SceneNode) obj;
        obj = elements.get(rootId);
        if (obj instanceof RootNode) {
            EngineState.removeChild(child);
        } else if (obj instanceof Layout) {
            Layout layout = (Layout) obj;
            layout.removeChild(child);
        }
    }

    /**
     * Scene nodes are destroyed through EngineState, and a layout first has the ids of all its
     * descendants forgotten; timers are removed and audio objects stopped. Other types, such as
     * actions, fonts and roots, return before the final remove and keep their ids.
     */
    private void destroyElement(int id) {
        Object obj = elements.get(id);
        if (obj instanceof SceneNode) {
            if (obj instanceof Layout) {
                Layout layout = (Layout) obj;
                removeChildrenRecursive(layout);
            }
            EngineState.destroyNode((SceneNode) obj);
        } else if (obj instanceof Updatable) {
            EngineState.removeTimer((Updatable) obj);
        } else {
            if (!(obj instanceof Expirable)) {
                return;
            }
            Expirable expi = (Expirable) obj;
            expi.stop();
        }
        elements.remove(id);
    }

    /**
     * Walks a layout depth-first and drops each descendant's id from the map through its layer.
     * The nodes stay attached to their parents; only the id map changes.
     */
    private void removeChildrenRecursive(Layout container) {
        List<SceneNode> nodes = container.getChildren();
        int len = nodes == null ? 0 : nodes.size();
        for (int i = 0; i < len; i++) {
            SceneNode item = container.getChildAt(i);
            if (item == null) {
                continue;
            }
            if (item instanceof Layout) {
                removeChildrenRecursive((Layout) item);
            }
            elements.remove(item.layer);
        }
    }

    /**
     * A root reports EngineState's top-level count and a layout its own child count; every other
     * id, including unknown ones, gives 0.
     */
    private int getElementCount(int id) {
        Object obj = elements.get(id);
        if (obj instanceof RootNode) {
            return EngineState.getChildCount();
        }
        return obj instanceof Layout ? ((Layout) obj).getChildCount() : 0;
    }

    /**
     * The meaning of value depends on the element type. Image nodes take an array of up to three
     * strings (two sources and a label), group nodes a string texture, text nodes a string,
     * weather nodes an int type, graphics an int fill and animations an object with playType.
     */
    private void resetElement(int id, Object value) {
        Object obj = elements.get(id);
        if (obj == null) {
            return;
        }
        // ImageNode is tested before GroupNode, so an element matching both takes the ImageNode
        // path.
        if (obj instanceof ImageNode) {
            String imgSrc = "";
            String downImgSrc = "";
            String label = "";
            // A value that is not an array clears both texture keys and the label to "".
            if (value instanceof V8Array) {
                V8Array sources = (V8Array) value;
                int len = sources.length();
                // Example: ["up.png", "down.png"] sets both sources and an empty label; a fourth
                // element would be ignored.
                imgSrc = len > 0 ? readString(sources, 0) : "";
                downImgSrc = len > 1 ? readString(sources, 1) : "";
                label = len > 2 ? readString(sources, 2) : "";
            }
            ((ImageNode) obj).setTextureKeys(imgSrc, downImgSrc, label);
        } else if (obj instanceof GroupNode) {
            // A non-string value clears the texture to an empty key.
            String imgSrc = value instanceof String ? (String) value : "";
            ((GroupNode) obj).setTexture(imgSrc);
        } else if (obj instanceof TextNode) {
            // A non-string value leaves the text unchanged.
            if (value instanceof String) {
                ((TextNode) obj).setText((String) value);
            }
        } else if (obj instanceof WeatherNode) {
            // Any value other than an Integer selects WeatherNode.NONE.
            int type = value instanceof Integer ? ((Integer) value).intValue() : WeatherNode.NONE;
            ((WeatherNode) obj).setWeatherType(type);
        } else if (obj instanceof GraphicNode) {
            // A non-integer value leaves the fill color unchanged.
            if (value instanceof Integer) {
                ((GraphicNode) obj).setFillColor((Integer) value);
            }
        } else if (obj instanceof AnimationNode) {
            // Without an options object, or with no playType in it, the play mode becomes 0.
            int playType = value instanceof V8Object ? readIntProp((V8Object) value, "playType") : 0;
            ((AnimationNode) obj).setPlayMode(playType);
        }
    }

    /**
     * Applies a registered action to a scene node, wrapping the optional function so it is skipped
     * once the engine is destroyed. The action id is then forgotten, so each action runs at most
     * once; a second call with the same id finds nothing. Nothing happens when either id has the
     * wrong type.
     */
    private void runAction(int id, int actionId, V8Function callback) {
        Object target = elements.get(id);
        Object action = elements.get(actionId);
        if (target instanceof SceneNode && action instanceof ActionStep) {
            if (callback == null) {
                ((SceneNode) target).applyAction((ActionStep) action, null);
            } else {
                ActionCallback finish = new ActionCallback() {

                    @Override
                    public void onResult(JSONObject result) {
                        if (!EngineState.destroyed) {
                            callback.call(callback, EngineState.emptyArgs);
                        }
                    }
                };
                ((SceneNode) target).applyAction((ActionStep) action, finish);
            }
            elements.remove(actionId);
        }
    }

    /**
     * Returns the node's x position, or -1 when the id is not a scene node.
     */
    private float getElementPosX(int id) {
        Object obj = elements.get(id);
        return obj instanceof SceneNode ? ((SceneNode) obj).getX() : -1;
    }

    /**
     * Returns the node's y position, or -1 when the id is not a scene node.
     */
    private float getElementPosY(int id) {
        Object obj = elements.get(id);
        return obj instanceof SceneNode ? ((SceneNode) obj).getY() : -1;
    }

    /**
     * Layout is tested before SceneNode, so a layout reports its content width rather than
     * getWidth; a root gives 1 and anything else -1.
     */
    private int getElementWidth(int id) {
        Object obj = elements.get(id);
        if (obj instanceof Layout) {
            Layout node = (Layout) obj;
            return node.getContentSize()[0];
        } else if (obj instanceof SceneNode) {
            return ((SceneNode) obj).getWidth();
        } else if (obj instanceof RootNode) {
            return 1;
        } else {
            return -1;
        }
    }

    /**
     * Same order as the width lookup: content height for a layout, own height for other scene
     * nodes, 1 for a root, -1 otherwise.
     */
    private int getElementHeight(int id) {
        Object obj = elements.get(id);
        if (obj instanceof Layout) {
            Layout node = (Layout) obj;
            return node.getContentSize()[1];
        } else if (obj instanceof SceneNode) {
            return ((SceneNode) obj).getHeight();
        } else if (obj instanceof RootNode) {
            return 1;
        } else {
            return -1;
        }
    }

    /**
     * Ids that are not scene nodes use scale 1, so roots give 1 and unknown ids -1.
     */
    private int getElementCurWidth(int id) {
        float scale = 1;
        Object obj = elements.get(id);
        if (!(obj instanceof SceneNode)) {
            scale = 1;
        } else {
            SceneNode node = (SceneNode) obj;
            scale = node.getScaleX();
        }
        int width = -1;
        if (obj instanceof Layout) {
            Layout node = (Layout) obj;
            width = node.getContentSize()[0];
        } else if (obj instanceof SceneNode) {
            width = ((SceneNode) obj).getWidth();
        } else if (obj instanceof RootNode) {
            width = 1;
        } else {
            width = -1;
        }
        // The compound multiply casts the float product back to int, truncating: width 101 with
        // scale 1.5 gives 151.
        width *= scale;
        return width;
    }

    private int getElementCurHeight(int id) {
        float scale = 1;
        Object obj = elements.get(id);
        if (!(obj instanceof SceneNode)) {
            scale = 1;
        } else {
            SceneNode node = (SceneNode) obj;
            scale = node.getScaleY();
        }
        int height = -1;
        if (obj instanceof Layout) {
            Layout node = (Layout) obj;
            height = node.getContentSize()[1];
        } else if (obj instanceof SceneNode) {
            height = ((SceneNode) obj).getHeight();
        } else if (obj instanceof RootNode) {
            height = 1;
        } else {
            height = -1;
        }
        // Truncates the same way as the width: height 50 with scale 0.5 gives 25.
        height *= scale;
        return height;
    }

    private void ignoreCall(int id, int num) {
    }

    /**
     * Applies nine-part margins to a group or image node when exactly four margins are given, for
     * example [8, 8, 8, 8] with width 100 and height 40. Any other count, including the empty
     * array readArray gives for a non-array, clears the nine-part setting.
     */
    private void setNinePartDivide(int id, V8Array margins, int width, int height) {
        Object obj = elements.get(id);
        if (obj instanceof GroupNode || obj instanceof ImageNode) {
            Node node = (Node) obj;
            if (margins != null && margins.length() == 4) {
                int[] marginArray = new int[4];
                for (int i = 0; i < 4; i++) {
                    marginArray[i] = readInt(margins, i);
                }
                node.setNinePart(marginArray, width, height);
            } else {
                node.clearNinePart();
            }
        }
    }

    /**
     * Installs the per-update script function only for a canvas root id; a null function is passed
     * on unchanged.
     */
    private void setGlobalUpdate(int id, V8Function callback) {
        Object obj = elements.get(id);
        if (!(obj instanceof RootNode)) {
            return;
        }
        EngineState.setGlobalUpdate(callback);
    }

    /**
     * Wraps the start and end functions in callbacks that call them with no arguments unless the
     * engine is destroyed; a null function leaves a null callback, and both are set on the node in
     * one call.
     */
    private void bindActionCallbacks(Node node, V8Function start, V8Function end) {
        ActionCallback startAction = null;
        if (start != null) {
            startAction = new ActionCallback() {

                @Override
                public void onResult(JSONObject result) {
                    if (EngineState.destroyed) {
                        return;
                    }
                    start.call(start, EngineState.emptyArgs);
                }

            };
        }
        ActionCallback endAction = null;
        if (end != null) {
            endAction = new ActionCallback() {

                @Override
                public void onResult(JSONObject result) {
                    if (EngineState.destroyed) {
                        return;
                    }
                    end.call(end, EngineState.emptyArgs);
                }

            };
        }
        node.setActionCallbacks(startAction, endAction);
    }

    /**
     * Maps the method and reply type to codes and sends the request through EngineState or, for a
     * binary reply, loads the url as a file. The shared callback turns the result into script
     * values and calls finish with a status and the data.
     */
    private void request(String url, String method, String replyType, V8Function finish, V8Object extraParam,
            HashMap<String, String> headers, boolean secretRequest) {
        // Any method containing post in any case sends code 1, e.g. "Post"; every other method,
        // including an empty one, is code 0.
        int isPost = method.toLowerCase().contains("post") ? 1 : 0;
        int returnType = 0;
        // Reply codes are text 1 and json 2; any other reply type, including an empty one, is 0
        // and takes the file loading path below.
        if (replyType.toLowerCase().equals("text")) {
            returnType = 1;
        } else if (replyType.toLowerCase().equals("json")) {
            returnType = 2;
        }
        final int dataType = returnType;
        ActionCallback callbackAction = new ActionCallback() {

            @Override
            public void onResult(JSONObject result) {
                // Without a completion function the result is dropped, and after destruction no
                // script call is made.
                if (EngineState.destroyed || finish == null) {
                    return;
                }
                int status = result.optInt("status");
                Object data = result.opt("data");
                V8 runtime = finish.getRuntime();
                V8Array args = new V8Array(runtime);
                // The data is cast to String for text and to JSONObject for json, as the engine
                // delivered it.
                if (dataType == 1) {
                    args.push(status);
                    args.push((String) data);
                } else if (dataType == 2) {
                    JSONObject json = (JSONObject) data;
                    V8Object jsonObject = new V8Object(runtime);
                    pushJsonObject(jsonObject, json);
                    args.push(status);
                    args.push(jsonObject);
                    jsonObject.release();
                } else {
                    // On the binary path the bytes are read back from AssetRegistry by url after
                    // loading; the status is 200 with the bytes, or -1 with an empty buffer when
                    // nothing is found.
                    byte[] byteData = AssetRegistry.getInstance().readBytes(url);
                    V8ArrayBuffer dataBuffer = null;
                    if (byteData != null) {
                        args.push(200);
                        // A direct buffer in native order is filled and rewound to position 0
                        // before V8ArrayBuffer wraps it.
                        ByteBuffer bbuf = ByteBuffer.allocateDirect(byteData.length);
                        bbuf.order(ByteOrder.nativeOrder());
                        bbuf.put(byteData);
                        bbuf.position(0);
                        dataBuffer = new V8ArrayBuffer(runtime, bbuf);
                    } else {
                        args.push(-1);
                        ByteBuffer bbuf = ByteBuffer.allocateDirect(0);
                        bbuf.order(ByteOrder.nativeOrder());
                        dataBuffer = new V8ArrayBuffer(runtime, bbuf);
                    }
                    args.push(dataBuffer);
                    dataBuffer.release();
                }
                finish.call(finish, args);
                // The argument list is released after the call; the buffer and object were already
                // released right after being pushed.
                args.release();
            }

        };
        Object postData = null;
        // An array body is sent as text: its comma-joined form wrapped in brackets, e.g. [1, 2]
        // becomes "[1,2]". Anything else is flattened to string fields, giving an empty map when
        // no body was passed.
        if (extraParam instanceof V8Array) {
            V8Array dataArray = (V8Array) extraParam;
            StringBuilder builder = new StringBuilder();
            builder.append("[");
            builder.append(dataArray.toString());
            builder.append("]");
            postData = builder.toString();
        } else {
            HashMap<String, String> postMap = new HashMap<String, String>();
            postData = postMap;
            readObjectIntoMap(postMap, extraParam);
        }
        if (returnType == 0) {
            String[] urlArray = new String[] { url };
            // The binary path loads the single url as a file instead of calling
            // EngineState.request, so method, body and headers are not used for it.
            EngineState.loadFiles(urlArray, callbackAction, true, 1);
        } else {
            EngineState.request(url, isPost, returnType, callbackAction, postData, headers, secretRequest);
        }
    }

    /**
     * Sends the form fields through EngineState and calls finish with no arguments once the upload
     * reports back, whatever the result, unless the engine is destroyed or no function was given.
     */
    private void uploadImage(String url, HashMap<String, String> data, String method, V8Function finish) {
        EngineState.uploadImage(url, method, new ActionCallback() {

            @Override
            public void onResult(JSONObject result) {
                if (!EngineState.destroyed && finish != null) {
                    finish.call(finish, EngineState.emptyArgs);
                }
            }

        }, data);
    }

    /**
     * An empty or missing name list completes at once with progress 1. This happens before the
     * root check, so it works with any rootId.
     */
    private void preloadFiles(int rootId, V8Array names, V8Function finish, boolean onlyFinalProgress) {
        if (names == null || names.length() <= 0) {
            if (EngineState.destroyed || finish == null) {
                return;
            }
            // Example: SAL_preload(root, [], fn) calls fn(1) at once.
            finish.call(finish, new V8Array(finish.getRuntime()).push(1));
            return;
        }

        // With names present, a non-root id ends the call and the progress function is never
        // called.
        if (!(elements.get(rootId) instanceof RootNode)) {
            return;
        }
        int len = names.length();
        String[] nameArray = new String[len];
        for (int i = 0; i < len; i++) {
            nameArray[i] = readString(names, i);
        }
        ActionCallback progressCallback = null;
        if (finish != null) {
            progressCallback = new ActionCallback() {

                @Override
                public void onResult(JSONObject result) {
                    if (EngineState.destroyed) {
                        return;
                    }
                    V8Array params = new V8Array(finish.getRuntime());
                    // A missing process field gives NaN, which the int cast below turns into 0.
                    double progress = result.optDouble("process");
                    // keep four decimal places
                    int digit4 = (int) (progress * 10000);
                    // Example: 0.123456 gives 1234 and then 0.1234; the cast truncates, so 0.99999
                    // gives 0.9999 rather than 1.
                    float actual = digit4 * 1f / 10000;
                    finish.call(finish, params.push(actual));
                }

            };
        }
        // onlyFinalProgress true is passed as 0 and false as 1.
        EngineState.preload(nameArray, progressCallback, !onlyFinalProgress ? 1 : 0);
    }

    /**
     * Binds the function for the click event on a scene node, keeping the extra value and object
     * with it; non-node ids are ignored. The four add methods below differ only in the event kind.
     */
    private void addClickListener(int id, V8Function callback, Object obj, V8Object pass) {
        Object target = elements.get(id);
        if (!(target instanceof SceneNode)) {
            return;
        }
        ((SceneNode) target).bindScript(TouchEvent.click, callback, obj, pass);
    }

    private void addTouchDownListener(int id, V8Function callback, Object obj, V8Object pass) {
        Object target = elements.get(id);
        if (!(target instanceof SceneNode)) {
            return;
        }
        ((SceneNode) target).bindScript(TouchEvent.touchDown, callback, obj, pass);
    }

    private void addTouchUpListener(int id, V8Function callback, Object obj, V8Object pass) {
        Object target = elements.get(id);
        if (!(target instanceof SceneNode)) {
            return;
        }
        ((SceneNode) target).bindScript(TouchEvent.touchUp, callback, obj, pass);
    }

    private void addTouchCancelListener(int id, V8Function callback, Object obj, V8Object pass) {
        Object target = elements.get(id);
        if (!(target instanceof SceneNode)) {
            return;
        }
        ((SceneNode) target).bindScript(TouchEvent.touchCancel, callback, obj, pass);
    }

    private void addTouchMoveListener(int id, V8Function callback, Object obj, V8Object pass) {
        Object target = elements.get(id);
        if (!(target instanceof SceneNode)) {
            return;
        }
        ((SceneNode) target).bindScript(TouchEvent.touchMove, callback, obj, pass);
    }

    /**
     * Unbinds the function from the click event on a scene node; the matching uses only the event
     * kind and the function. The remove methods below differ only in the event kind.
     */
    private void removeClickListener(int id, V8Function callback, V8Array events, V8Object pass) {
        Object target = elements.get(id);
        if (!(target instanceof SceneNode)) {
            return;
        }
        ((SceneNode) target).unbindScript(TouchEvent.click, callback);
    }

    private void removeTouchDown(int id, V8Function callback, V8Array events, V8Object pass) {
        Object target = elements.get(id);
        if (!(target instanceof SceneNode)) {
            return;
        }
        ((SceneNode) target).unbindScript(TouchEvent.touchDown, callback);
    }

    private void removeTouchUp(int id, V8Function callback, V8Array events, V8Object pass) {
        Object target = elements.get(id);
        if (!(target instanceof SceneNode)) {
            return;
        }
        ((SceneNode) target).unbindScript(TouchEvent.touchUp, callback);
    }

    private void removeTouchCancelListener(int id, V8Function callback, V8Array events, V8Object pass) {
        Object target = elements.get(id);
        if (!(target instanceof SceneNode)) {
            return;
        }
        ((SceneNode) target).unbindScript(TouchEvent.touchCancel, callback);
    }

    private void removeTouchMove(int id, V8Function callback, V8Array events, V8Object pass) {
        Object target = elements.get(id);
        if (!(target instanceof SceneNode)) {
            return;
        }
        ((SceneNode) target).unbindScript(TouchEvent.touchMove, callback);
    }

    /**
     * Flattens an object's keys into text values: booleans and numbers through string
     * concatenation, e.g. 2.5 to "2.5" and true to "true", strings as they are, and anything else,
     * such as nested objects, to an empty string. A null or undefined object adds nothing.
     */
    private void readObjectIntoMap(HashMap<String, String> out, V8Object in) {
        if (in == null || in.isUndefined()) {
            return;
        }
        String[] keys = in.getKeys();
        String key = null;
        String value = null;
        for (int i = 0; i < keys.length; i++) {
            key = keys[i];
            lastValue = in.get(key);
            value = "";
            if (lastValue instanceof Boolean || lastValue instanceof Double || lastValue instanceof Integer) {
                value = "" + lastValue;
            } else if (lastValue instanceof String) {
                value = (String) lastValue;
            }
            // A key already present in out is overwritten, so later properties win.
            out.put(key, value);
        }
    }

    /**
     * Only an AtlasFont is accepted; a FileFont id is ignored. The font goes to a text node or,
     * for an image node, to its label.
     */
    private void setTextFont(int id, int fontId) {
        Object target = elements.get(id);
        Object font = elements.get(fontId);
        if (!(font instanceof AtlasFont)) {
            return;
        }
        if (target instanceof TextNode) {
            TextNode txt = (TextNode) target;
            txt.setFont((AtlasFont) font);
        } else if (target instanceof ImageNode) {
            ImageNode button = (ImageNode) target;
            button.setLabelFont((AtlasFont) font);
        }
    }

    /**
     * Plays a url on a registered video player, passing false as the second flag; other ids are
     * ignored.
     */
    private void playVideo(int id, String url) {
        Object target = elements.get(id);
        if (!(target instanceof VideoPlayer)) {
            return;
        }
        VideoPlayer video = (VideoPlayer) target;
        video.play(url, false);
    }

    /**
     * Registers a timer with EngineState that calls the script function with no arguments each
     * time it fires. SAL_setTimeout passes interval -1 and SAL_setInterval passes delay 0.
     */
    private Updatable createTimer(V8Function callback, int delay, int interval) {
        return EngineState.createTimer(new ActionCallback() {
            @Override
            public void onResult(JSONObject result) {
                callback.call(callback, EngineState.emptyArgs);
            }
        }, delay, interval);
    }

    /**
     * Prints a script log line with the shared prefix.
     */
    private void printLog(String word) {
        System.out.println("SAL log: " + word);
    }

    /**
     * Prints an alert text with the same prefix as the log.
     */
    private void logMessage(String word) {
        System.out.println("SAL log: " + word);
    }

    /**
     * Hands the function, or null, to EngineState as the visibility listener.
     */
    private void setVisibleChangeListener(V8Function func) {
        EngineState.setVisibleChangeListener(func);
    }

    /**
     * Returns the argument when it is a script object, else null. In J2V8 arrays and functions are
     * script objects too, so they pass this check.
     */
    private V8Object readObject(V8Array parameters, int index) {
        Object obj = parameters.get(index);
        lastValue = obj;
        if (lastValue instanceof V8Object) {
            return (V8Object) lastValue;
        }
        return null;
    }

    /**
     * Returns the argument when it is an array, otherwise a new empty array from the same runtime,
     * so callers never receive null.
     */
    private V8Array readArray(V8Array parameters, int index) {
        Object obj = parameters.get(index);
        lastValue = obj;
        if (lastValue instanceof V8Array) {
            return (V8Array) lastValue;
        }
        return new V8Array(parameters.getRuntime());
    }

    /**
     * Returns the argument when it is a function, otherwise null.
     */
    private V8Function readFunction(V8Array parameters, int index) {
        Object obj = parameters.get(index);
        lastValue = obj;
        if (lastValue instanceof V8Function) {
            return (V8Function) lastValue;
        }
        return null;
    }

    /**
     * Strings pass through and numbers become text, e.g. 5 gives "5" and 1.5 gives "1.5"; anything
     * else, including booleans, gives an empty string.
     */
    private String readString(V8Array parameters, int index) {
        Object obj = parameters.get(index);
        lastValue = obj;
        String word = "";
        if (lastValue instanceof String) {
            word = (String) lastValue;
        } else if (lastValue instanceof Integer || lastValue instanceof Double) {
            word = lastValue + "";
        }
        return word;
    }

    /**
     * True for a boolean true or an integer above 0, e.g. 2; doubles, strings and any other value
     * give false.
     */
    private boolean readBoolean(V8Array parameters, int index) {
        Object obj = parameters.get(index);
        lastValue = obj;
        boolean ret = false;
        if (lastValue instanceof Boolean) {
            ret = (Boolean) lastValue;
        } else if (lastValue instanceof Integer) {
            ret = (Integer) lastValue > 0;
        }
        return ret;
    }

    /**
     * Truncates the float value toward zero, e.g. 7.9 gives 7 and -7.9 gives -7; non-numbers give
     * 0.
     */
    private int readInt(V8Array parameters, int index) {
        return (int) readFloat(parameters, index);
    }

    /**
     * Doubles are narrowed to float and integers widened; any other value gives 0.
     */
    private float readFloat(V8Array parameters, int index) {
        Object obj = parameters.get(index);
        lastValue = obj;
        float value = 0;
        if (lastValue instanceof Double) {
            value = ((Double) lastValue).floatValue();
        } else if (lastValue instanceof Integer) {
            value = (Integer) lastValue;
        }
        return value;
    }

    /**
     * Returns the named property when it is an array, otherwise a new empty array, so callers
     * never receive null.
     */
    private V8Array readArrayProp(V8Object parameters, String key) {
        Object obj = parameters.get(key);
        lastValue = obj;
        if (lastValue instanceof V8Array) {
            return (V8Array) lastValue;
        }
        return new V8Array(parameters.getRuntime());
    }

    /**
     * Same conversion as readString, applied to a named property.
     */
    private String readStringProp(V8Object parameters, String key) {
        Object obj = parameters.get(key);
        lastValue = obj;
        String word = "";
        if (lastValue instanceof String) {
            word = (String) lastValue;
        } else if (lastValue instanceof Integer || lastValue instanceof Double) {
            word = lastValue + "";
        }
        return word;
    }

    /**
     * Accepts true, the strings "1" and "true", and numbers equal to 1 after truncation, so 1.9
     * counts as true and 2 as false.
     */
    private boolean readBooleanProp(V8Object parameters, String key) {
        Object obj = parameters.get(key);
        lastValue = obj;
        boolean ret = false;
        if (lastValue instanceof Boolean) {
            ret = (Boolean) lastValue;
        } else if (lastValue instanceof String) {
            ret = lastValue.equals("1") || lastValue.equals("true");
        } else if (lastValue instanceof Double) {
            Double number = (Double) lastValue;
            ret = (int) (double) number == 1;
        } else if (lastValue instanceof Integer) {
            ret = (Integer) lastValue == 1;
        }
        return ret;
    }

    /**
     * Truncates like readInt; a missing or non-numeric property gives 0.
     */
    private int readIntProp(V8Object parameters, String key) {
        return (int) readFloatProp(parameters, key);
    }

    /**
     * Reads a float property with 0 as the fallback.
     */
    private float readFloatProp(V8Object parameters, String key) {
        return readFloatPropOr(parameters, key, 0);
    }

    /**
     * Returns defVal when the property is missing or not a number, e.g. createAction gets 0.5 for
     * an absent targetX.
     */
    private float readFloatPropOr(V8Object parameters, String key, float defVal) {
        Object obj = parameters.get(key);
        lastValue = obj;
        float value = defVal;
        if (lastValue instanceof Double) {
            value = ((Double) lastValue).floatValue();
        } else if (lastValue instanceof Integer) {
            value = (Integer) lastValue;
        }
        return value;
    }

    /**
     * Parses through float and truncates toward zero: "3.9" gives 3, "-2.5" gives -2, and values
     * beyond the int range clamp, e.g. "3e9" gives 2147483647.
     */
    private int parseIntParam(String param) {
        return (int) parseFloatParam(param);
    }

    /**
     * Any text Float.parseFloat accepts is read, leading and trailing spaces included; unparsable
     * text such as "abc" logs a message and gives 0.
     */
    private float parseFloatParam(String param) {
        float result = 0;
        try {
            result = Float.parseFloat(param);
        } catch (Exception e) {
            System.out.println("sal error param type, float");
        }
        return result;
    }

    /**
     * Boolean.parseBoolean is true only for "true" in any case, so "1" or "yes" give false; it
     * does not throw, and null also gives false.
     */
    private boolean parseBooleanParam(String param) {
        boolean result = false;
        try {
            result = Boolean.parseBoolean(param);
        } catch (Exception e) {
            System.out.println("sal error param type, boolean");
        }
        return result;
    }

    /**
     * Wraps both functions in one callback that picks onSuccess or onFail from the result flag,
     * false when the result is null or lacks it, and asks the host for an ad. The host's text
     * reply is returned as is.
     */
    private String showRewardAd(V8Function onSuccess, V8Function onFail, String requestCode) throws JSONException {
        ActionCallback callback = new ActionCallback() {
            @Override
            public void onResult(JSONObject result) {
                boolean success = false;
                if (result != null) {
                    success = result.optBoolean("result", false);
                }
                EngineState.invokeResult(success ? onSuccess : onFail, success, result);
            }
        };
        return platform.showRewardAd(requestCode, callback);
    }

    /**
     * glyphArray holds the glyph records and sourceArray the source paths. A non-root id or an
     * empty path list gives -1. With no glyph records, the first path is loaded as a file font.
     */
    private int createBitmapFont(int rootId, V8Array glyphArray, V8Array sourceArray, V8Function finish,
            boolean asDefault) {
        // The root check comes first, so a bad root id returns -1 even when valid sources are
        // given.
        if (!(elements.get(rootId) instanceof RootNode)) {
            return -1;
        }
        if (sourceArray == null || sourceArray.length() <= 0) {
            return -1;
        }
        ActionCallback loadCallback = null;
        if (finish != null) {
            // The load callback is attached after the font is added to EngineState.fonts, and it
            // skips the script call once the engine is destroyed.
            loadCallback = new ActionCallback() {

                @Override
                public void onResult(JSONObject result) {
                    if (EngineState.destroyed) {
                        return;
                    }
                    finish.call(finish, EngineState.emptyArgs);
                }

            };
        }
        // Example: no glyph records with sources ["a.ttf"] load a.ttf as a file font; any further
        // paths are ignored on this branch.
        if (glyphArray == null || glyphArray.length() <= 0) {
            FileFont font = loadFontFile(readString(sourceArray, 0), asDefault);
            if (font == null) {
                return -1;
            }
            // Both branches add the font to EngineState.fonts before registering it, so the font
            // list and the id map hold it together.
            EngineState.fonts.add(font);
            if (loadCallback != null) {
                font.setLoadCallback(loadCallback);
            }
            return registerObject(font);
        }
        AtlasFont font = buildFontFromAtlas(glyphArray, sourceArray, asDefault);
        if (font == null) {
            return -1;
        }
        EngineState.fonts.add(font);
        if (loadCallback != null) {
            font.setLoadCallback(loadCallback);
        }
        return registerObject(font);
    }

    /**
     * data holds one object per glyph with key, page, x, y, width and height. sourceArray holds the
     * source names passed to loadSources.
     */
    private AtlasFont buildFontFromAtlas(V8Array data, V8Array sourceArray, boolean asDefault) {
        V8Object target = null;
        int len = data.length();
        HashMap<String, Glyph> glyphMap = new HashMap<String, Glyph>();
        String key = "";
        byte page = 0;
        short x = 0, y = 0;
        byte width = 0, height = 0;
        int sourceLen = sourceArray.length();
        String[] sourceNames = new String[sourceLen];
        for (int i = 0; i < sourceLen; i++) {
            sourceNames[i] = readString(sourceArray, i);
        }
        for (int i = 0; i < len; i++) {
            try {
                target = readObject(data, i);
                key = readStringProp(target, "key");
                // Values are narrowed by cast: page, width and height to byte and x and y to
                // short, so width 200 becomes -56 and x 40000 becomes -25536.
                page = (byte) readIntProp(target, "page");
                x = (short) readIntProp(target, "x");
                y = (short) readIntProp(target, "y");
                width = (byte) readIntProp(target, "width");
                height = (byte) readIntProp(target, "height");
                Glyph glyph = new Glyph(page, x, y, width, height);
                // A later glyph with the same key replaces the earlier one.
                glyphMap.put(key, glyph);
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("index: " + i);
            }
        }
        AtlasFont font = new AtlasFont(glyphMap);
        // Sources are loaded only after every glyph record has been read into the map.
        font.loadSources(sourceNames);
        // With asDefault set, this font becomes the engine-wide atlas font and replaces any
        // earlier one.
        if (asDefault) {
            EngineState.atlasFont = font;
        }
        return font;
    }

    /**
     * Creates a file font from one path and, with asDefault set, makes it the engine-wide file
     * font, replacing any earlier one.
     */
    private FileFont loadFontFile(String path, boolean asDefault) {
        FileFont font = new FileFont();
        font.loadSources(new String[] { path });
        if (asDefault) {
            EngineState.fileFont = font;
        }
        return font;
    }

    /**
     * Passes the opacity value unchanged to a scene node; other ids are ignored.
     */
    private void setElementAlpha(int id, float value) {
        Object obj = elements.get(id);
        if (!(obj instanceof SceneNode)) {
            return;
        }
        SceneNode node = (SceneNode) obj;
        node.setAlpha(value);
    }

    /**
     * Sets whether a scene node accepts touch input; other ids are ignored.
     */
    private void setElementMouseEnable(int id, boolean value) {
        Object obj = elements.get(id);
        if (!(obj instanceof SceneNode)) {
            return;
        }
        SceneNode node = (SceneNode) obj;
        node.setInteractive(value);
    }

    /**
     * Moves a scene node; other ids are ignored.
     */
    private void setElementPosition(int uid, float x, float y) {
        Object obj = elements.get(uid);
        if (!(obj instanceof SceneNode)) {
            return;
        }
        ((SceneNode) obj).setPosition(x, y);
    }

    /**
     * Resizes a scene node; other ids are ignored.
     */
    private void setElementSize(int uid, int width, int height) {
        Object obj = elements.get(uid);
        if (!(obj instanceof SceneNode)) {
            return;
        }
        ((SceneNode) obj).setSize(width, height);
    }

    /**
     * Rotates a scene node by the angle around the pivot; other ids are ignored.
     */
    private void setRotation(int uid, int rotate, float x, float y) {
        Object obj = elements.get(uid);
        if (!(obj instanceof SceneNode)) {
            return;
        }
        ((SceneNode) obj).setRotation(rotate, x, y);
    }

    /**
     * Scales a scene node on both axes; other ids are ignored.
     */
    private void setScale(int uid, float sx, float sy) {
        Object obj = elements.get(uid);
        if (!(obj instanceof SceneNode)) {
            return;
        }
        ((SceneNode) obj).setScale(sx, sy);
    }

    /**
     * Sets font size before bounds on a text node, or the label size and bounds on an image node;
     * other ids are ignored.
     */
    private void setTextLayout(int uid, int width, int height, int size) {
        Object obj = elements.get(uid);
        if (obj instanceof TextNode) {
            TextNode txt = (TextNode) obj;
            txt.setFontSize(size);
            txt.setTextBounds(width, height);
        } else if (obj instanceof ImageNode) {
            ImageNode button = (ImageNode) obj;
            button.setLabelFontSize(size);
            button.setLabelBounds(width, height);
        }

    }

    /**
     * Sets the color of a text node, or of an image node's label; other ids are ignored.
     */
    private void setTextColor(int uid, int color) {
        Object obj = elements.get(uid);
        if (obj instanceof TextNode) {
            TextNode txt = (TextNode) obj;
            txt.setColor(color);
        } else if (obj instanceof ImageNode) {
            ImageNode button = (ImageNode) obj;
            button.setLabelColor(color);
        }
    }

    /**
     * Reads style, color and weight from the options, each 0 when missing, then applies them to a
     * text node or a button label.
     */
    private void setTextBorderStyle(int uid, V8Object param) {
        Object obj = elements.get(uid);
        int style = readIntProp(param, "style");
        int color = readIntProp(param, "color");
        int weight = readIntProp(param, "weight");
        if (obj instanceof TextNode) {
            TextNode txt = (TextNode) obj;
            txt.setBorderStyle(style, color, weight);
        } else if (obj instanceof ImageNode) {
            ImageNode button = (ImageNode) obj;
            button.setLabelBorderStyle(style, color, weight);
        }
    }

    /**
     * Sets the mask image on a Node, empty when no source is given, then installs an effect from
     * the options. Without options the effect is cleared; with a type that maps to no effect the
     * mask is still set and the earlier effect is left in place.
     */
    private void setMask(int uid, String maskSrc, V8Object param) {
        Object obj = elements.get(uid);
        if (!(obj instanceof Node)) {
            return;
        }
        String src = maskSrc != null && maskSrc.length() > 0 ? maskSrc : "";
        Node node = (Node) obj;
        node.setMaskImage(src);
        if (param != null && !param.isUndefined()) {
            int type = readIntProp(param, "type");
            float duration = readFloatProp(param, "duration");
            float strength = readFloatProp(param, "strength");
            float deltaTime = readFloatProp(param, "deltaTime");
            int durationCount = readIntProp(param, "durationCount");
            EngineState.EffectType effectType = EngineState.EffectType.NONE;
            EngineState.BlendMode blendMode = EngineState.BlendMode.BLEND_NORMAL;
            // Types 21 to 27 are blend effects; 21 falls to the default case and keeps normal
            // blending. Example: type 23 gives a blend effect in screen mode.
            if (type >= 21 && type <= 27) {
                effectType = EngineState.EffectType.BLEND;
                switch (type) {
                    case 22:
                        blendMode = EngineState.BlendMode.BLEND_MULTIPLY;
                        break;
                    case 23:
                        blendMode = EngineState.BlendMode.BLEND_SCREEN;
                        break;
                    case 24:
                        blendMode = EngineState.BlendMode.BLEND_LIGHTEN;
                        break;
                    case 25:
                        blendMode = EngineState.BlendMode.BLEND_SUBTRACT;
                        break;
                    case 26:
                        blendMode = EngineState.BlendMode.BLEND_COLOR;
                        break;
                    case 27:
                        blendMode = EngineState.BlendMode.BLEND_SATURATION;
                        break;
                    default:
                        break;
                }
            } else if (type == 19) {
                // Single codes each pick one effect: 19 hue, 8 blur, 9 palpitation, 12 mosaic, 13
                // glitch, 15 scale and 3 color.
                effectType = EngineState.EffectType.HUE;
            } else if (type == 8) {
                effectType = EngineState.EffectType.BLUR;
            } else if (type == 9) {
                effectType = EngineState.EffectType.PALPITATION;
            } else if (type == 12) {
                effectType = EngineState.EffectType.MOSAIC;
            } else if (type == 13) {
                effectType = EngineState.EffectType.GLITCH;
            } else if (type == 15) {
                effectType = EngineState.EffectType.SCALE;
            } else if (type == 3) {
                effectType = EngineState.EffectType.COLOR;
            }
            if (effectType == EngineState.EffectType.NONE) {
                return;
            }
            Effect effect = new Effect(effectType, duration, deltaTime, strength);
            // A count is applied only when it is positive; 0 or a missing count leaves the
            // effect's own setting.
            if (durationCount > 0) {
                effect.setDurationCount(durationCount);
            }
            if (effectType == EngineState.EffectType.BLEND) {
                // Blend parameters go in the order offsetX, offsetY, zoomX, zoomY, alpha, each 0
                // when missing.
                float offsetX = readFloatProp(param, "offsetX");
                float offsetY = readFloatProp(param, "offsetY");
                float zoomX = readFloatProp(param, "zoomX");
                float zoomY = readFloatProp(param, "zoomY");
                float alpha = readFloatProp(param, "alpha");
                effect.setBlendMode(blendMode);
                effect.setBlendParams(new float[] { offsetX, offsetY, zoomX, zoomY, alpha });
            } else if (effectType == EngineState.EffectType.HUE || effectType == EngineState.EffectType.COLOR) {
                // Hue and color effects take r, g, b and gray as floats and hue as an int, each 0
                // when missing.
                effect.setColor(readFloatProp(param, "r"), readFloatProp(param, "g"), readFloatProp(param, "b"),
                        readFloatProp(param, "gray"), readIntProp(param, "hue"));
            }
            node.setEffect(effect);
            return;
        }
        node.setEffect(null);
    }

    /**
     * Stops the running action of a scene node; other ids are ignored.
     */
    private void stopElementAction(int uid) {
        Object obj = elements.get(uid);
        if (!(obj instanceof SceneNode)) {
            return;
        }
        ((SceneNode) obj).stopAction();
    }

    /**
     * Sets transparency filtering on any Node; other ids are ignored.
     */
    private void setTransparencyFiltering(int uid, boolean enabled) {
        Object obj = elements.get(uid);
        if (!(obj instanceof Node)) {
            return;
        }
        Node node = (Node) obj;
        node.setTransparencyFiltering(enabled);
    }

    /**
     * Shows or hides a scene node; other ids are ignored.
     */
    private void setElementVisible(int uid, boolean visible) {
        Object obj = elements.get(uid);
        if (!(obj instanceof SceneNode)) {
            return;
        }
        ((SceneNode) obj).setVisible(visible);
    }

    /**
     * Sets touch blocking on a scene node; other ids are ignored.
     */
    private void setElementBlockTouch(int uid, boolean block) {
        Object obj = elements.get(uid);
        if (!(obj instanceof SceneNode)) {
            return;
        }
        ((SceneNode) obj).setBlockTouch(block);
    }

    /**
     * Offsets a layout's content; other ids are ignored.
     */
    private void setContainerOffset(int uid, int x, int y) {
        Object obj = elements.get(uid);
        if (!(obj instanceof Layout)) {
            return;
        }
        ((Layout) obj).setOffset(x, y);
    }

    /**
     * Sets the anchor point of a scene node; other ids are ignored.
     */
    private void setElementAnchor(int uid, float x, float y) {
        Object obj = elements.get(uid);
        if (!(obj instanceof SceneNode)) {
            return;
        }
        ((SceneNode) obj).setAnchor(x, y);
    }

    /**
     * setClip takes width and height first, then x and y. For example
     * SAL_setElementClip(7, 10, 20, 30, 40) ends in setClip(30, 40, 10, 20).
     */
    private void setElementClip(int uid, int x, int y, int width, int height) {
        Object obj = elements.get(uid);
        if (!(obj instanceof Node)) {
            return;
        }
        ((Node) obj).setClip(width, height, x, y);
    }

    /**
     * Sets the mirror mode of any Node; other ids are ignored.
     */
    private void setElementMirrorType(int uid, int mirror) {
        Object obj = elements.get(uid);
        if (!(obj instanceof Node)) {
            return;
        }
        ((Node) obj).setMirrorType(mirror);
    }

    /**
     * Stops every audio object, empties the id map and restarts ids at 0, then drops the host
     * handler. Nothing is removed from EngineState, and callbacks already bound in the runtime
     * stay bound.
     */
    private void clearAll() {
        for (int id : elements.keySet()) {
            Object obj = elements.get(id);
            if (obj instanceof Expirable) {
                Expirable expi = (Expirable) obj;
                expi.stop();
            }
        }
        elements.clear();
        nextId = 0;
        platform = null;
    }
}
