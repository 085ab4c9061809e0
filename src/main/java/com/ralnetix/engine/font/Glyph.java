package com.ralnetix.engine.font;

/**
 * Where one character sits in an atlas font: its page and its rect on that page. The fields are
 * stored narrowed; the getters read them back unsigned.
 */
public class Glyph {

    public final byte page;
    public final short x, y;
    public final byte width, height;

    public Glyph(byte page, short x, short y, byte width, byte height) {
        this.page = page;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getPage() {
        return page & 0xFF;
    }

    public int getX() {
        return x & 0xFFFF;
    }

    public int getY() {
        return y & 0xFFFF;
    }

    public int getWidth() {
        return width & 0xFF;
    }

    public int getHeight() {
        return height & 0xFF;
    }
}
