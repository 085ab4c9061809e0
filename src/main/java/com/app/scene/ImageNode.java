/*
 * Shows an image that switches between a primary texture and a focus texture, with a text label
 * centered over it. setTextureKeys stores the two keys and the text. When AssetRegistry already
 * has both textures, it loads them at once; otherwise it asks EngineState.preload for the missing
 * ones and loads from the callback. loadTextures swaps in the new textures, sizes the node and
 * reports onTextureLoaded or onTextureMissing. Each update picks the texture for the focus state
 * and moves the label when the node changed or is animating. The label is held in its own field,
 * so this class forwards styling to it, keeps its parent in step and draws it.
 */
package com.app.scene;

import java.util.ArrayList;
import java.util.List;

import com.app.engine.core.Texture;
import com.app.engine.text.LabelEventHandler;
import com.engine.core.task.Scheduled;
import com.ralnetix.engine.core.ActionCallback;
import com.ralnetix.engine.core.EngineState;
import com.ralnetix.engine.font.AtlasFont;
import com.ralnetix.engine.util.AssetRegistry;
import com.ralnetix.engine.util.SceneManager;
import org.json.JSONObject;

public class ImageNode extends GroupNode
{
  private Texture primaryTexture = null;
  private Texture secondaryTexture = null;
  /**
   * Keys of the normal and focus textures; an empty string means no texture is wanted for that
   * state and counts as ready in setTextureKeys.
   */
  private String primaryKey = "";
  private String secondaryKey = "";
  /**
   * Label text; it changes only through setText while the label exists, and empty text skips both
   * the label layout and the label drawing.
   */
  private String text = "";

  /**
   * Overlay label; dispose sets it to null, which is why every label setter checks it first.
   */
  private TextNode label;

  /**
   * The label takes the same editable and selectable flags as the image.
   */
  public ImageNode(boolean editable, boolean selectable)
  { label = new TextNode(editable, selectable); }

  /**
   * Runs once every requested key is loaded, either directly from setTextureKeys or from the
   * preload callback.
   */
  private void loadTextures()
  {
    Texture primary = SceneManager.getInstance().getTexture(primaryKey);
    Texture secondary = SceneManager.getInstance().getTexture(secondaryKey);

    // clean up
    if (primaryTexture != null) { SceneManager.getInstance().releaseTexture(primaryTexture); }
    if (secondaryTexture != null) { SceneManager.getInstance().releaseTexture(secondaryTexture); }

    primaryTexture = primary;
    secondaryTexture = secondary;

    // configure new texture
    setTexture(primaryTexture);

    // set dimensions from texture size or X/Y forced size
    if (fixedWidth > 0 && fixedHeight > 0)
    {
      // A fixed size wins only when both sides are positive; fixedWidth 100 with fixedHeight 0
      // falls through to the texture's own size.
      setSize(fixedWidth, fixedHeight);
    }
    else if (primaryTexture != null)
    {
      setSize(primaryTexture.width, primaryTexture.height);
    }
    else
    {
      // With no fixed size and no primary texture the node is 0 by 0, even when a focus texture
      // did load.
      setSize(0, 0);
    }

    // The font size is applied again before the relayout. After it, onTextureLoaded fires if
    // either texture arrived. onTextureMissing fires only when neither arrived and at least one
    // key was non-empty, so two empty keys report nothing.
    setFontSize(fontSize);

    // trigger a relayout for width/height info
    markDirty();

    // report whether the textures are available
    if (primaryTexture != null || secondaryTexture != null)
    { onTextureLoaded(); }
    else if ((primaryTexture == null && primaryKey.length() > 0) || (secondaryTexture == null && secondaryKey.length() > 0))
    {
      // no texture to respond to
      onTextureMissing();
    }
  }

  /**
   * Skipped until a texture is set and while the text is empty, so the label keeps its old
   * position until both exist.
   */
  private void layoutLabel()
  {
    if (texture == null) { return; }
    if (text == null || text.length() <= 0) { return; }

    // center label over center of button, as drawn with its anchor and scale
    int[] size = label.getTextSize();
    // Centers the label in the drawn rectangle. With anchorX 0, width 200, scaleX 1 and a label 80
    // wide, dx = (200 - 80) / 2 = 60. With anchorX 0.5 the image is centered on posX, and dx = (0
    // - 80) / 2 = -40.
    int dx = (int) (((1 - 2 * anchorX) * getWidth() * scaleX - size[0]) / 2);
    int dy = (int) (((1 - 2 * anchorY) * getHeight() * scaleY - size[1]) / 2);

    // The offsets are added to the node's local position, so the label works in the image's
    // coordinate space as long as update keeps both under the same parent.
    label.setPosition(dx + posX, dy + posY);
  }

