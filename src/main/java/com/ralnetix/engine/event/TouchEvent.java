package com.ralnetix.engine.event;

/**
 * The touch kinds a script can listen for on a node.
 */
public enum TouchEvent {
    click,
    touchDown,
    touchUp,
    touchCancel,
    touchMove
}
