package com.engine.core.script;

/**
 * An entry of EngineState.scriptQueue. V8Renderer steps only the head task, once per frame, drops
 * it once finished and calls start() on the (new) head in the same frame.
 */
public interface ScriptTask {

    void step();

    boolean isFinished();

    void start();

}
