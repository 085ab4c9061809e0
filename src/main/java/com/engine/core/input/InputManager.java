package com.engine.core.input;

import android.view.MotionEvent;

import com.app.scene.Node;
import com.app.scene.SceneNode;
import com.ralnetix.engine.core.EngineState;
import com.ralnetix.engine.event.TouchEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Touch input. The UI thread queues the view's (and the activity's) touches; update() runs them
 * on the GL thread once a frame: points are mapped to canvas units, a touch-down goes to the
 * topmost node under it that listens (or blocks touches), and the rest of the touch follows that
 * node: touchMove, touchUp (and the end action), touchCancel, and click (and the start action)
 * when the touch ends on the same node.
 */
public class InputManager {

    private static final int DOWN = 0;
    private static final int MOVE = 1;
    private static final int UP = 2;
    private static final int CANCEL = 3;

    private static class Touch {
        int type;
        int pointerId;
        float x, y;
    }

    private static InputManager instance;

    /** Touches waiting for the GL thread; guarded by itself. */
    private final List<Touch> queue = new ArrayList<Touch>();
    /** The first-pointer down last queued, so a second delivery of the same event is merged. */
    private Touch lastDown;
    private long lastDownTime = -1;
    /** The node each pointer's touch began on (GL thread). */
    private final HashMap<Integer, SceneNode> targets = new HashMap<Integer, SceneNode>();

    public static InputManager getInstance() {
        if (instance == null) {
            instance = new InputManager();
        }
        return instance;
    }

    /**
     * Takes a touch from the view or from the activity (TouchDispatcher forwards its touch-downs
     * here). The same down (same down time) delivered twice makes one touch: the later delivery
     * only updates the point while the down still waits, since the view's coordinates come last.
     */
    public boolean onTouchEvent(MotionEvent e) {
        if (e == null) {
            return false;
        }
        synchronized (queue) {
            int action = e.getActionMasked();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    if (e.getDownTime() == lastDownTime) {
                        // the same down again; if it still waits, the later point wins
                        if (lastDown != null) {
                            lastDown.x = e.getX();
                            lastDown.y = e.getY();
                        }
                        break;
                    }
                    lastDownTime = e.getDownTime();
                    lastDown = add(DOWN, e.getPointerId(0), e.getX(), e.getY());
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    add(DOWN, e.getPointerId(e.getActionIndex()), e.getX(e.getActionIndex()), e.getY(e.getActionIndex()));
                    break;
                case MotionEvent.ACTION_MOVE:
                    for (int i = 0; i < e.getPointerCount(); i++) {
                        move(e.getPointerId(i), e.getX(i), e.getY(i));
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    add(UP, e.getPointerId(e.getActionIndex()), e.getX(e.getActionIndex()), e.getY(e.getActionIndex()));
                    break;
                case MotionEvent.ACTION_CANCEL:
                    for (int i = 0; i < e.getPointerCount(); i++) {
                        add(CANCEL, e.getPointerId(i), e.getX(i), e.getY(i));
                    }
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    private Touch add(int type, int pointerId, float x, float y) {
        Touch touch = new Touch();
        touch.type = type;
        touch.pointerId = pointerId;
        touch.x = x;
        touch.y = y;
        queue.add(touch);
        return touch;
    }

    /**
     * Moves of one pointer that wait in a row are merged into the latest.
     */
    private void move(int pointerId, float x, float y) {
        for (int i = queue.size() - 1; i >= 0; i--) {
            Touch last = queue.get(i);
            if (last.pointerId != pointerId) {
                continue;
            }
            if (last.type == MOVE) {
                last.x = x;
                last.y = y;
                return;
            }
            break;
        }
        add(MOVE, pointerId, x, y);
    }

    /**
     * Runs the queued touches. Each is taken off the queue before it is dispatched, so a script
     * error does not replay it.
     */
    public void update() {
        while (true) {
            Touch touch;
            synchronized (queue) {
                if (queue.isEmpty()) {
                    return;
                }
                touch = queue.remove(0);
                if (touch == lastDown) {
                    lastDown = null;
                }
            }
            if (EngineState.destroyed) {
                continue;
            }
            int x = (int) EngineState.toCanvasX(touch.x);
            int y = (int) EngineState.toCanvasY(touch.y);
            switch (touch.type) {
                case DOWN:
                    touchDown(touch.pointerId, x, y);
                    break;
                case MOVE:
                    touchMove(touch.pointerId, x, y);
                    break;
                case UP:
                    touchUp(touch.pointerId, x, y);
                    break;
                default:
                    touchCancel(touch.pointerId, x, y);
                    break;
            }
        }
    }

    private void touchDown(int pointerId, int x, int y) {
        SceneNode old = targets.remove(pointerId);
        if (old != null) {
            old.setFocusable(false);
        }
        SceneNode target = findTarget(EngineState.sceneTree, x, y);
        if (target == null) {
            return;
        }
        targets.put(pointerId, target);
        // a pressed button shows its focus texture
        target.setFocusable(true);
        target.handleTouch(TouchEvent.touchDown, x, y);
    }

    private void touchMove(int pointerId, int x, int y) {
        SceneNode target = targets.get(pointerId);
        if (target == null || isGone(target)) {
            return;
        }
        target.setFocusable(target.hitTest(x, y));
        target.handleTouch(TouchEvent.touchMove, x, y);
    }

    private void touchUp(int pointerId, int x, int y) {
        SceneNode target = targets.remove(pointerId);
        if (target == null || isGone(target)) {
            return;
        }
        target.setFocusable(false);
        target.handleTouch(TouchEvent.touchUp, x, y);
        if (target instanceof Node) {
            ((Node) target).runEndAction();
        }
        if (findTarget(EngineState.sceneTree, x, y) == target && !isGone(target)) {
            target.handleTouch(TouchEvent.click, x, y);
            if (target instanceof Node) {
                ((Node) target).runStartAction();
            }
        }
    }

    private void touchCancel(int pointerId, int x, int y) {
        SceneNode target = targets.remove(pointerId);
        if (target == null || isGone(target)) {
            return;
        }
        target.setFocusable(false);
        target.handleTouch(TouchEvent.touchCancel, x, y);
    }

    private boolean isGone(SceneNode node) {
        return node instanceof Node && ((Node) node).isDestroyed();
    }

    /**
     * Walks from the top: the last child first, a container's children before the container. A
     * hidden, inactive or mouse-disabled node hides its subtree. A node takes the touch when the
     * point hits it and it has script listeners or action callbacks, or blocks touches.
     */
    private SceneNode findTarget(SceneNode node, int x, int y) {
        if (!node.isVisible() || !node.isActive() || !node.isInteractive()) {
            return null;
        }
        List<SceneNode> children = node.getChildren();
        if (children != null) {
            for (int i = children.size() - 1; i >= 0; i--) {
                SceneNode found = findTarget(children.get(i), x, y);
                if (found != null) {
                    return found;
                }
            }
        }
        if (node == EngineState.sceneTree) {
            return null;
        }
        boolean listens = node.hasScriptHandler() || (node instanceof Node && ((Node) node).hasActionCallbacks());
        if ((listens || node.isBlockTouch()) && node.hitTest(x, y)) {
            return node;
        }
        return null;
    }
}
