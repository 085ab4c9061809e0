/*
 * Base scene node holding a transform (position, anchor, scale, rotation with pivot, alpha, size),
 * interaction flags, script touch handlers, and simple tweens that update advances once per frame.
 * applyAction either starts one move, scale, rotate or fade tween, starts a group of steps
 * together, or queues a sequence. stepActions feeds a queued sequence one step at a time whenever
 * no tween is running. Each tween steps by frame count or by wall-clock time, as
 * EngineState.timeBased says on that step. Changes travel up the parent chain through markDirty
 * and invalidate, and world position, scale, alpha and hit testing fold in ScalingNode parents.
 * Once everything settles, update queues the node in EngineState.pendingCallbacks and finishAction
 * runs the callback.
 */
package com.app.scene;

import android.graphics.Point;

import com.app.engine.input.ScriptHandler;
import com.app.engine.util.Geometry;
import com.ralnetix.engine.core.ActionCallback;
import com.ralnetix.engine.core.ActionStep;
import com.ralnetix.engine.core.EngineState;
import com.ralnetix.engine.event.TouchEvent;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;

import java.util.List;

public class SceneNode
{
  protected float posX, posY;
  protected float anchorX, anchorY;
  protected float scaleX, scaleY;
  protected int rotation;
  /**
   * Pivot as a fraction of the size; -1, the default, makes hitTest use the node's center.
   */
  protected float pivotX, pivotY;
  protected float alpha;
  protected int width, height;
  public int state;
  public int layer = -1;
  public Node parent = null;
  /**
   * Set by markDirty for subclasses that relayout on change; nothing in this class clears it.
   */
  protected boolean dirty = false;

  private ScriptHandler scriptHandler;
  /**
   * Sequence queued by a type 5 step, with the index of the next step to start; null and -1 when
   * idle.
   */
  private ActionStep[] actions;
  /**
   * Callback of the last applied action, passed on through pendingCallbacks once all tweens and
   * queued steps are done.
   */
  private ActionCallback actionCallback;
  private int actionIndex;
  private int rotateDuration;
  /**
   * Each tween's Remaining field counts frames down in frame mode and holds the start time in
   * milliseconds in time mode; 0 means the tween has not taken its first step yet.
   */
  private long rotateRemaining;
  /**
   * The Start fields change meaning with the mode: the start value in time mode, set when the
   * tween begins, but the per-frame increment in frame mode, overwritten on the first step.
   */
  private float rotateStart, rotateCurrent, rotateTarget;
  private float moveStartX, moveStartY, moveCurX, moveCurY;
  private int moveTargetX, moveTargetY;
  private int moveDuration;
  private long moveRemaining;
  private int alphaDuration;
  private long alphaRemaining;
  private float alphaStart, alphaTarget;
  private int scaleDuration;
  private long scaleRemaining;
  private float scaleStartX, scaleStartY, scaleTargetX, scaleTargetY;
  /**
   * Only rotation can loop.
   */
  private boolean loop;
  private boolean visible;
  private boolean active;
  private boolean interactive;
  private boolean focusable;
  private boolean blockTouch;

  public SceneNode()
  {
    clearHandler();
    resetDefaults();
    clearActions();
    actionCallback = null;

    clearMove();
    clearScale();
    clearRotation();
    clearAlpha();

    anchorX = anchorY = 0;
    active = true;
    interactive = true;
  }

  // ** animation helpers **
  private void clearActions()
  {
    actions = null;
    actionIndex = -1;
  }

  private void resetDefaults()
  {
    posX = posY = 0;
    alpha = 1;
    scaleX = scaleY = 1;
    rotation = 0;

    pivotX = pivotY = -1;
    state = 0;
    height = width = 0;
    setVisible(true);
  }

  private void clearAlpha()
  {
    alphaStart = alphaTarget = 0;
    alphaDuration = 0;
    alphaRemaining = 0;
  }

