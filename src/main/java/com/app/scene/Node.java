package com.app.scene;

import android.graphics.Bitmap;

import com.app.engine.core.Texture;
import com.app.engine.util.Geometry;
import com.ralnetix.engine.core.ActionCallback;
import com.ralnetix.engine.core.EngineState;
import com.ralnetix.engine.model.Effect;
import com.ralnetix.engine.util.AssetRegistry;
import com.ralnetix.engine.util.SceneManager;

import org.json.JSONObject;

/**
 * A drawable node: draws its texture as a quad through SceneManager, and holds what the script
 * sets on drawable elements (clip, mirror, nine-part split, transparency filtering, the start and
 * end action callbacks). Its mask image and effect go with each quad it draws.
 */
public class Node extends SceneNode
{
  protected Texture texture;
  protected boolean destroyed = false;
  /** The stretched size of a nine-part split; 0 when none is set. */
  protected int fixedWidth, fixedHeight;

  private boolean alphaTested;
  private boolean clipped;
  private int clipX, clipY, clipWidth, clipHeight;
  private int mirrorType;
  private int[] ninePart;
  private String maskImage = "";
  private Texture maskTexture;
  private Effect effect;
  private ActionCallback startAction, endAction;

  public void setTexture(Texture value)
  { texture = value; }

  public Texture getTexture()
  { return texture; }

  public boolean isDestroyed()
  { return destroyed; }

  /**
   * Shows the bitmap as the node's own texture: made on the first call, given new pixels later.
   */
  protected void showBitmap(Bitmap bitmap)
  {
    if (texture == null) { texture = SceneManager.getInstance().createTexture(bitmap); }
    else { SceneManager.getInstance().updateTexture(texture, bitmap); }
    invalidate();
  }

  // ---------------------------------------
  // drawing
  // ---------------------------------------
  /**
   * Invisible and destroyed nodes draw nothing. Drawing consumes the dirty mark.
   */
  public void draw()
  {
    if (!isVisible() || destroyed) { return; }
    drawSelf();
    dirty = false;
  }

  /**
   * Draws the texture over the node's box, or only its clip rect, or its nine parts.
   */
  protected void drawSelf()
  {
    if (texture == null) { return; }

    if (ninePart != null)
    {
      drawNinePart();
    }
    else if (clipped)
    {
      // clip values are local units; scale them to texels when the node is not at texture size
      float kx = width > 0 ? 1.0f * texture.width / width : 1;
      float ky = height > 0 ? 1.0f * texture.height / height : 1;
      drawTexture(texture, clipX * kx, clipY * ky, clipWidth * kx, clipHeight * ky, clipX, clipY, clipWidth, clipHeight, 1, 0, mirrorType);
    }
    else
    {
      drawTexture(texture, 0, 0, 0, 0, 0, 0, width, height, 1, 0, mirrorType);
    }
  }

  /**
   * Margins are texels; corners keep their size, edges and centre stretch to the node's size.
   */
  private void drawNinePart()
  {
    int l = ninePart[0], t = ninePart[1], r = ninePart[2], b = ninePart[3];
    float[] sx = { 0, l, texture.width - r, texture.width };
    float[] sy = { 0, t, texture.height - b, texture.height };
    float[] dx = { 0, l, width - r, width };
    float[] dy = { 0, t, height - b, height };

    for (int row = 0; row < 3; row++)
    {
      for (int col = 0; col < 3; col++)
      {
        float sw = sx[col + 1] - sx[col];
        float sh = sy[row + 1] - sy[row];
        float dw = dx[col + 1] - dx[col];
        float dh = dy[row + 1] - dy[row];
        if (sw <= 0 || sh <= 0 || dw <= 0 || dh <= 0) { continue; }
        drawTexture(texture, sx[col], sy[row], sw, sh, dx[col], dy[row], dw, dh, 1, 0, 0);
      }
    }
  }

