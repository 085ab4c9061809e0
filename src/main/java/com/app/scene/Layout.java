package com.app.scene;

import java.util.ArrayList;
import java.util.List;

/**
 * A node that holds children, drawn and hit-tested in list order (the last child is on top).
 */
public class Layout extends Node
{
  public int offsetX, offsetY;
  protected final List<SceneNode> children = new ArrayList<SceneNode>();

  /**
   * A child that has another Layout parent leaves it first. Adding a present child moves it to
   * the top.
   */
  public void addChild(SceneNode child)
  {
    if (child == null || child == this) { return; }

    if (child.parent instanceof Layout) { ((Layout) child.parent).removeChild(child); }

    children.add(child);
    child.parent = this;
    child.invalidate();
  }

  public void removeChild(SceneNode child)
  {
    if (children.remove(child))
    {
      child.parent = null;
      invalidate();
    }
  }

  /**
   * The index is clamped to the list; a node that is not a child is ignored.
   */
  public void setChildIndex(SceneNode child, int index)
  {
    int at = children.indexOf(child);
    if (at < 0) { return; }

    children.remove(at);
    children.add(Math.max(0, Math.min(index, children.size())), child);
    invalidate();
  }

  @Override
  public List<SceneNode> getChildren()
  { return children; }

  public SceneNode getChildAt(int index)
  {
    if (index < 0 || index >= children.size()) { return null; }
    return children.get(index);
  }

  public int getChildCount()
  { return children.size(); }

  public void setOffset(int x, int y)
  {
    offsetX = x;
    offsetY = y;
    markDirty();
  }

  /**
   * The bounding box of the children in local units: each child's box at its position, anchor
   * and own scale (a child container counts with its content size). Empty gives 0 by 0.
   */
  public int[] getContentSize()
  {
    if (children.size() <= 0) { return new int[] { 0, 0 }; }

    float left = Float.MAX_VALUE, top = Float.MAX_VALUE;
    float right = -Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
    for (int i = 0; i < children.size(); i++)
    {
      SceneNode child = children.get(i);
      int[] size = child instanceof Layout ? ((Layout) child).getContentSize() : new int[] { child.width, child.height };
      float w = size[0] * child.scaleX;
      float h = size[1] * child.scaleY;
      float x = child.posX - child.anchorX * w;
      float y = child.posY - child.anchorY * h;
      left = Math.min(left, x);
      top = Math.min(top, y);
      right = Math.max(right, x + w);
      bottom = Math.max(bottom, y + h);
    }
    return new int[] { (int) Math.ceil(right - left), (int) Math.ceil(bottom - top) };
  }

  /**
   * The container steps its own actions, then every child's update.
   */
  @Override
  public void update()
  {
    super.update();
    for (int i = 0; i < children.size(); i++)
    { children.get(i).update(); }
  }

  @Override
  public void draw()
  {
    if (!isVisible() || destroyed) { return; }

    drawSelf();
    for (int i = 0; i < children.size(); i++)
    {
      SceneNode child = children.get(i);
      if (child instanceof Node) { ((Node) child).draw(); }
    }
    dirty = false;
  }

  /**
   * Disposes the whole subtree.
   */
  @Override
  public void dispose()
  {
    disposeChildren();
    super.dispose();
  }

  protected void disposeChildren()
  {
    List<SceneNode> work = new ArrayList<SceneNode>(children);
    for (int i = 0; i < work.size(); i++)
    { work.get(i).dispose(); }
    children.clear();
  }
}