  private void clearMove()
  {
    moveStartX = moveStartY = moveCurX = moveCurY = 0;
    moveTargetX = moveTargetY = 0;
    moveDuration = 0;
    moveRemaining = 0;
  }

  private void clearRotation()
  {
    rotateStart = rotateTarget = 0;
    rotateDuration = 0;
    rotateRemaining = 0;
    loop = false;
  }

  private void clearScale()
  {
    scaleStartX = scaleStartY = 1;
    scaleTargetX = scaleTargetY = 1;
    scaleDuration = 0;
    scaleRemaining = 0;
  }

  /**
   * Durations of 0 or 1 apply at once through setRotation; longer ones only record start, target
   * and pivot, and stepRotation does the rest.
   */
  private void rotateTo(int target, int duration, float pivotX, float pivotY, boolean loop)
  {
    clearRotation();

    // start animation
    if (duration <= 1)
    {
      setRotation(target, pivotX, pivotY);
    }
    else
    {
      rotateDuration = duration;
      rotateTarget = target;
      rotateStart = rotation;
      this.pivotX = pivotX;
      this.pivotY = pivotY;
      this.loop = loop;
    }
  }

  private void scaleTo(float x, float y, int duration)
  {
    clearScale();

    // start animation
    if (duration <= 1)
    {
      setScale(x, y);
    }
    else
    {
      scaleDuration = duration;
      scaleTargetX = x;
      scaleTargetY = y;
      scaleStartX = scaleX;
      scaleStartY = scaleY;
    }
  }

  /**
   * Unlike rotateTo, scaleTo and fadeTo, a duration of exactly 1 still animates here; only 0 or
   * less jumps at once.
   */
  private void moveTo(int x, int y, int duration)
  {
    clearMove();

    // start animation
    if (duration < 1)
    {
      setPosition(x, y);
    }
    else
    {
      moveDuration = duration;
      moveTargetX = x;
      moveTargetY = y;
      moveStartX = moveCurX = posX;
      moveStartY = moveCurY = posY;
    }
  }

  /**
   * Starts the next queued step only when no tween runs, so sequence steps run one after another;
   * a group step inside the sequence starts all its parts, and the next step waits for every one
   * of them.
   */
  private void stepActions()
  {
    if (actions == null || actionIndex < 0) { return; }

    // out of bounds condition
    if (actions.length <= actionIndex)
    {
      // An index past the end drops the queue.
      clearActions();
      return;
    }

    if (isAnimating()) { return; }
    applyAction(actions[actionIndex], actionCallback);
    actionIndex++;

    // clean up
    if (actionIndex >= actions.length) { clearActions(); }
  }

  private void stepAlpha()
  {
    if (alphaDuration <= 0) { return; }

    // use the appropriate timed step
    if (EngineState.timeBased)
    {
      // The mode is read again on each step, and both modes keep their state in the same fields.
      updateAlphaByTime();
    }
    else
    {
      updateAlpha();
    }
  }

  private void updateAlpha()
  {
    // bounds check
    if (alphaDuration <= 0) { return; }

    // configure on the first step
    if (alphaRemaining == 0)
    {
      // get frame after set (current fps * wanted time / 1000ms)
      alphaRemaining = EngineState.refreshRate * alphaDuration / 1000;
      // The frame count uses integer math: refreshRate 60 and 500 ms give 30 frames, and a fade
      // from 0 to 1 adds 1/30 per frame until the last step sets the target. A product under 1000
      // gives 0 frames; the decrement makes that -1, so the target is applied on the first step.
      alphaStart = (alphaTarget - alpha) / alphaRemaining;
    }

    // update
    alphaRemaining--;

    // completion check
    if (alphaRemaining <= 0)
    {
      alpha = alphaTarget;
      clearAlpha();
    }
    else
    {
      // incremental update
      alpha += alphaStart;
    }

    // Alpha changes only invalidate the parent chain and do not set dirty, so they do not count as
    // a layout change.
    invalidate();
  }

