package com.app.engine.core;

import android.graphics.Bitmap;

/**
 * An image known to SceneManager: its pixels, and the GL texture they are uploaded to.
 */
public class Texture
{
  /** SceneManager's handle, used by testAlpha. */
  public int id;
  public int width, height;
  /** The image name for shared textures, "" for a node's own. */
  public String key = "";
  /** The pixels, kept for alpha tests and for uploading again after a context loss. */
  public Bitmap bitmap;
  /** The GL texture name, 0 until SceneManager.update() uploads it. */
  public int glName;
  /** True while the pixels wait for an upload. */
  public boolean pending;
  public int refs;

  public Texture(int id, String key, Bitmap bitmap)
  {
    this.id = id;
    this.key = key;
    setBitmap(bitmap);
  }

  public void setBitmap(Bitmap value)
  {
    bitmap = value;
    width = value == null ? 0 : value.getWidth();
    height = value == null ? 0 : value.getHeight();
    pending = value != null;
  }
}
