/*
 * Stands in for GLES20 in Robolectric tests and turns each glDrawArrays into a record the tests
 * can inspect. glGetUniformLocation hands out locations as indexes into a shared name list, and
 * the glUniform calls store values by name. glActiveTexture and glBindTexture track the textures
 * on units 0 and 1, and glVertexAttribPointer copies the interleaved quad. glDrawArrays converts
 * that copy to canvas units and appends one entry to quads, with a snapshot of the uniforms at the
 * same index in uniforms. All state is static, so it lives across draws and tests; the scene tests
 * clear only the two public lists.
 */
package com.app.scene;

import android.opengl.GLES20;

import com.ralnetix.engine.core.EngineState;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test shadow of GLES20 that records every quad SceneManager draws: {texture, alpha, then the
 * corners top-left, bottom-left, top-right, bottom-right in canvas units, then u, v of the
 * top-left and bottom-right corners, then the mask's u, v at those corners}; and beside each quad, its uniforms by name, with "mask"
 * the texture bound to unit 1.
 */
@Implements(GLES20.class)
public class GlRecorder extends ShadowGLES20 {
    public static final List<float[]> quads = new ArrayList<>();
    public static final List<Map<String, float[]>> uniforms = new ArrayList<>();
    private static final List<String> names = new ArrayList<>();
    private static final Map<String, float[]> current = new HashMap<>();
    private static final float[] vertices = new float[24];
    private static final int[] bound = new int[2];
    private static int unit;

    /** The uniforms the quad was drawn with. */
    static Map<String, float[]> uniformsOf(float[] quad) {
        // Lists match arrays by identity, so quad must be the very array taken from quads; the map
        // at the same index belongs to it.
        return uniforms.get(quads.indexOf(quad));
    }

    @Implementation
    protected static int glGetUniformLocation(int program, String name) {
        if (!names.contains(name)) names.add(name);
        // The location is the name's position in first-request order, whatever the program, so
        // equal names share one slot.
        return names.indexOf(name);
    }

    @Implementation
    protected static void glActiveTexture(int texture) { unit = texture - GLES20.GL_TEXTURE0; }

    @Implementation
    protected static void glBindTexture(int target, int name) { bound[unit] = name; }

    @Implementation
    protected static void glUniform1f(int location, float value) { current.put(names.get(location), new float[] {value}); }

    @Implementation
    protected static void glUniform1i(int location, int value) { current.put(names.get(location), new float[] {value}); }

    @Implementation
    protected static void glUniform2f(int location, float x, float y) { current.put(names.get(location), new float[] {x, y}); }

    @Implementation
    protected static void glUniform4f(int location, float x, float y, float z, float w) {
        current.put(names.get(location), new float[] {x, y, z, w});
    }

    @Implementation
    protected static void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, Buffer data) {
        FloatBuffer f = (FloatBuffer) data;
        // Vertices are interleaved at six floats each: x, y, u, v, mask u, mask v. Only the
        // pointer whose buffer starts at 0 is copied, and absolute gets leave its position alone.
        if (f.position() == 0) for (int i = 0; i < 24; i++) vertices[i] = f.get(i);
    }

    @Implementation
    protected static void glDrawArrays(int mode, int first, int count) {
        float[] q = new float[18];
        q[0] = bound[0];
        q[1] = current.get("uAlpha")[0];
        for (int i = 0; i < 4; i++) {
            // Clip space to canvas: x from -1 to 1 maps to 0 to width, and y is flipped. On a
            // 320-wide canvas x 0 gives 160, and y 1 gives 0.
            q[2 + 2 * i] = (vertices[6 * i] + 1) / 2 * EngineState.canvasWidth;
            q[3 + 2 * i] = (1 - vertices[6 * i + 1]) / 2 * EngineState.canvasHeight;
        }
        // Vertex 0 is the top-left corner and vertex 3 the bottom-right. Their u, v sit at 2-3 and
        // 20-21, and their mask u, v at 4-5 and 22-23.
        q[10] = vertices[2];
        q[11] = vertices[3];
        q[12] = vertices[20];
        q[13] = vertices[21];
        q[14] = vertices[4];
        q[15] = vertices[5];
        q[16] = vertices[22];
        q[17] = vertices[23];
        quads.add(q);
        // current keeps values from earlier draws, so a uniform the renderer doesn't set again
        // carries over. uAlpha and uMaskMode must have been set before the first draw.
        Map<String, float[]> drawn = new HashMap<>(current);
        // Unit 1 counts as the mask only while uMaskMode is above 0; otherwise mask is 0.
        drawn.put("mask", new float[] {current.get("uMaskMode")[0] > 0 ? bound[1] : 0});
        uniforms.add(drawn);
    }
}
