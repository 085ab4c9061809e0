package com.ralnetix.engine.scene;

import com.app.engine.core.Texture;
import com.app.scene.Node;
import com.ralnetix.engine.core.ActionCallback;
import com.ralnetix.engine.core.EngineState;
import com.ralnetix.engine.model.FrameData;
import com.ralnetix.engine.util.AssetRegistry;
import com.ralnetix.engine.util.SceneManager;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SALAnimation: a list of frames, each a list of picture layers (FrameData) drawn in depth order
 * inside the node's box. A frame lasts one engine frame (1000 / refreshRate ms in time-based mode).
 */
public class AnimationNode extends Node {
    private List<List<FrameData>> frames = new ArrayList<List<FrameData>>();
    private final Map<String, Texture> textures = new HashMap<String, Texture>();
    private final boolean fitSize;
    /** 0 plays once and stays on the last frame; any other value loops. */
    private int playMode;
    private boolean playing;
    private int frameIndex, startIndex;
    private int frameCount;
    private long startTime;

    /** A width or height of 0 or below takes the size of the frames' layers. */
    public AnimationNode(int width, int height) {
        fitSize = width <= 0 || height <= 0;
        setSize(Math.max(0, width), Math.max(0, height));
    }

    public void setPlayMode(int mode) {
        playMode = mode;
    }

    /**
     * Replaces the frames (a null frame draws nothing) and starts at the first one; play starts
     * playback at once. Pictures not yet in AssetRegistry are preloaded first.
     */
    public void setFrames(List<List<FrameData>> data, boolean play) {
        releaseTextures();
        frames = new ArrayList<List<FrameData>>();
        List<String> missing = new ArrayList<String>();
        for (List<FrameData> frame : data) {
            List<FrameData> layers = null;
            if (frame != null) {
                layers = new ArrayList<FrameData>(frame);
                Collections.sort(layers, (a, b) -> Integer.compare(a.depth, b.depth));
                for (FrameData layer : layers) {
                    String key = layer.atlasId;
                    if (key.length() > 0 && !missing.contains(key) && !AssetRegistry.getInstance().isLoaded(key)) {
                        missing.add(key);
                    }
                }
            }
            frames.add(layers);
        }
        frameIndex = 0;
        if (missing.isEmpty()) {
            loadTextures();
        } else {
            final List<List<FrameData>> requested = frames;
            EngineState.preload(missing.toArray(new String[0]), new ActionCallback() {
                @Override
                public void onResult(JSONObject result) {
                    if (!destroyed && requested == frames) loadTextures();
                }
            }, 0);
        }
        if (play) play();
        invalidate();
    }

    private void loadTextures() {
        float right = 0, bottom = 0;
        for (List<FrameData> layers : frames) {
            if (layers == null) continue;
            for (FrameData layer : layers) {
                Texture tex = textures.get(layer.atlasId);
                if (tex == null && !textures.containsKey(layer.atlasId)) {
                    tex = SceneManager.getInstance().getTexture(layer.atlasId);
                    textures.put(layer.atlasId, tex);
                }
                float[] rect = layerRect(layer, tex);
                right = Math.max(right, rect[0] + rect[2]);
                bottom = Math.max(bottom, rect[1] + rect[3]);
            }
        }
        if (fitSize) setSize((int) Math.ceil(right), (int) Math.ceil(bottom));
        invalidate();
    }

    /** {x, y, w, h} of a layer in local units: its size (else the picture's) times its zoom. */
    private float[] layerRect(FrameData layer, Texture tex) {
        float w = layer.width > 0 ? layer.width : tex != null ? tex.width : 0;
        float h = layer.height > 0 ? layer.height : tex != null ? tex.height : 0;
        w *= Float.isNaN(layer.zoomX) ? 1 : layer.zoomX;
        h *= Float.isNaN(layer.zoomY) ? 1 : layer.zoomY;
        return new float[] { layer.posX, layer.posY, w, h };
    }

    /** Resumes; an animation that played once to its end starts over. */
    public void play() {
        if (playMode == 0 && frameIndex >= frames.size() - 1) frameIndex = 0;
        playing = true;
        frameCount = 0;
        startTime = System.currentTimeMillis();
        startIndex = frameIndex;
    }

    /** Stops on the current frame. */
    public void stop() {
        playing = false;
    }

    @Override
    public void update() {
        super.update();
        int count = frames.size();
        if (!playing || count == 0) return;
        int step;
        if (EngineState.timeBased) {
            step = (int) ((System.currentTimeMillis() - startTime) * Math.max(1, EngineState.refreshRate) / 1000);
        } else {
            step = frameCount++;
        }
        int index = startIndex + step;
        if (index >= count) {
            if (playMode == 0) {
                index = count - 1;
                playing = false;
            } else {
                index %= count;
            }
        }
        if (index != frameIndex) {
            frameIndex = index;
            invalidate();
        }
    }

    @Override
    protected void drawSelf() {
        if (frameIndex >= frames.size()) return;
        List<FrameData> layers = frames.get(frameIndex);
        if (layers == null) return;
        int mirror = getMirrorType();
        for (FrameData layer : layers) {
            Texture tex = textures.get(layer.atlasId);
            if (tex == null) continue;
            float[] rect = layerRect(layer, tex);
            float alpha = Float.isNaN(layer.opacity) ? 1 : layer.opacity;
            int rotate = layer.rotate;
            // the node's mirror flips each layer's place in the box, its picture and its turn
            if ((mirror & 1) != 0) rect[0] = width - rect[0] - rect[2];
            if ((mirror & 2) != 0) rect[1] = height - rect[1] - rect[3];
            if (mirror == 1 || mirror == 2) rotate = -rotate;
            drawTexture(tex, 0, 0, 0, 0, rect[0], rect[1], rect[2], rect[3], alpha, rotate, layer.mirrorType ^ mirror);
        }
    }

    private void releaseTextures() {
        for (Texture tex : textures.values()) {
            if (tex != null) SceneManager.getInstance().releaseTexture(tex);
        }
        textures.clear();
    }

    @Override
    public void dispose() {
        releaseTextures();
        super.dispose();
    }
}