  @Override
  public void setFontSize(int pixels)
  {
    super.setFontSize(pixels);
    if (label != null)
    { label.setFontSize(pixels); }
  }

  @Override
  public void setLabelStyle(Scheduled style)
  {
    if (label != null)
    { label.setStyle(style); }
  }

  @Override
  public void update()
  {
    // pick the texture for the focus state and keep the label overlay in place
    boolean relayout = false;

    // look for state changes to update texture
    if (secondaryTexture != null || primaryTexture != null)
    {
      // Focus goes to the first focusable node that updates while EngineState.focusClaimed is
      // false. That node sets the flag and shows the focus texture; later nodes keep the primary
      // one while the flag stays set.
      Texture tex = primaryTexture;
      if (!EngineState.focusClaimed && isFocusable())
      {
        EngineState.focusClaimed = true;
        tex = secondaryTexture;
      }

      // When the chosen texture is null, as for a focused node with no focus key, the current
      // texture stays.
      if (tex != null && texture != tex)
      {
        setTexture(tex);
        // a fixed size set in loadTextures is kept
        if (fixedWidth <= 0 || fixedHeight <= 0)
        {
          // Size follows the new texture unless a fixed size is in effect; the fields are assigned
          // directly, so markDirty below does the invalidation.
          width = texture.width;
          height = texture.height;
        }
        markDirty();
      }
    }

    // Any pending change or running tween makes the label relayout this frame; both flags are read
    // before super.update steps the tweens.
    relayout = relayout || dirty;
    relayout = relayout || isAnimating();
    super.update();

    // update label as overlay
    if (label != null)
    {
      if (relayout || label.dirty)
      { layoutLabel(); }

      // The label is kept under the image's parent so its position resolves against the same
      // parent.
      if (parent != label.parent)
      { label.parent = parent; }

      label.update();
    }
  }

  /**
   * All three arguments are dereferenced, so none may be null; an empty key means no texture for
   * that state.
   */
  public void setTextureKeys(String primary, String focus, String value)
  {
    // nothing changed
    if (primaryKey.equals(primary) && secondaryKey.equals(focus) && text.equals(value))
    {
      // Same keys and text again: nothing is reloaded, but onTextureLoaded fires again unless all
      // three are empty.
      if (primary.length() > 0 || focus.length() > 0 || value.length() > 0)
      { onTextureLoaded(); }

      return;
    }

    primaryKey = primary;
    secondaryKey = focus;
    setText(value);

    // check cache for no load needed case
    boolean primaryReady = primaryKey.length() > 0 ? AssetRegistry.getInstance().isLoaded(primaryKey) : true;
    // An empty key needs no load and counts as ready, so a loaded primary with an empty focus key
    // loads at once.
    boolean focusReady = secondaryKey.length() > 0 ? AssetRegistry.getInstance().isLoaded(secondaryKey) : true;

    if (primaryReady && focusReady)
    { loadTextures(); }
    else
    {
      List<String> work = new ArrayList<String>();

      // stage all needed image loads
      if (primaryKey.length() > 0 && !AssetRegistry.getInstance().isLoaded(primaryKey))
      { work.add(primaryKey); }

      // A focus key equal to the primary key is requested only once.
      if (!primaryKey.equals(secondaryKey) && secondaryKey.length() > 0 && !AssetRegistry.getInstance().isLoaded(secondaryKey))
      { work.add(secondaryKey); }

      int count = work.size();
      if (count > 0)
      {
        // request the missing assets
        String[] units = new String[count];
        for (int idx = 0; idx < units.length; idx++)
        { units[idx] = work.get(idx); }

        // Textures load only when the reported "process" value is exactly 1 (the default when it
        // is absent), and never once the node is destroyed.
        EngineState.preload(units, new ActionCallback()
        {
          @Override
          public void onResult(JSONObject argument)
          {
            if (destroyed) { return; }

            double progress = argument.optDouble("process", 1);
            if (progress == 1)
            { loadTextures(); }
          }
        }, 1);
      }
    }
  }

  public void setLabelAlignment(int type)
  {
    if (label != null)
    { label.setAlignment(type); }
  }