  private void updateAlphaByTime()
  {
    // bounds check
    if (alphaDuration <= 0) { return; }

    if (alphaRemaining == 0)
    {
      // The first time-based step stores the clock, so the tween's time starts at this step rather
      // than when it was applied.
      alphaRemaining = System.currentTimeMillis();
    }

    int elapsed = (int) (System.currentTimeMillis() - alphaRemaining);

    if (elapsed >= alphaDuration)
    {
      alpha = alphaTarget;
      clearAlpha();
    }
    else
    {
      // Linear from the start value: start 0, target 1, duration 400 and 100 ms elapsed give 0.25.
      alpha = alphaStart + (alphaTarget - alphaStart) * elapsed / alphaDuration;
    }

    invalidate();
  }

  private void stepMove()
  {
    if (moveDuration <= 0) { return; }

    // use the appropriate timed step
    if (EngineState.timeBased)
    {
      updateMoveByTime();
    }
    else
    {
      updateMove();
    }
  }

  private void updateMove()
  {
    // bounds check
    if (moveDuration <= 0) { return; }

    // configure on the first step
    if (moveRemaining == 0)
    {
      // get frame after set (current fps * wanted time / 1000ms)
      moveRemaining = EngineState.refreshRate * moveDuration / 1000;
      // The per-frame delta stays a float and accumulates in moveCur, and only posX is truncated
      // to whole pixels, so truncation does not build up; 0 to 10 over 30 frames adds about 0.33
      // per frame.
      moveStartX = 1.0f * (moveTargetX - posX) / moveRemaining;
      moveStartY = 1.0f * (moveTargetY - posY) / moveRemaining;

      // store as floating point position
      moveCurX = posX;
      moveCurY = posY;
    }

    // update time remaining
    moveRemaining--;

    // completion check
    if (moveRemaining <= 0)
    {
      posX = moveTargetX;
      posY = moveTargetY;
      clearMove();
    }
    else
    {
      // incremental update
      moveCurX += moveStartX;
      moveCurY += moveStartY;
      posX = (int) moveCurX;
      posY = (int) moveCurY;
    }

    markDirty();
  }

  private void updateMoveByTime()
  {
    // bounds check
    if (moveDuration <= 0) { return; }

    if (moveRemaining == 0)
    {
      moveRemaining = System.currentTimeMillis();
    }

    int elapsed = (int) (System.currentTimeMillis() - moveRemaining);

    // complete
    if (elapsed >= moveDuration)
    {
      posX = moveTargetX;
      posY = moveTargetY;
      clearMove();
    }
    else
    {
      // incremental
      moveCurX = moveStartX + (moveTargetX - moveStartX) * elapsed * 1.0f / moveDuration;
      moveCurY = moveStartY + (moveTargetY - moveStartY) * elapsed * 1.0f / moveDuration;
      posX = (int) moveCurX;
      posY = (int) moveCurY;
    }

    markDirty();
  }

  private void stepRotation()
  {
    if (rotateDuration <= 0) { return; }

    // use the appropriate timed step
    if (EngineState.timeBased)
    {
      updateRotationByTime();
    }
    else
    {
      updateRotation();
    }
  }

  private void updateRotation()
  {
    // bounds check
    if (rotateDuration <= 0) { return; }

    // configure on the first step
    if (rotateRemaining == 0)
    {
      // get frame after set (current fps * wanted time / 1000ms)
      rotateRemaining = EngineState.refreshRate * rotateDuration / 1000;
      rotateStart = (rotateTarget - rotation) / rotateRemaining;
      rotateCurrent = rotation;
    }

    // update
    rotateRemaining--;

    // completion check
    if (rotateRemaining <= 0)
    {
      // In frame mode a loop restarts the countdown but keeps the same step and keeps adding, so
      // the rotation goes on past the target at the same speed.
      if (loop)
      {
        // restart the run
        rotateRemaining = EngineState.refreshRate * rotateDuration / 1000;
      }
      else
      {
        rotation = (int) rotateTarget;
        clearRotation();
      }
    }
    else
    {
      // incremental update
      rotateCurrent += rotateStart;
      rotation = (int) rotateCurrent;
    }

    markDirty();
  }

