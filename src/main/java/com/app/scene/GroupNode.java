package com.app.scene;

import com.app.engine.core.Texture;
import com.engine.core.task.Scheduled;
import com.ralnetix.engine.util.SceneManager;

/**
 * An image node (SALSprite): shows the texture of an image name, sized to the texture unless a
 * nine-part split fixes the size.
 */
public class GroupNode extends Node
{
  protected int fontSize = 0;
  private String textureKey = "";

  /**
   * An image that is not loaded yet is preloaded first; the node takes it once the load reports
   * completion, unless another name was set in between.
   */
  public void setTexture(String key)
  {
    textureKey = key == null ? "" : key;
    final String requested = textureKey;
    whenLoaded(requested, new Runnable()
    {
      @Override
      public void run()
      {
        if (requested.equals(textureKey)) { applyTexture(); }
      }
    });
  }

  private void applyTexture()
  {
    Texture tex = SceneManager.getInstance().getTexture(textureKey);
    if (texture != null) { SceneManager.getInstance().releaseTexture(texture); }
    setTexture(tex);

    if (fixedWidth > 0 && fixedHeight > 0)
    { setSize(fixedWidth, fixedHeight); }
    else if (tex != null)
    { setSize(tex.width, tex.height); }
    else
    { setSize(0, 0); }
    markDirty();

    if (tex != null)
    { onTextureLoaded(); }
    else if (textureKey.length() > 0)
    { onTextureMissing(); }
  }

  public void setFontSize(int pixels)
  { fontSize = pixels; }

  /**
   * A plain image has no label to style; ImageNode passes the style on to its label.
   */
  public void setLabelStyle(Scheduled style)
  {
  }

  protected void onTextureLoaded()
  { onLoad(); }

  protected void onTextureMissing()
  { System.out.println("texture missing: " + textureKey); }
}
