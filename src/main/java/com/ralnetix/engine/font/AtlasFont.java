/*
 * Holds glyph records keyed by string and page bitmaps, with the line height set once in the
 * constructor. loadSources preloads the page images through Font.preload and replaces the page
 * array once the load completes, so getPage returns null before that or for an index out of range.
 */
package com.ralnetix.engine.font;

import android.graphics.Bitmap;

import com.ralnetix.engine.util.AssetRegistry;

import java.util.HashMap;

/**
 * A bitmap font: glyph records by character, drawn from page images.
 */
public class AtlasFont extends Font {

    private final HashMap<String, Glyph> glyphs;
    private Bitmap[] pages = new Bitmap[0];
    private int lineHeight;

    public AtlasFont(HashMap<String, Glyph> glyphs) {
        this.glyphs = glyphs;
        for (Glyph glyph : glyphs.values()) {
            // Takes the tallest glyph, so heights 12 and 18 give 18; an empty map leaves 0.
            lineHeight = Math.max(lineHeight, glyph.getHeight());
        }
    }

    /**
     * The names are the page images, in page order.
     */
    @Override
    public void loadSources(final String[] names) {
        preload(names, () -> {
            Bitmap[] loadedPages = new Bitmap[names.length];
            for (int i = 0; i < names.length; i++) {
                loadedPages[i] = AssetRegistry.getInstance().loadBitmap(names[i]);
            }
            // Swapping in the whole array means getPage never sees a partly filled one.
            pages = loadedPages;
        });
    }

    public Glyph getGlyph(String key) {
        return glyphs.get(key);
    }

    public Bitmap getPage(int page) {
        return page >= 0 && page < pages.length ? pages[page] : null;
    }

    public int getLineHeight() {
        return lineHeight;
    }
}
