package com.app.scene;

import android.opengl.GLES20;

import com.ralnetix.engine.core.EngineState;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Test shadow of GLES20 that records every quad SceneManager draws: {texture, alpha, then the
 * corners top-left, bottom-left, top-right, bottom-right in canvas units, then u, v of the
 * top-left and bottom-right corners}.
 */
@Implements(GLES20.class)
public class GlRecorder extends ShadowGLES20 {
    public static final List<float[]> quads = new ArrayList<>();
    private static final float[] vertices = new float[16];
    private static int texture;
    private static float alpha;

    @Implementation
    protected static void glBindTexture(int target, int name) { texture = name; }

    @Implementation
    protected static void glUniform1f(int location, float value) { alpha = value; }

    @Implementation
    protected static void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, Buffer data) {
        FloatBuffer f = (FloatBuffer) data;
        if (f.position() == 0) for (int i = 0; i < 16; i++) vertices[i] = f.get(i);
    }

    @Implementation
    protected static void glDrawArrays(int mode, int first, int count) {
        float[] q = new float[14];
        q[0] = texture;
        q[1] = alpha;
        for (int i = 0; i < 4; i++) {
            q[2 + 2 * i] = (vertices[4 * i] + 1) / 2 * EngineState.canvasWidth;
            q[3 + 2 * i] = (1 - vertices[4 * i + 1]) / 2 * EngineState.canvasHeight;
        }
        q[10] = vertices[2];
        q[11] = vertices[3];
        q[12] = vertices[14];
        q[13] = vertices[15];
        quads.add(q);
    }
}
