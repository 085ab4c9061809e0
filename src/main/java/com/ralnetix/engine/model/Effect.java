package com.ralnetix.engine.model;

import com.ralnetix.engine.core.EngineState;

/**
 * A shader effect set by SAL_setMask; SceneManager.drawQuad draws it with uniforms of its one
 * program. Where the script's values leave a choice, the plainest reading is taken:
 * <ul>
 * <li>BLEND: offsetX/offsetY move the mask in the node's local units and zoomX/zoomY scale it
 * over the node (0 or less counts as 1); outside the moved mask the node is unchanged.</li>
 * <li>BLUR averages 3 x 3 samples spaced strength texels apart; MOSAIC uses cells of strength
 * texels; GLITCH shifts alternate bands of 4 texel rows left and right by strength texels.</li>
 * <li>SCALE scales the quad by strength about its centre; PALPITATION rises from 1 to strength
 * and falls back within each duration.</li>
 * <li>Time moves by deltaTime each frame. With a duration above 0, each time it passes the
 * duration one run ends; after durationCount runs the effect ends (-1 repeats).</li>
 * </ul>
 */
public class Effect {
    public final EngineState.EffectType type;
    public final float duration, deltaTime, strength;
    /** How many times the effect runs its duration; -1 repeats without end. */
    public int durationCount = -1;
    public EngineState.BlendMode blendMode = EngineState.BlendMode.BLEND_NORMAL;
    /** offsetX, offsetY, zoomX, zoomY, alpha of a blend effect. */
    public float[] blendParams;
    public float red, green, blue, gray;
    public int hue;
    private float time;
    private int runs;

    public Effect(EngineState.EffectType type, float duration, float deltaTime, float strength) {
        this.type = type;
        this.duration = duration;
        this.deltaTime = deltaTime;
        this.strength = strength;
    }

    public void setDurationCount(int count) {
        durationCount = count;
    }

    public void setBlendMode(EngineState.BlendMode mode) {
        blendMode = mode;
    }

    public void setBlendParams(float[] params) {
        blendParams = params;
    }

    public void setColor(float r, float g, float b, float gray, int hue) {
        red = r;
        green = g;
        blue = b;
        this.gray = gray;
        this.hue = hue;
    }

    /**
     * One frame: moves the time by deltaTime. True once the effect has run durationCount times.
     */
    public boolean step() {
        time += deltaTime;
        while (duration > 0 && time >= duration) {
            time -= duration;
            runs++;
        }
        return durationCount > 0 && runs >= durationCount;
    }

    /** The quad's scale about its centre: strength for SCALE, rising and falling for PALPITATION, else 1. */
    public float scale() {
        if (type == EngineState.EffectType.SCALE) {
            return strength;
        }
        if (type == EngineState.EffectType.PALPITATION && duration > 0) {
            return 1 + (strength - 1) * (float) Math.sin(Math.PI * time / duration);
        }
        return 1;
    }
}
