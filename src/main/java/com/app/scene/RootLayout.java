package com.app.scene;

import com.ralnetix.engine.core.EngineState;
import com.ralnetix.engine.util.SceneManager;

/**
 * The stage (EngineState.sceneTree): the script's root id adds to it, V8Renderer updates and
 * renders it once a frame.
 */
public class RootLayout extends Layout
{
  public boolean canRender()
  { return SceneManager.getInstance().isReady(); }

  public void renderFrame()
  { draw(); }

  /**
   * The focus claim is released first, so the first focused button of this frame takes it.
   */
  public void updateAll()
  {
    EngineState.focusClaimed = false;
    for (int i = 0; i < children.size(); i++)
    { children.get(i).update(); }
  }

  /**
   * Disposing detaches the node from whichever container holds it.
   */
  public void removeNode(SceneNode node)
  {
    if (node != null) { node.dispose(); }
  }

  public void releaseAll()
  { disposeChildren(); }
}