  /**
   * The box after the parent's offset and scale, the anchor and the scale, by the rules hitTest
   * uses: {x, y, w, h, pivotX, pivotY, scaleX, scaleY} in canvas units. The pivot is the world
   * point the node rotates about.
   */
  public float[] getWorldRect()
  {
    float x = posX;
    float y = posY;
    float sx = scaleX;
    float sy = scaleY;

    SceneNode p = parent;
    if (p instanceof ScalingNode)
    {
      float psx = p.getScaleX();
      float psy = p.getScaleY();
      x = (x + ((Layout) p).offsetX) * psx + p.getWorldX();
      y = (y + ((Layout) p).offsetY) * psy + p.getWorldY();
      sx *= psx;
      sy *= psy;
    }
    else if (p instanceof RefreshableNode)
    {
      x += ((Layout) p).offsetX;
      y += ((Layout) p).offsetY;
    }

    x -= anchorX * width * sx;
    y -= anchorY * height * sy;
    float w = width * sx;
    float h = height * sy;
    float px = x + w / 2;
    float py = y + h / 2;
    if (pivotX >= 0 || pivotY >= 0)
    {
      px = x + pivotX * w;
      py = y + pivotY * h;
    }
    return new float[] { x, y, w, h, px, py, sx, sy };
  }

  /**
   * Draws a texture region (texels; srcW <= 0 takes all) into the node-local rect (x, y, w, h),
   * through the node's world transform, turned by rotation degrees about the rect's centre. Alpha
   * is multiplied by the node's world alpha.
   */
  protected void drawTexture(Texture tex, float srcX, float srcY, float srcW, float srcH, float x, float y, float w, float h, float alpha, int rotation, int mirror)
  {
    if (tex == null) { return; }

    float[] world = getWorldRect();
    float qw = w * world[6];
    float qh = h * world[7];
    float cx = world[0] + x * world[6] + qw / 2;
    float cy = world[1] + y * world[7] + qh / 2;

    int degrees = this.rotation % 360;
    if (degrees != 0)
    {
      float rx = Geometry.getInstance().rotateX(cx, cy, world[4], world[5], degrees);
      float ry = Geometry.getInstance().rotateY(cx, cy, world[4], world[5], degrees);
      cx = rx;
      cy = ry;
    }

    // the mask spans the node's box; a blend effect moves it by its offset and scales it by its zoom
    float[] mask = null;
    if (maskTexture != null)
    {
      boolean blend = effect != null && effect.type == EngineState.EffectType.BLEND;
      float ox = blend ? effect.blendParams[0] : 0;
      float oy = blend ? effect.blendParams[1] : 0;
      float mw = Math.max(1, width) * (blend && effect.blendParams[2] > 0 ? effect.blendParams[2] : 1);
      float mh = Math.max(1, height) * (blend && effect.blendParams[3] > 0 ? effect.blendParams[3] : 1);
      mask = new float[] { (x - ox) / mw, (y - oy) / mh, (x + w - ox) / mw, (y + h - oy) / mh };
    }

    SceneManager.getInstance().drawQuad(tex, srcX, srcY, srcW, srcH, cx - qw / 2, cy - qh / 2, qw, qh, alpha * getAlpha(), degrees + rotation, cx, cy, mirror, maskTexture, mask, effect);
  }

  /**
   * A timed effect moves on each frame and goes once it has run its count.
   */
  @Override
  public void update()
  {
    super.update();
    if (effect != null && effect.step()) { effect = null; }
  }

  /**
   * Runs then once the image is loaded: at once when it is (or the name is empty), else when its
   * preload completes, unless the node was destroyed first.
   */
  protected void whenLoaded(String key, final Runnable then)
  {
    if (key.length() <= 0 || AssetRegistry.getInstance().isLoaded(key))
    {
      then.run();
      return;
    }

    EngineState.preload(new String[] { key }, new ActionCallback()
    {
      @Override
      public void onResult(JSONObject argument)
      {
        if (destroyed) { return; }
        if (argument == null || argument.optDouble("process", 1) == 1)
        { then.run(); }
      }
    }, 1);
  }

