package com.ralnetix.engine.font;

import android.graphics.Typeface;

import com.ralnetix.engine.core.ActionCallback;
import com.ralnetix.engine.core.EngineState;
import com.ralnetix.engine.util.AssetRegistry;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;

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
        EngineState.preload(new String[] { name }, new ActionCallback() {
            @Override
            public void onResult(JSONObject result) {
                if (loaded || (result != null && result.optDouble("process", 1) < 1)) {
                    return;
                }
                typeface = readTypeface(name);
                finishLoad();
            }
        }, 1);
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
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(data);
            } finally {
                out.close();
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