  private void updateRotationByTime()
  {
    // bounds check
    if (rotateDuration <= 0) { return; }

    if (rotateRemaining == 0)
    {
      rotateRemaining = System.currentTimeMillis();
    }

    int elapsed = (int) (System.currentTimeMillis() - rotateRemaining);

    if (elapsed >= rotateDuration)
    {
      if (loop)
      {
        // In time mode a loop snaps back to the start angle and restarts the clock.
        rotation = (int) rotateStart;
        rotateRemaining = System.currentTimeMillis();
      }
      else
      {
        rotation = (int) rotateTarget;
        clearRotation();
      }
    }
    else
    {
      rotation = (int) (rotateStart + (rotateTarget - rotateStart) * elapsed / rotateDuration);
    }

    markDirty();
  }

  private void stepScale()
  {
    if (scaleDuration <= 0) { return; }

    // use the appropriate timed step
    if (EngineState.timeBased)
    {
      updateScaleByTime();
    }
    else
    {
      updateScale();
    }
  }

  private void updateScale()
  {
    // bounds check
    if (scaleDuration <= 0) { return; }

    // configure on the first step
    if (scaleRemaining == 0)
    {
      // get frame after set (current fps * wanted time / 1000ms)
      scaleRemaining = EngineState.refreshRate * scaleDuration / 1000;
      scaleStartX = (scaleTargetX - scaleX) / scaleRemaining;
      scaleStartY = (scaleTargetY - scaleY) / scaleRemaining;
    }

    // update
    scaleRemaining--;

    // completion check
    if (scaleRemaining <= 0)
    {
      scaleX = scaleTargetX;
      scaleY = scaleTargetY;
      clearScale();
    }
    else
    {
      // incremental update
      scaleX += scaleStartX;
      scaleY += scaleStartY;
    }

    markDirty();
  }

  private void updateScaleByTime()
  {
    // bounds check
    if (scaleDuration <= 0) { return; }

    if (scaleRemaining == 0)
    {
      scaleRemaining = System.currentTimeMillis();
    }

    int elapsed = (int) (System.currentTimeMillis() - scaleRemaining);

    if (elapsed >= scaleDuration)
    {
      scaleX = scaleTargetX;
      scaleY = scaleTargetY;
      clearScale();
    }
    else
    {
      scaleX = scaleStartX + (scaleTargetX - scaleStartX) * elapsed / scaleDuration;
      scaleY = scaleStartY + (scaleTargetY - scaleStartY) * elapsed / scaleDuration;
    }

    markDirty();
  }

  // ** object functionality **
  public void unbindScript(TouchEvent event, V8Function callback)
  {
    // When remove returns 0 the handler is dropped and hasScriptHandler reports false; a later
    // bindScript creates a new one.
    if (scriptHandler == null) { return; }

    int count = scriptHandler.remove(event, callback);

    if (count == 0)
    {
      scriptHandler = null;
    }
  }

  /**
   * Step types: 0 moves to x/y, 1 scales, 2 rotates to angle around pivot x/y, 3 fades, 4 applies
   * all substeps now, 5 queues the substeps for stepActions; null and other types do nothing. Each
   * call, the recursive ones too, stores the callback, and the recursion passes the same one down.
   */
  public void applyAction(ActionStep step, ActionCallback callback)
  {
    if (step == null) { return; }

    actionCallback = callback;
    ActionStep[] steps = step.steps;

    // decide on type of action step
    switch (step.type)
    {
      case 0: // move
        // Move targets are truncated to whole pixels.
        moveTo((int) step.x, (int) step.y, step.duration);
        break;
      case 1: // scale
        scaleTo(step.x, step.y, step.duration);
        break;
      case 2: // rotate
        rotateTo(step.angle, step.duration, step.x, step.y, step.loop);
        break;
      case 3: // fade
        fadeTo(step.alpha, step.duration);
        break;
      case 4:
        // apply all action steps
        if (steps != null)
        {
          for (int j = 0; j < steps.length; j++)
          { applyAction(steps[j], actionCallback); }
        }
        break;
      case 5:
        // serialize sequence of actions
        if (steps != null)
        {
          // Starting a sequence stops running tweens where they are; the first queued step starts
          // on the next stepActions call.
          resetAnimations();
          actions = steps;
          actionIndex = 0;
        }
        break;
      default:
        break;
    }
  }