  /**
   * With transparency filtering on, a hit on a fully transparent texel of the texture misses.
   */
  @Override
  public boolean hitTest(int screenX, int screenY)
  {
    boolean result = super.hitTest(screenX, screenY);
    if (!result || !alphaTested || texture == null || width <= 0 || height <= 0) { return result; }

    float[] world = getWorldRect();
    float tx = screenX;
    float ty = screenY;
    int degrees = rotation % 360;
    if (degrees != 0)
    {
      tx = Geometry.getInstance().rotateX(screenX, screenY, world[4], world[5], -degrees);
      ty = Geometry.getInstance().rotateY(screenX, screenY, world[4], world[5], -degrees);
    }

    // world point -> local units -> texels
    float u = (tx - world[0]) / world[6] * texture.width / width;
    float v = (ty - world[1]) / world[7] * texture.height / height;
    if ((mirrorType & 1) != 0) { u = texture.width - 1 - u; }
    if ((mirrorType & 2) != 0) { v = texture.height - 1 - v; }

    return SceneManager.getInstance().testAlpha(texture.id, (int) u, (int) v);
  }

  // ---------------------------------------
  // what the script sets
  // ---------------------------------------
  public void setAlphaTested(boolean value)
  { alphaTested = value; }

  public boolean isAlphaTested()
  { return alphaTested; }

  public void setTransparencyFiltering(boolean enabled)
  { setAlphaTested(enabled); }

  /**
   * Shows only the local rect (x, y, width, height) of the node, in place.
   */
  public void setClip(int width, int height, int x, int y)
  {
    clipped = true;
    clipWidth = width;
    clipHeight = height;
    clipX = x;
    clipY = y;
    invalidate();
  }

  public void resetClip()
  {
    clipped = false;
    clipX = clipY = clipWidth = clipHeight = 0;
    invalidate();
  }

  public void setMirrorType(int value)
  {
    mirrorType = value;
    invalidate();
  }

  public int getMirrorType()
  { return mirrorType; }

  /**
   * Margins are {left, top, right, bottom} in texels. A positive width and height become the
   * node's fixed size, which texture loads keep.
   */
  public void setNinePart(int[] margins, int width, int height)
  {
    ninePart = margins;
    if (width > 0 && height > 0)
    {
      fixedWidth = width;
      fixedHeight = height;
      setSize(width, height);
    }
    invalidate();
  }

  public void clearNinePart()
  {
    ninePart = null;
    fixedWidth = fixedHeight = 0;
    if (texture != null) { setSize(texture.width, texture.height); }
    invalidate();
  }

  /**
   * The mask is loaded as a texture, as images are; "" removes it.
   */
  public void setMaskImage(final String src)
  {
    maskImage = src;
    releaseMask();
    whenLoaded(src, new Runnable()
    {
      @Override
      public void run()
      {
        if (src.equals(maskImage) && maskTexture == null)
        { maskTexture = SceneManager.getInstance().getTexture(src); }
      }
    });
  }

  private void releaseMask()
  {
    if (maskTexture != null)
    {
      SceneManager.getInstance().releaseTexture(maskTexture);
      maskTexture = null;
    }
  }

  public void setEffect(Effect value)
  { effect = value; }

  // ---------------------------------------
  // start and end actions
  // ---------------------------------------
  /**
   * Start runs on a click, end on every touch-up of a touch that began on the node.
   */
  public void setActionCallbacks(ActionCallback start, ActionCallback end)
  {
    startAction = start;
    endAction = end;
  }

  public boolean hasActionCallbacks()
  { return startAction != null || endAction != null; }

  public void runStartAction()
  {
    if (startAction != null) { startAction.onResult(null); }
  }

  public void runEndAction()
  {
    if (endAction != null) { endAction.onResult(null); }
  }

  @Override
  public void dispose()
  {
    // the textures the node holds are released here; a subclass releases any others itself
    if (texture != null)
    {
      SceneManager.getInstance().releaseTexture(texture);
      texture = null;
    }
    releaseMask();
    destroyed = true;
    startAction = null;
    endAction = null;
    super.dispose();
  }
}
