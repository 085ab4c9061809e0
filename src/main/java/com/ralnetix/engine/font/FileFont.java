package com.ralnetix.engine.font;

import android.graphics.Typeface;

import com.ralnetix.engine.core.EngineState;
import com.ralnetix.engine.util.AssetRegistry;

import java.io.File;

/**
 * A font from a .ttf/.otf file. Typeface reads fonts from files only, so the bytes are copied
 * into the app's cache folder first.
 */
public class FileFont extends Font {

    private Typeface typeface;

    /**
     * Only the first name is used. The load counts as finished even when the file gives no
     * typeface; text then keeps the default one.
     */
    @Override
    public void loadSources(String[] names) {
        if (names == null || names.length <= 0) {
            return;
        }
        final String name = names[0];
        preload(new String[] { name }, () -> typeface = readTypeface(name));
    }

    private Typeface readTypeface(String name) {
        byte[] data = AssetRegistry.getInstance().readBytes(name);
        if (data == null) {
            System.out.println("font missing: " + name);
            return null;
        }
        try {
            File dir = EngineState.activity != null ? EngineState.activity.getCacheDir() : null;
            File file = File.createTempFile("font", ".ttf", dir);
            file.deleteOnExit();
            if (!AssetRegistry.getInstance().saveBytes(file.getPath(), data, false, false)) {
                return null;
            }
            return Typeface.createFromFile(file);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public Typeface getTypeface() {
        return typeface;
    }
}