  // ---------------------------------------
  // setters
  // ---------------------------------------
  public void setAnchor(float xAnchor, float yAnchor)
  {
    anchorX = xAnchor;
    anchorY = yAnchor;
    markDirty();
  }

  public void setInteractive(boolean use)
  { interactive = use; }

  public void setAlpha(float value)
  {
    alpha = value;
    invalidate();
  }

  /**
   * These setters mark dirty only when a value actually changes, so setting the same value again
   * triggers no invalidation.
   */
  public void setPosition(float x, float y)
  {
    if (posX != x || posY != y)
    {
      posX = x;
      posY = y;
      markDirty();
    }
  }

  public void setRotation(int angle, float x, float y)
  {
    if (rotation != angle || pivotX != x || pivotY != y)
    {
      rotation = angle;
      pivotX = x;
      pivotY = y;
      markDirty();
    }
  }

  public void setSize(int w, int h)
  {
    if (width != w || height != h)
    {
      width = w;
      height = h;
      markDirty();
    }
  }

  public void setActive(boolean value)
  { active = value; }

  public void setFocusable(boolean value)
  { focusable = value; }

  /**
   * A blocking node stops a touch from reaching the nodes below it.
   */
  public void setBlockTouch(boolean value)
  { blockTouch = value; }

  /**
   * Visibility is stored without marking dirty or invalidating.
   */
  public void setVisible(boolean value)
  {
    if (value != visible)
    {
      visible = value;
    }
  }

  public void setScale(float x, float y)
  {
    if (scaleX != x || scaleY != y)
    {
      scaleX = x;
      scaleY = y;
      markDirty();
    }
  }

  // ---------------------------------------
  // public behaviors
  // ---------------------------------------
  public void resetAnimations()
  {
    clearMove();
    clearScale();
    clearRotation();
    clearAlpha();
  }

  /**
   * Drops the queued steps and stops the tweens where they are; the action's callback is dropped
   * too, so it does not run.
   */
  public void stopAction()
  {
    clearActions();
    resetAnimations();
    actionCallback = null;
  }

  public boolean handleTouch(TouchEvent event, int screenX, int screenY)
  {
    // Without a script handler, a touch is reported as not handled.
    if (scriptHandler != null)
    { return scriptHandler.dispatch(event, new Point(screenX, screenY)); }
    else
    { return false; }
  }

  /**
   * Actions step first, so a step started this frame also advances its tween this frame. The node
   * goes to pendingCallbacks on every update until actionCallback is cleared by finishAction,
   * stopAction or dispose.
   */
  public void update()
  {
    stepActions();
    stepMove();
    stepScale();
    stepRotation();
    stepAlpha();

    // handle callbacks via engine state work-to-do list, once a sequence has no steps left
    if (!isAnimating() && actions == null && actionCallback != null) { EngineState.pendingCallbacks.add(this); }
  }

  public void bindScript(TouchEvent event, V8Function callback, Object thisObject, V8Object parameters)
  {
    if (scriptHandler == null)
    { scriptHandler = new ScriptHandler(); }

    // Binding a script always makes the node interactive again.
    setInteractive(true);
    scriptHandler.add(event, callback, thisObject, parameters);
  }

  public void clearHandler()
  { scriptHandler = null; }

