package com.engine.core.task;

/**
 * A timed task ticked once per frame from EngineState.timedTasks until it is done; a label's style
 * is one (TextNode.setStyle hands it over).
 */
public interface Scheduled {

    void tick();

    boolean isDone();
}
