package com.ralnetix.engine.model;

import com.ralnetix.engine.core.EngineState;

/**
 * A shader effect set by SAL_setMask. The node keeps it; it is not rendered.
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
}
