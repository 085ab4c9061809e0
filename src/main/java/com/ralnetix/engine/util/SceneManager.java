package com.ralnetix.engine.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;

import com.app.engine.core.Texture;
import com.app.engine.util.Geometry;
import com.app.scene.Node;
import com.app.scene.SceneNode;
import com.ralnetix.engine.core.EngineState;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The texture manager: keeps the textures of the scene, uploads their pixels on the GL thread and
 * draws textured quads with one GLES20 program. Quads are given in canvas units (origin top-left,
 * y down), which map onto the viewport V8Renderer sets.
 */
public class SceneManager {

    private static final String VERTEX_SHADER =
            "attribute vec2 aPos;\n" +
            "attribute vec2 aUv;\n" +
            "varying vec2 vUv;\n" +
            "void main() {\n" +
            "  vUv = aUv;\n" +
            "  gl_Position = vec4(aPos, 0.0, 1.0);\n" +
            "}\n";
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "uniform sampler2D uTex;\n" +
            "uniform float uAlpha;\n" +
            "varying vec2 vUv;\n" +
            "void main() {\n" +
            "  gl_FragColor = texture2D(uTex, vUv) * uAlpha;\n" +
            "}\n";

    private static SceneManager instance;

    /** Every live texture by id, and the shared ones by image name. */
    private final HashMap<Integer, Texture> textures = new HashMap<Integer, Texture>();
    private final HashMap<String, Texture> shared = new HashMap<String, Texture>();
    /** GL names of released textures, deleted at the next update(). */
    private final List<Integer> deadNames = new ArrayList<Integer>();
    private int nextId = 1;

    private int program;
    private int posHandle;
    private int uvHandle;
    private int alphaHandle;
    private int samplerHandle;
    private final FloatBuffer vertices;

    /** While capture() runs, quads are drawn into this canvas instead of GL. */
    private Canvas captureCanvas;

