package com.ralnetix.engine.font;

import com.ralnetix.engine.core.ActionCallback;

import org.json.JSONObject;

/**
 * A font made by SAL_setBitmapFont. Its sources load through EngineState.preload; the load
 * callback runs once, on the frame loop, when they are in.
 */
public abstract class Font {

    protected boolean loaded = false;
    private ActionCallback loadCallback;

    public abstract void loadSources(String[] names);

    /**
     * A callback set after the load finished runs at once.
     */
    public void setLoadCallback(ActionCallback callback) {
        loadCallback = callback;
        if (loaded) {
            fireLoaded();
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    protected void finishLoad() {
        loaded = true;
        fireLoaded();
    }

    private void fireLoaded() {
        ActionCallback callback = loadCallback;
        loadCallback = null;
        if (callback != null) {
            callback.onResult(new JSONObject());
        }
    }
}
