package com.engine.core.resource;

import com.ralnetix.engine.core.EngineState;
import com.ralnetix.engine.util.AssetRegistry;

/**
 * Makes the app's packaged assets reachable through AssetRegistry. V8Renderer calls loadAssets()
 * after every shutdownEngine, which releases them.
 */
public class AssetManager {

    private static AssetManager instance;

    public static synchronized AssetManager getInstance() {
        if (instance == null) {
            instance = new AssetManager();
        }
        return instance;
    }

    public void loadAssets() {
        if (EngineState.activity == null) return;
        AssetRegistry.getInstance().setPackagedAssets(EngineState.activity.getAssets());
    }

}