  public void dispose()
  {
    actions = null;
    actionCallback = null;
    clearHandler();
    // Invalidation runs while the parent is still set, so the chain above hears of the change
    // before the node is detached; only a Layout parent detaches it.
    invalidate();

    if (parent instanceof Layout)
    {
      ((Layout) parent).removeChild(this);
      parent = null;
    }
  }

  public void onLoad()
  {
    // nothing to do by default, subclasses override
  }

  public void finishAction()
  {
    // Runs only once every tween has stopped. The callback is cleared before it is called, so it
    // runs once, and a new callback it sets is not wiped.
    if (!isAnimating() && actionCallback != null)
    {
      ActionCallback handler = actionCallback;
      actionCallback = null;
      handler.onResult(null);
    }
  }

  /**
   * Same rule as rotateTo and scaleTo: a duration of 0 or 1 applies at once.
   */
  private void fadeTo(float value, int duration)
  {
    clearAlpha();

    // start alpha fade animation
    if (duration <= 1)
    {
      setAlpha(value);
    }
    else
    {
      alphaDuration = duration;
      alphaStart = alpha;
      alphaTarget = value;
    }
  }

  public void invalidate()
  {
    SceneNode p = parent;
    if (p == null) { return; }

    // The recursion reaches the root first, so refreshLayout calls run from the top of the tree
    // down to this node's parent.
    p.invalidate();

    // refresh layout if the parent is a refreshable node
    if (parent instanceof RefreshableNode)
    {
      ((RefreshableNode) parent).refreshLayout();
    }
  }

  public void markDirty()
  {
    dirty = true;
    invalidate();
  }

  public float getWorldX()
  {
    float value = posX;
    SceneNode p = parent;
    // Only ScalingNode parents are followed, and each is also cast to Layout for its offset. For
    // example, posX 10 under a parent with offsetX 5, scale 2 and world X 100 gives (10 + 5) * 2 +
    // 100 = 130, with the scaled part truncated to an int; under any other parent the local
    // position is returned.
    if (p instanceof ScalingNode)
    {
      // offset by the parent's origin, scaled by the parent, then placed at the parent's position
      return (int) ((value + ((Layout) p).offsetX) * p.getScaleX()) + p.getWorldX();
    }

    return value;
  }

  public float getWorldY()
  {
    float value = posY;
    SceneNode p = parent;
    if (p instanceof ScalingNode)
    {
      // offset by the parent's origin, scaled by the parent, then placed at the parent's position
      return (int) ((value + ((Layout) p).offsetY) * p.getScaleY()) + p.getWorldY();
    }

    return value;
  }

  // ---------------------------------------
  // getters
  // ---------------------------------------
  public List<SceneNode> getChildren()
  { return null; }

  public int getHeight()
  { return height; }

  /**
   * While a move runs, this returns the float position from moveCur instead of the truncated posX.
   */
  public float getAnimX()
  {
    float value = posX;
    if (moveDuration > 0) { value = moveCurX; }
    return value;
  }

  public float getAnimY()
  {
    float value = posY;
    if (moveDuration > 0) { value = moveCurY; }
    return value;
  }

  /**
   * Alpha multiplies up through consecutive ScalingNode parents: 0.5 under a 0.5 parent reads
   * 0.25, and the chain stops at the first parent of another type.
   */
  public float getAlpha()
  {
    float value = alpha;
    SceneNode p = parent;
    if (p instanceof ScalingNode) { value *= p.getAlpha(); }
    return value;
  }

  public float getScaleX()
  {
    float value = scaleX;
    SceneNode p = parent;
    if (p instanceof ScalingNode) { value *= p.getScaleX(); }
    return value;
  }

  public float getScaleY()
  {
    float value = scaleY;
    SceneNode p = parent;
    if (p instanceof ScalingNode) { value *= p.getScaleY(); }
    return value;
  }

  public int getWidth()
  { return width; }

  public float getX()
  { return posX; }

  public float getY()
  { return posY; }

  public boolean isActive()
  { return active; }

