package com.ralnetix.engine.model;

/**
 * One picture layer of an animation frame (SALAnimation "frames" entry). zoomX, zoomY and opacity
 * are NaN when the script left them out; AnimationNode then uses 1.
 */
public class FrameData {
    public final String atlasId;
    public int depth;
    public int posX, posY;
    public int width, height;
    public float zoomX, zoomY;
    public int rotate;
    public float opacity;
    /** 0 none, 1 horizontal, 2 vertical, 3 both. */
    public int mirrorType;

    public FrameData(String atlasId) {
        this.atlasId = atlasId;
    }
}
