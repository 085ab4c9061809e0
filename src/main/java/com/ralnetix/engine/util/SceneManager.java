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
import com.ralnetix.engine.model.Effect;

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
            "attribute vec2 aMask;\n" +
            "varying vec2 vUv;\n" +
            "varying vec2 vMask;\n" +
            "void main() {\n" +
            "  vUv = aUv;\n" +
            "  vMask = aMask;\n" +
            "  gl_Position = vec4(aPos, 0.0, 1.0);\n" +
            "}\n";
    /**
     * Texture colours, premultiplied, go through the node's effect: mosaic, glitch and blur move
     * or mix the samples; hue turns the colours about the grey axis; uColor multiplies them and moves
     * them toward grey by its fourth value. Mask mode 1 multiplies alpha by the mask's, mode 2
     * combines the mask's colours by uBlendMode (EngineState.BlendMode's order) at uBlendAlpha.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "uniform sampler2D uTex;\n" +
            "uniform sampler2D uMask;\n" +
            "uniform float uAlpha;\n" +
            "uniform int uMaskMode;\n" +
            "uniform int uBlendMode;\n" +
            "uniform float uBlendAlpha;\n" +
            "uniform float uHue;\n" +
            "uniform vec4 uColor;\n" +
            "uniform vec2 uTexel;\n" +
            "uniform float uBlur;\n" +
            "uniform float uMosaic;\n" +
            "uniform float uGlitch;\n" +
            "varying vec2 vUv;\n" +
            "varying vec2 vMask;\n" +
            "float lum(vec3 c) { return dot(c, vec3(0.3, 0.59, 0.11)); }\n" +
            "vec3 setLum(vec3 c, float l) { return clamp(c + (l - lum(c)), 0.0, 1.0); }\n" +
            "float sat(vec3 c) { return max(max(c.r, c.g), c.b) - min(min(c.r, c.g), c.b); }\n" +
            "vec3 unpremultiply(vec4 c) { return c.a > 0.0 ? c.rgb / c.a : vec3(0.0); }\n" +
            "void main() {\n" +
            "  vec2 uv = vUv;\n" +
            "  if (uMosaic > 0.0) { vec2 cell = uTexel * uMosaic; uv = (floor(uv / cell) + 0.5) * cell; }\n" +
            "  if (uGlitch != 0.0) { uv.x += (mod(floor(uv.y / uTexel.y / 4.0), 2.0) * 2.0 - 1.0) * uGlitch * uTexel.x; }\n" +
            "  vec4 c = texture2D(uTex, uv);\n" +
            "  if (uBlur > 0.0) {\n" +
            "    c = vec4(0.0);\n" +
            "    for (int i = -1; i <= 1; i++) {\n" +
            "      for (int j = -1; j <= 1; j++) { c += texture2D(uTex, uv + uTexel * uBlur * vec2(float(i), float(j))); }\n" +
            "    }\n" +
            "    c /= 9.0;\n" +
            "  }\n" +
            "  vec3 rgb = unpremultiply(c);\n" +
            "  if (uHue != 0.0) {\n" +
            "    vec3 k = vec3(0.57735);\n" +
            "    rgb = clamp(rgb * cos(uHue) + cross(k, rgb) * sin(uHue) + k * dot(k, rgb) * (1.0 - cos(uHue)), 0.0, 1.0);\n" +
            "  }\n" +
            "  rgb *= uColor.rgb;\n" +
            "  rgb = mix(rgb, vec3(lum(rgb)), uColor.a);\n" +
            "  vec4 m = texture2D(uMask, vMask);\n" +
            "  if (uMaskMode == 1) { c.a *= m.a; }\n" +
            "  if (uMaskMode == 2) {\n" +
            "    vec3 s = unpremultiply(m);\n" +
            "    vec3 b = s;\n" +
            "    if (uBlendMode == 1) { b = rgb * s; }\n" +
            "    if (uBlendMode == 2) { b = rgb + s - rgb * s; }\n" +
            "    if (uBlendMode == 3) { b = max(rgb, s); }\n" +
            "    if (uBlendMode == 4) { b = max(rgb - s, 0.0); }\n" +
            "    if (uBlendMode == 5) { b = setLum(s, lum(rgb)); }\n" +
            "    if (uBlendMode == 6) {\n" +
            "      float from = sat(rgb);\n" +
            "      b = setLum(from > 0.0 ? (rgb - min(min(rgb.r, rgb.g), rgb.b)) * sat(s) / from : vec3(0.0), lum(rgb));\n" +
            "    }\n" +
            "    vec2 inside = step(0.0, vMask) * step(vMask, vec2(1.0));\n" +
            "    rgb = mix(rgb, b, uBlendAlpha * m.a * inside.x * inside.y);\n" +
            "  }\n" +
            "  gl_FragColor = vec4(rgb * c.a, c.a) * uAlpha;\n" +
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
    private int maskAttribHandle;
    private int alphaHandle;
    private int samplerHandle;
    private int maskHandle, maskModeHandle, blendModeHandle, blendAlphaHandle;
    private int hueHandle, colorHandle, texelHandle, blurHandle, mosaicHandle, glitchHandle;
    private final FloatBuffer vertices;

    /** While capture() runs, quads are drawn into this canvas instead of GL. */
    private Canvas captureCanvas;

    private SceneManager() {
        vertices = ByteBuffer.allocateDirect(24 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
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
        maskAttribHandle = GLES20.glGetAttribLocation(program, "aMask");
        maskHandle = GLES20.glGetUniformLocation(program, "uMask");
        maskModeHandle = GLES20.glGetUniformLocation(program, "uMaskMode");
        blendModeHandle = GLES20.glGetUniformLocation(program, "uBlendMode");
        blendAlphaHandle = GLES20.glGetUniformLocation(program, "uBlendAlpha");
        hueHandle = GLES20.glGetUniformLocation(program, "uHue");
        colorHandle = GLES20.glGetUniformLocation(program, "uColor");
        texelHandle = GLES20.glGetUniformLocation(program, "uTexel");
        blurHandle = GLES20.glGetUniformLocation(program, "uBlur");
        mosaicHandle = GLES20.glGetUniformLocation(program, "uMosaic");
        glitchHandle = GLES20.glGetUniformLocation(program, "uGlitch");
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
     * skipped. The mask, when given and uploaded, spans maskRect {u0, v0, u1, v1}: its coordinates
     * at the quad's top-left and bottom-right corners. The effect (may be null) sets the uniforms.
     */
    public void drawQuad(Texture tex, float srcX, float srcY, float srcW, float srcH, float x, float y, float w,
            float h, float alpha, float rotation, float pivotX, float pivotY, int mirror, Texture mask,
            float[] maskRect, Effect effect) {
        float scale = effect != null ? effect.scale() : 1;
        x += w * (1 - scale) / 2;
        y += h * (1 - scale) / 2;
        w *= scale;
        h *= scale;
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
        float[] mr = mask != null ? maskRect : new float[4];
        float[] cm = { mr[0], mr[1], mr[0], mr[3], mr[2], mr[1], mr[2], mr[3] };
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
            vertices.put(cm[2 * i]);
            vertices.put(cm[2 * i + 1]);
        }
        GLES20.glUseProgram(program);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex.glName);
        GLES20.glUniform1i(samplerHandle, 0);
        GLES20.glUniform1f(alphaHandle, Math.min(alpha, 1));
        setEffect(tex, mask, effect);
        vertices.position(0);
        GLES20.glVertexAttribPointer(posHandle, 2, GLES20.GL_FLOAT, false, 24, vertices);
        GLES20.glEnableVertexAttribArray(posHandle);
        vertices.position(2);
        GLES20.glVertexAttribPointer(uvHandle, 2, GLES20.GL_FLOAT, false, 24, vertices);
        GLES20.glEnableVertexAttribArray(uvHandle);
        vertices.position(4);
        GLES20.glVertexAttribPointer(maskAttribHandle, 2, GLES20.GL_FLOAT, false, 24, vertices);
        GLES20.glEnableVertexAttribArray(maskAttribHandle);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * Every draw sets every effect uniform, so a quad without an effect draws plain. A blend effect
     * without an uploaded mask has nothing to combine and draws plain too.
     */
    private void setEffect(Texture tex, Texture mask, Effect effect) {
        EngineState.EffectType type = effect != null ? effect.type : EngineState.EffectType.NONE;
        int maskMode = 0;
        if (mask != null && mask.glName != 0) {
            maskMode = type == EngineState.EffectType.BLEND ? 2 : 1;
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mask.glName);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        }
        GLES20.glUniform1i(maskHandle, 1);
        GLES20.glUniform1i(maskModeHandle, maskMode);
        GLES20.glUniform1i(blendModeHandle, maskMode == 2 ? effect.blendMode.ordinal() : 0);
        GLES20.glUniform1f(blendAlphaHandle, maskMode == 2 ? effect.blendParams[4] : 0);
        GLES20.glUniform1f(hueHandle, type == EngineState.EffectType.HUE ? (float) Math.toRadians(effect.hue) : 0);
        boolean color = type == EngineState.EffectType.COLOR;
        GLES20.glUniform4f(colorHandle, color ? effect.red : 1, color ? effect.green : 1, color ? effect.blue : 1,
                color ? effect.gray : 0);
        GLES20.glUniform2f(texelHandle, 1f / tex.width, 1f / tex.height);
        GLES20.glUniform1f(blurHandle, type == EngineState.EffectType.BLUR ? effect.strength : 0);
        GLES20.glUniform1f(mosaicHandle, type == EngineState.EffectType.MOSAIC ? effect.strength : 0);
        GLES20.glUniform1f(glitchHandle, type == EngineState.EffectType.GLITCH ? effect.strength : 0);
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