  @Override
  public void dispose()
  {
    // The current texture is one of the two released below; it is cleared before the base dispose
    // runs rather than left pointing at them.
    texture = null;
    super.dispose();

    if (label != null)
    {
      // After this every label setter does nothing.
      label.dispose();
      label = null;
    }

    if (primaryTexture != null)
    {
      SceneManager.getInstance().releaseTexture(primaryTexture);
      primaryTexture = null;
    }

    if (secondaryTexture != null)
    {
      SceneManager.getInstance().releaseTexture(secondaryTexture);
      secondaryTexture = null;
    }
  }

  public void setLabelEventHandler(LabelEventHandler handler)
  {
    if (label != null)
    { label.setEventHandler(handler); }
  }

  @Override
  public void onLoad()
  {
    // Until a texture is set, neither the node nor its label receives onLoad.
    if (texture == null) { return; }
    super.onLoad();
    if (label != null) { label.onLoad(); }
  }

  public void setText(String value)
  {
    // Setting the same text again leaves the label alone, and with no label the text is not
    // stored.
    if (text == null || !text.equals(value))
    {
      if (label != null)
      {
        text = value;
        label.setText(value);
      }
    }
  }

  public void setLabelColor(int r, int g, int b)
  {
    // bounds check
    if (texture == null || text == null) { return; }
    // Unlike the other label setters, this overload needs a texture and non-empty text, so a color
    // set before loading or before any text is dropped.
    if (text.length() <= 0) { return; }

    label.setColor(r, g, b);
  }

  public void setLabelMaxWidth(int pixels)
  {
    if (label != null)
    { label.setMaxWidth(pixels); }
  }

  public void setLabelPadding(int x, int y)
  {
    if (label != null)
    { label.setPadding(x, y); }
  }

  public void setLabelFont(AtlasFont font)
  {
    if (label != null)
    { label.setFont(font); }
  }

  /**
   * Kept as the node's font size too, so a texture reload applies it again.
   */
  public void setLabelFontSize(int pixels)
  { setFontSize(pixels); }

  public void setLabelBounds(int w, int h)
  {
    if (label != null)
    { label.setTextBounds(w, h); }
  }

  /**
   * This packed-color overload applies even without a texture or text.
   */
  public void setLabelColor(int color)
  {
    if (label != null)
    { label.setColor(color); }
  }

  public void setLabelBorderStyle(int style, int color, int weight)
  {
    if (label != null)
    { label.setBorderStyle(style, color, weight); }
  }

  /**
   * The label is not a child, so it is drawn here, over the button.
   */
  @Override
  public void draw()
  {
    if (!isVisible()) { return; }
    super.draw();
    if (label != null && text != null && text.length() > 0)
    {
      // the label fades with the button
      label.alpha = alpha;
      label.draw();
    }
  }

  @Override
  public boolean hitTest(int screenX, int screenY)
  {
    // the base class alpha test is turned off for the bounds test,
    // the alpha map of the textures is tested here instead
    boolean alphaTested = isAlphaTested();
    boolean hit = false;
    // The base class runs a plain rectangle test here; the flag is turned back on afterwards only
    // if it was on before.
    setAlphaTested(false);
    boolean result = super.hitTest(screenX, screenY);

    if (result && alphaTested && texture != null)
    {
      // convert to tex coords
      float[] world = getWorldRect();
      float worldX = world[0];
      float worldY = world[1];
      // Converts on-screen pixels to texels. A 100-texel texture at width 100 and scale 2 gives
      // 100 / 200 = 0.5, so a touch 40 pixels right of the world origin samples texel 20.
      float dscalex = texture.width / (getScaleX() * width);
      float dscaley = texture.height / (getScaleY() * height);

      // test against alpha map
      if (primaryTexture != null)
      { hit = SceneManager.getInstance().testAlpha(primaryTexture.id, (int) ((screenX - worldX) * dscalex), (int) ((screenY - worldY) * dscaley)); }

      // use secondary
      if (!hit && secondaryTexture != null)
      { result = SceneManager.getInstance().testAlpha(secondaryTexture.id, (int) ((screenX - worldX) * dscalex), (int) ((screenY - worldY) * dscaley)); }
      else
      { result = hit; }
    }

    // restore state
    if (alphaTested) { setAlphaTested(true); }

    // With alpha testing on, a touch counts when the rectangle test passes and the primary
    // texture's alpha map reports a hit, or else the secondary's does. Both maps are sampled with
    // the current texture's scale.
    return result;
  }
}
