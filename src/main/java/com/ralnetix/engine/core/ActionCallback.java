package com.ralnetix.engine.core;

import org.json.JSONObject;

/**
 * A completion callback. The engine fires it from the frame loop (GL thread); platform code may
 * fire it from any thread, and SalBridge's wrappers then queue the script call through
 * EngineState.invokeResult.
 */
public interface ActionCallback {

    void onResult(JSONObject result);

}
