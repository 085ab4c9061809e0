package com.ralnetix.engine.core;

import org.json.JSONObject;

/**
 * One action made by SALAction. Type 0 moves, 1 scales, 2 rotates, 3 fades, 4 runs the steps
 * together and 5 one after another (SceneNode.applyAction).
 */
public class ActionStep {

    public int type;
    public int duration;
    /** Target point (targetX, targetY): the position, the scale or the rotation pivot. */
    public float x, y;
    /** Target opacity of a fade. */
    public float alpha;
    public int angle;
    public boolean loop;
    /** The sub-steps of a group or sequence; a slot may be null. */
    public ActionStep[] steps;

    public ActionStep(JSONObject data) {
        type = data.optInt("type");
        duration = data.optInt("duration");
        x = (float) data.optDouble("targetX", 0);
        y = (float) data.optDouble("targetY", 0);
        alpha = (float) data.optDouble("opacity", 0);
        angle = data.optInt("angle");
        loop = data.optBoolean("loop");
        Object actions = data.opt("actions");
        if (actions instanceof ActionStep[]) {
            steps = (ActionStep[]) actions;
        }
    }

}