    private SceneManager() {
        vertices = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    public static SceneManager getInstance() {
        if (instance == null) {
            instance = new SceneManager();
        }
        return instance;
    }

    /**
     * Builds the shader program. Textures kept from an earlier context are uploaded again.
     */
    public void init() {
        int vs = compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fs = compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vs);
        GLES20.glAttachShader(program, fs);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            System.out.println("shader link error: " + GLES20.glGetProgramInfoLog(program));
        }
        GLES20.glDeleteShader(vs);
        GLES20.glDeleteShader(fs);
        posHandle = GLES20.glGetAttribLocation(program, "aPos");
        uvHandle = GLES20.glGetAttribLocation(program, "aUv");
        alphaHandle = GLES20.glGetUniformLocation(program, "uAlpha");
        samplerHandle = GLES20.glGetUniformLocation(program, "uTex");
        for (Texture tex : textures.values()) {
            tex.glName = 0;
            tex.pending = tex.bitmap != null;
        }
    }

    private int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            System.out.println("shader compile error: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    public boolean isReady() {
        return program != 0;
    }

    /**
     * Deletes released textures and uploads the pixels that changed since the last frame.
     */
    public void update() {
        deleteDeadNames();
        for (Texture tex : textures.values()) {
            if (tex.pending) {
                upload(tex);
            }
        }
    }

    private void deleteDeadNames() {
        if (deadNames.size() <= 0) {
            return;
        }
        int[] names = new int[deadNames.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = deadNames.get(i);
        }
        GLES20.glDeleteTextures(names.length, names, 0);
        deadNames.clear();
    }

    private void upload(Texture tex) {
        tex.pending = false;
        if (tex.bitmap == null || tex.width <= 0 || tex.height <= 0) {
            return;
        }
        if (tex.glName == 0) {
            int[] names = new int[1];
            GLES20.glGenTextures(1, names, 0);
            tex.glName = names[0];
        }
        Bitmap pixels = tex.bitmap.getConfig() == Bitmap.Config.ARGB_8888 ? tex.bitmap
                : tex.bitmap.copy(Bitmap.Config.ARGB_8888, false);
        // ARGB_8888 bitmaps hold premultiplied RGBA bytes, which is what the blend function expects
        ByteBuffer buffer = ByteBuffer.allocateDirect(tex.width * tex.height * 4).order(ByteOrder.nativeOrder());
        pixels.copyPixelsToBuffer(buffer);
        buffer.position(0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex.glName);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, tex.width, tex.height, 0, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, buffer);
    }

    /**
     * Forgets every texture and the program; init() builds them again.
     */
    public void shutdown() {
        for (Texture tex : textures.values()) {
            if (tex.glName != 0) {
                deadNames.add(tex.glName);
            }
        }
        deleteDeadNames();
        if (program != 0) {
            GLES20.glDeleteProgram(program);
        }
        program = 0;
        textures.clear();
        shared.clear();
    }

    /**
     * The shared texture of an image name, one reference more for each call. Null for an empty name
     * or an image AssetRegistry cannot decode.
     */
    public Texture getTexture(String key) {
        if (key == null || key.length() <= 0) {
            return null;
        }
        Texture tex = shared.get(key);
        if (tex == null) {
            Bitmap bitmap = AssetRegistry.getInstance().loadBitmap(key);
            if (bitmap == null) {
                return null;
            }
            tex = add(key, bitmap);
            shared.put(key, tex);
        }
        tex.refs++;
        return tex;
    }

    /**
     * A texture of a node's own (text, graphics), with one reference.
     */
    public Texture createTexture(Bitmap bitmap) {
        Texture tex = add("", bitmap);
        tex.refs = 1;
        return tex;
    }

    private Texture add(String key, Bitmap bitmap) {
        Texture tex = new Texture(nextId++, key, bitmap);
        textures.put(tex.id, tex);
        return tex;
    }

    /**
     * New pixels for a texture; they are uploaded at the next update().
     */
    public void updateTexture(Texture tex, Bitmap bitmap) {
        if (tex == null) {
            return;
        }
        tex.setBitmap(bitmap);
    }

    /**
     * Drops one reference; the last one frees the texture.
     */
    public void releaseTexture(Texture tex) {
        if (tex == null) {
            return;
        }
        tex.refs--;
        if (tex.refs > 0) {
            return;
        }
        textures.remove(tex.id);
        if (shared.get(tex.key) == tex) {
            shared.remove(tex.key);
        }
        if (tex.glName != 0) {
            deadNames.add(tex.glName);
            tex.glName = 0;
        }
    }

    /**
     * True when the texel (x, y) of the texture is not fully transparent.
     */
    public boolean testAlpha(int id, int x, int y) {
        Texture tex = textures.get(id);
        if (tex == null || tex.bitmap == null) {
            return false;
        }
        if (x < 0 || y < 0 || x >= tex.bitmap.getWidth() || y >= tex.bitmap.getHeight()) {
            return false;
        }
        return Color.alpha(tex.bitmap.getPixel(x, y)) > 0;
    }

    /**
     * One textured quad: the source rect in texels (srcW or srcH <= 0 takes the whole texture), the
     * world rect in canvas units, rotated by degrees (clockwise) about the world point (pivotX,
     * pivotY). Mirror 1 flips horizontally, 2 vertically, 3 both. A texture not uploaded yet is
     * skipped.
     */
    public void drawQuad(Texture tex, float srcX, float srcY, float srcW, float srcH, float x, float y, float w,
            float h, float alpha, float rotation, float pivotX, float pivotY, int mirror) {
        if (tex == null || alpha <= 0 || w == 0 || h == 0 || tex.width <= 0 || tex.height <= 0) {
            return;
        }
        if (srcW <= 0 || srcH <= 0) {
            srcX = 0;
            srcY = 0;
            srcW = tex.width;
            srcH = tex.height;
        }
        if (captureCanvas != null) {
            drawToCanvas(tex, srcX, srcY, srcW, srcH, x, y, w, h, alpha, rotation, pivotX, pivotY, mirror);
            return;
        }
        if (program == 0 || tex.glName == 0) {
            return;
        }
        float u0 = srcX / tex.width;
        float u1 = (srcX + srcW) / tex.width;
        float v0 = srcY / tex.height;
        float v1 = (srcY + srcH) / tex.height;
        if ((mirror & 1) != 0) {
            float t = u0;
            u0 = u1;
            u1 = t;
        }
        if ((mirror & 2) != 0) {
            float t = v0;
            v0 = v1;
            v1 = t;
        }
        // triangle strip: top-left, bottom-left, top-right, bottom-right
        float[] cx = { x, x, x + w, x + w };
        float[] cy = { y, y + h, y, y + h };
        float[] cu = { u0, u0, u1, u1 };
        float[] cv = { v0, v1, v0, v1 };
        float canvasW = Math.max(1, EngineState.canvasWidth);
        float canvasH = Math.max(1, EngineState.canvasHeight);
        Geometry geometry = Geometry.getInstance();
        vertices.position(0);
        for (int i = 0; i < 4; i++) {
            float px = cx[i];
            float py = cy[i];
            if (rotation % 360 != 0) {
                px = geometry.rotateX(cx[i], cy[i], pivotX, pivotY, rotation);
                py = geometry.rotateY(cx[i], cy[i], pivotX, pivotY, rotation);
            }
            vertices.put(px / canvasW * 2 - 1);
            vertices.put(1 - py / canvasH * 2);
            vertices.put(cu[i]);
            vertices.put(cv[i]);
        }
        GLES20.glUseProgram(program);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex.glName);
        GLES20.glUniform1i(samplerHandle, 0);
        GLES20.glUniform1f(alphaHandle, Math.min(alpha, 1));
        vertices.position(0);
        GLES20.glVertexAttribPointer(posHandle, 2, GLES20.GL_FLOAT, false, 16, vertices);
        GLES20.glEnableVertexAttribArray(posHandle);
        vertices.position(2);
        GLES20.glVertexAttribPointer(uvHandle, 2, GLES20.GL_FLOAT, false, 16, vertices);
        GLES20.glEnableVertexAttribArray(uvHandle);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    private void drawToCanvas(Texture tex, float srcX, float srcY, float srcW, float srcH, float x, float y, float w,
            float h, float alpha, float rotation, float pivotX, float pivotY, int mirror) {
        if (tex.bitmap == null) {
            return;
        }
        Canvas canvas = captureCanvas;
        canvas.save();
        canvas.rotate(rotation, pivotX, pivotY);
        canvas.translate(x, y);
        canvas.scale((mirror & 1) != 0 ? -1 : 1, (mirror & 2) != 0 ? -1 : 1, w / 2, h / 2);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setAlpha((int) (Math.min(alpha, 1) * 255));
        Rect src = new Rect((int) srcX, (int) srcY, (int) (srcX + srcW), (int) (srcY + srcH));
        canvas.drawBitmap(tex.bitmap, src, new RectF(0, 0, w, h), paint);
        canvas.restore();
    }

    /**
     * Draws the nodes (with their subtrees), in order, into a new bitmap of the given size; the
     * canvas is scaled to fill it.
     */
    public Bitmap capture(List<SceneNode> nodes, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(bitmap.getWidth() / (float) Math.max(1, EngineState.canvasWidth),
                bitmap.getHeight() / (float) Math.max(1, EngineState.canvasHeight));
        captureCanvas = canvas;
        try {
            for (int i = 0; i < nodes.size(); i++) {
                SceneNode node = nodes.get(i);
                if (node instanceof Node) {
                    ((Node) node).draw();
                }
            }
        } finally {
            captureCanvas = null;
        }
        return bitmap;
    }
}
