package com.ralnetix.engine.util;

/**
 * An entry of EngineState.pendingUpdates (the timers). Each frame V8Renderer calls update(); an
 * entry that is ready afterwards, or that was marked in removedUpdates, gets finish() and leaves
 * the list.
 */
public interface Updatable {

    void update();

    boolean isReady();

    void finish();

}
