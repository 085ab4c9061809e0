package com.lanvilia.alone.input;

import android.view.MotionEvent;

import com.engine.core.input.InputManager;

/**
 * Forwards the activity's touch-downs to the engine's input manager, which tracks pointers by id
 * so the view's own delivery of the same touch is not counted twice.
 */
public final class TouchDispatcher {
    public void handleTouch(MotionEvent event) {
        InputManager.getInstance().onTouchEvent(event);
    }
}
