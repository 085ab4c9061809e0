package com.app.scene;

/**
 * A fixed-size container (SALShowContainer) that shifts its children by its offset. Its content
 * size is refreshed whenever a child changes.
 */
public class RefreshableNode extends Layout
{
  private int[] contentSize = { 0, 0 };

  public RefreshableNode(int width, int height)
  { setSize(width, height); }

  public void refreshLayout()
  { contentSize = super.getContentSize(); }

  @Override
  public int[] getContentSize()
  { return new int[] { contentSize[0], contentSize[1] }; }

  @Override
  public void addChild(SceneNode child)
  {
    super.addChild(child);
    refreshLayout();
  }

  @Override
  public void removeChild(SceneNode child)
  {
    super.removeChild(child);
    refreshLayout();
  }
}