  /**
   * Builds the node's screen rectangle from its own fields and its parent, then tests the point,
   * counting the edges as inside.
   */
  public boolean hitTest(int screenX, int screenY)
  {
    float tx = screenX;
    float ty = screenY;
    float nodeWorldX = posX;
    float nodeWorldY = posY;
    float nodeWorldScaleX = scaleX;
    float nodeWorldScaleY = scaleY;
    int nodeWidth = getWidth();
    int nodeHeight = getHeight();

    // factor in parent's transformed origin
    SceneNode parentNode = parent;
    if (parentNode instanceof ScalingNode)
    {
      float pscalex = parentNode.getScaleX();
      float pscaley = parentNode.getScaleY();

      // Under a ScalingNode the parent's offset and scale apply as in getWorldX, but without int
      // truncation, and the node's scale is multiplied by the parent's.
      nodeWorldX = (nodeWorldX + ((Layout) parent).offsetX) * pscalex;
      nodeWorldY = (nodeWorldY + ((Layout) parent).offsetY) * pscaley;

      nodeWorldX += parentNode.getWorldX();
      nodeWorldY += parentNode.getWorldY();

      nodeWorldScaleX *= pscalex;
      nodeWorldScaleY *= pscaley;
    }
    else if (parentNode instanceof RefreshableNode)
    { // apply screen offset
      // A non-scaling RefreshableNode parent only shifts the rectangle by its offset; other
      // parents add nothing.
      nodeWorldX += ((Layout) parentNode).offsetX;
      nodeWorldY += ((Layout) parentNode).offsetY;
    }

    // factor in any anchor positioning
    if (anchorX != 0 || anchorY != 0)
    {
      // The anchor moves the rectangle back by its share of the scaled size: anchor 0.5 on a
      // 100-wide node at scale 2 shifts it 100 left.
      nodeWorldX -= 1.0f * anchorX * width * nodeWorldScaleX;
      nodeWorldY -= 1.0f * anchorY * height * nodeWorldScaleY;
    }

    // run the test in local coordinate space using rotation transform
    int degrees = rotation % 360;
    if (degrees != 0)
    {
      // default behavior (no pivot predefined)
      float pivotWorldX = nodeWorldX + nodeWidth * nodeWorldScaleX / 2;
      float pivotWorldY = nodeWorldY + nodeHeight * nodeWorldScaleY / 2;

      // The stored pivot is used once either coordinate is 0 or more, as fractions of the scaled
      // size.
      if (pivotX >= 0 || pivotY >= 0)
      {
        // set pivot overrides
        pivotWorldX = nodeWorldX + 1.0f * pivotX * nodeWidth * nodeWorldScaleX;
        pivotWorldY = nodeWorldY + 1.0f * pivotY * nodeHeight * nodeWorldScaleY;
      }

      // adjust as if no rotation applied
      float rtx = Geometry.getInstance().rotateX(tx, ty, pivotWorldX, pivotWorldY, -degrees);
      float rty = Geometry.getInstance().rotateY(tx, ty, pivotWorldX, pivotWorldY, -degrees);

      tx = rtx;
      ty = rty;
    }

    if (nodeWorldX > tx || nodeWorldX + nodeWidth * nodeWorldScaleX < tx)
    { return false; }
    if (nodeWorldY > ty || nodeWorldY + nodeHeight * nodeWorldScaleY < ty)
    { return false; }

    return true;
  }

  /**
   * A duration above 0 marks a tween as running; the clear methods set it back to 0.
   */
  public boolean isAnimating()
  { return moveDuration > 0 || scaleDuration > 0 || rotateDuration > 0 || alphaDuration > 0; }

  public boolean isInteractive()
  { return interactive; }

  public boolean isFocusable()
  { return focusable; }

  public boolean isBlockTouch()
  { return blockTouch; }

  public boolean hasScriptHandler()
  { return scriptHandler != null; }

  public boolean isVisible()
  { return visible; }
}
