package com.app.scene;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.app.engine.text.LabelEventHandler;
import com.engine.core.task.Scheduled;
import com.ralnetix.engine.core.EngineState;
import com.ralnetix.engine.font.AtlasFont;
import com.ralnetix.engine.font.FileFont;
import com.ralnetix.engine.font.Glyph;
import com.ralnetix.engine.util.SceneManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A text (SALText, a button's label). Lays the text out with android.graphics.Paint, or with the
 * glyphs of an atlas font when one is set, wraps it at the bounds and draws it into a bitmap that
 * is the node's texture. The node's size is the laid-out size.
 */
public class TextNode extends Node
{
  public static final int DEFAULT_SIZE = 24;

  private String text = "";
  private int fontSize = DEFAULT_SIZE;
  private int fontStyle = Typeface.NORMAL;
  private AtlasFont atlasFont;
  private FileFont fileFont;
  private int color = 0xFFFFFFFF;
  private int boundsWidth;
  private int maxWidth;
  private int paddingX, paddingY;
  /** 0 left, 1 centre, 2 right: how lines align to the widest one. */
  private int alignment;
  private int borderStyle, borderColor, borderWeight;
  private Scheduled style;
  private LabelEventHandler eventHandler;

  private final List<String> lines = new ArrayList<String>();
  private final List<Float> lineWidths = new ArrayList<Float>();
  private int lineHeight;
  private int textWidth, textHeight;
  private boolean layoutStale = true;
  private boolean renderStale = true;
  private boolean fontReady;

  /**
   * New text takes the engine's current font (EngineState.switchFont).
   */
  public TextNode(boolean editable, boolean selectable)
  {
    atlasFont = EngineState.atlasFont;
    fileFont = atlasFont == null ? EngineState.fileFont : null;
    fontReady = isFontReady();
  }

  private boolean isFontReady()
  {
    if (atlasFont != null) { return atlasFont.isLoaded(); }
    return fileFont == null || fileFont.isLoaded();
  }

  private void stale()
  {
    layoutStale = true;
    renderStale = true;
    markDirty();
  }

  // ---------------------------------------
  // setters
  // ---------------------------------------
  public void setText(String value)
  {
    if (value == null) { value = ""; }
    if (text.equals(value)) { return; }

    text = value;
    stale();
    if (eventHandler != null) { eventHandler.onTextChanged(value); }
  }

  public void setColor(int argb)
  {
    if (color == argb) { return; }
    color = argb;
    renderStale = true;
  }

  public void setColor(int r, int g, int b)
  { setColor(0xFF000000 | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF)); }

  public void setFont(AtlasFont font)
  {
    atlasFont = font;
    fileFont = null;
    fontReady = isFontReady();
    stale();
  }

  /**
   * Size in pixels, style as Typeface's NORMAL, BOLD, ITALIC or BOLD_ITALIC.
   */
  public void setFont(int size, int styleFlags)
  {
    fontStyle = styleFlags;
    setFontSize(size);
    stale();
  }

  /**
   * A size of 0 or below keeps the current one.
   */
  public void setFontSize(int pixels)
  {
    if (pixels <= 0 || pixels == fontSize) { return; }
    fontSize = pixels;
    stale();
  }

  /**
   * Lines wrap at the bounds width (0 means no wrapping); the height is not a limit.
   */
  public void setTextBounds(int w, int h)
  {
    boundsWidth = w;
    stale();
  }

  public void setMaxWidth(int pixels)
  {
    maxWidth = pixels;
    stale();
  }

  public void setPadding(int x, int y)
  {
    paddingX = x;
    paddingY = y;
    stale();
  }

  public void setAlignment(int type)
  {
    alignment = type;
    renderStale = true;
  }

  /**
   * A style other than 0 with a positive weight draws an outline of that width and color.
   */
  public void setBorderStyle(int borderStyle, int borderColor, int weight)
  {
    this.borderStyle = borderStyle;
    this.borderColor = borderColor;
    borderWeight = weight;
    stale();
  }

  /**
   * The style is a timed task; it is handed to the engine's task list, which ticks it each frame.
   */
  public void setStyle(Scheduled value)
  {
    style = value;
    if (value != null && !EngineState.timedTasks.contains(value)) { EngineState.timedTasks.add(value); }
  }

  public void setEventHandler(LabelEventHandler handler)
  { eventHandler = handler; }

  /**
   * The laid-out width and height, padding and border included.
   */
  public int[] getTextSize()
  {
    layout();
    return new int[] { textWidth, textHeight };
  }

  // ---------------------------------------
  // layout and rendering
  // ---------------------------------------
  private int border()
  { return borderStyle != 0 && borderWeight > 0 ? borderWeight : 0; }

  private Paint makePaint()
  {
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setTextSize(fontSize);
    Typeface base = fileFont != null && fileFont.getTypeface() != null ? fileFont.getTypeface() : Typeface.DEFAULT;
    paint.setTypeface(Typeface.create(base, fontStyle));
    paint.setColor(color);
    return paint;
  }

  private float measure(Paint paint, String value)
  {
    if (atlasFont == null) { return paint.measureText(value); }

    float w = 0;
    for (int i = 0; i < value.length(); i++)
    {
      Glyph glyph = atlasFont.getGlyph(String.valueOf(value.charAt(i)));
      if (glyph != null) { w += glyph.getWidth(); }
    }
    return w;
  }

  private void layout()
  {
    if (!layoutStale) { return; }
    layoutStale = false;

    Paint paint = makePaint();
    if (atlasFont != null)
    { lineHeight = atlasFont.getLineHeight(); }
    else
    {
      Paint.FontMetrics metrics = paint.getFontMetrics();
      lineHeight = Math.max((int) Math.ceil(metrics.descent - metrics.ascent), fontSize);
    }

    float limit = boundsWidth;
    if (maxWidth > 0 && (limit <= 0 || maxWidth < limit)) { limit = maxWidth; }

    lines.clear();
    lineWidths.clear();
    if (text.length() > 0)
    {
      String[] paragraphs = text.split("\n", -1);
      for (int i = 0; i < paragraphs.length; i++)
      { wrap(paint, paragraphs[i], limit); }
    }

    float widest = 0;
    for (int i = 0; i < lines.size(); i++)
    {
      float w = measure(paint, lines.get(i));
      lineWidths.add(w);
      widest = Math.max(widest, w);
    }

    int edge = border();
    textWidth = lines.size() > 0 ? (int) Math.ceil(widest) + 2 * (paddingX + edge) : 0;
    textHeight = lines.size() > 0 ? lines.size() * lineHeight + 2 * (paddingY + edge) : 0;
    setSize(textWidth, textHeight);
  }

  /**
   * Greedy wrapping: a line breaks after its last space that fits, or before the first character
   * that does not fit (text without spaces, such as Chinese, breaks anywhere).
   */
  private void wrap(Paint paint, String paragraph, float limit)
  {
    int start = 0;
    while (true)
    {
      if (limit <= 0) { lines.add(paragraph.substring(start)); return; }

      float w = 0;
      int i = start;
      int lastSpace = -1;
      while (i < paragraph.length())
      {
        char c = paragraph.charAt(i);
        float cw = measure(paint, String.valueOf(c));
        // a space that does not fit is still the break: the next line does not start with it
        if (c == ' ') { lastSpace = i; }
        if (w + cw > limit && i > start) { break; }
        w += cw;
        i++;
      }

      if (i >= paragraph.length())
      {
        lines.add(paragraph.substring(start));
        return;
      }

      if (lastSpace > start)
      {
        lines.add(paragraph.substring(start, lastSpace));
        start = lastSpace + 1;
      }
      else
      {
        lines.add(paragraph.substring(start, i));
        start = i;
      }
    }
  }

  private void render()
  {
    layout();
    renderStale = false;

    if (textWidth <= 0 || textHeight <= 0)
    {
      if (texture != null)
      {
        SceneManager.getInstance().releaseTexture(texture);
        texture = null;
      }
      return;
    }

    Bitmap bitmap = Bitmap.createBitmap(textWidth, textHeight, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    Paint paint = makePaint();
    Paint stroke = null;
    int edge = border();
    if (edge > 0)
    {
      stroke = makePaint();
      stroke.setStyle(Paint.Style.STROKE);
      stroke.setStrokeWidth(edge * 2);
      stroke.setColor(borderColor);
    }

    float contentWidth = textWidth - 2 * (paddingX + edge);
    Paint.FontMetrics metrics = paint.getFontMetrics();
    for (int i = 0; i < lines.size(); i++)
    {
      float lw = lineWidths.get(i);
      float x = paddingX + edge;
      if (alignment == 1) { x += (contentWidth - lw) / 2; }
      else if (alignment == 2) { x += contentWidth - lw; }
      float top = paddingY + edge + i * lineHeight;

      if (atlasFont != null)
      {
        // the border: the glyphs in the border colour at the border's offsets round the text
        for (int dx = -edge; edge > 0 && dx <= edge; dx += edge)
        {
          for (int dy = -edge; dy <= edge; dy += edge)
          {
            if (dx != 0 || dy != 0) { drawGlyphs(canvas, lines.get(i), x + dx, top + dy, borderColor); }
          }
        }
        drawGlyphs(canvas, lines.get(i), x, top, color);
      }
      else
      {
        float baseline = top - metrics.ascent;
        if (stroke != null) { canvas.drawText(lines.get(i), x, baseline, stroke); }
        canvas.drawText(lines.get(i), x, baseline, paint);
      }
    }

    showBitmap(bitmap);
  }

  /**
   * The glyph pages are multiplied by the tint: white leaves them as they are.
   */
  private void drawGlyphs(Canvas canvas, String line, float x, float top, int tint)
  {
    Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    paint.setColorFilter(new PorterDuffColorFilter(tint, PorterDuff.Mode.MULTIPLY));
    for (int i = 0; i < line.length(); i++)
    {
      Glyph glyph = atlasFont.getGlyph(String.valueOf(line.charAt(i)));
      if (glyph == null) { continue; }

      Bitmap page = atlasFont.getPage(glyph.getPage());
      if (page != null)
      {
        Rect src = new Rect(glyph.getX(), glyph.getY(), glyph.getX() + glyph.getWidth(), glyph.getY() + glyph.getHeight());
        canvas.drawBitmap(page, src, new RectF(x, top, x + glyph.getWidth(), top + glyph.getHeight()), paint);
      }
      x += glyph.getWidth();
    }
  }

  /**
   * The bitmap is drawn again when the font finished loading or the text changed.
   */
  @Override
  public void update()
  {
    super.update();

    if (!fontReady && isFontReady())
    {
      fontReady = true;
      stale();
    }
    if (renderStale) { render(); }
    // the label's new size is seen by its button before this update, so the mark can go now
    dirty = false;
  }

  @Override
  public void onLoad()
  { renderStale = true; }

  @Override
  public void dispose()
  {
    if (style != null)
    {
      EngineState.timedTasks.remove(style);
      style = null;
    }
    super.dispose();
  }
}
