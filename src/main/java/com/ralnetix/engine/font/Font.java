package com.ralnetix.engine.font;

import com.ralnetix.engine.core.ActionCallback;
import com.ralnetix.engine.core.EngineState;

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

    /**
     * Preloads the names; once all are in, onLoaded runs and the load finishes (once).
     */
    protected void preload(String[] names, final Runnable onLoaded) {
        EngineState.preload(names, new ActionCallback() {
            @Override
            public void onResult(JSONObject result) {
                if (loaded || (result != null && result.optDouble("process", 1) < 1)) {
                    return;
                }
                onLoaded.run();
                finishLoad();
            }
        }, 1);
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
