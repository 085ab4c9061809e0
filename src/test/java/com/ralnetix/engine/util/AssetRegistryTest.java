/*
 * Robolectric tests of AssetRegistry's naming and lookup rules. The first test covers how storage
 * names are encoded into file names in the save folder, how writes append or replace, what listing
 * hides, and the fallback folder when saveLoadPath is empty. The second covers the order in which
 * readBytes looks for a name (cached bytes, game root, storage, then packaged assets) and how
 * deleteFile and releaseAll change that order. Both set static EngineState paths and clear them at
 * the end.
 */
package com.ralnetix.engine.util;

import static org.junit.Assert.*;

import android.app.Activity;

import com.engine.core.resource.AssetManager;
import com.ralnetix.engine.core.EngineState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AssetRegistryTest {

    private static String text(byte[] data) {
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    private static void put(File dir, String name, String text) throws Exception {
        Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void storageNamesMapToOneFolder() throws Exception {
        AssetRegistry reg = AssetRegistry.getInstance();
        File dir = Files.createTempDirectory("save").toFile();
        EngineState.saveLoadPath = dir.getPath();
        // The name is form-encoded: the slash becomes %2F, the space +, and the percent sign %25.
        assertEquals(new File(dir, "a%2Fb+c%25").getAbsolutePath(), reg.getStoragePath("a/b c%"));
        assertTrue(reg.writeText(reg.getStoragePath("a/b c%"), "one", false, true));
        // With the third argument true, the text is appended, giving "one+two".
        assertTrue(reg.writeText(reg.getStoragePath("a/b c%"), "+two", true, false));
        assertTrue(reg.writeText(reg.getStoragePath("z"), "", false, true));
        // A file whose name starts with %tmp- is not listed; the other names come back decoded.
        put(dir, "%tmp-z", "");
        assertArrayEquals(new String[] {"a/b c%", "z"}, reg.listFiles());
        assertEquals("one+two", reg.readText("a/b c%"));
        assertTrue(reg.deleteFile("a/b c%", true));
        // After deletion, reading the name gives an empty string rather than null.
        assertEquals("", reg.readText("a/b c%"));
        EngineState.saveLoadPath = "";
        EngineState.activity = Robolectric.buildActivity(Activity.class).get();
        // With saveLoadPath empty, storage falls back to SaveLoad_1 under the app's files
        // directory.
        assertEquals(new File(EngineState.activity.getFilesDir(), "SaveLoad_1/z").getAbsolutePath(), reg.getStoragePath("z"));
    }

    @Test
    public void namesResolveMemoryThenGameRootThenStorageThenPackagedAssets() throws Exception {
        AssetRegistry reg = AssetRegistry.getInstance();
        File root = Files.createTempDirectory("game").toFile();
        File save = Files.createTempDirectory("save").toFile();
        EngineState.gameRootPath = root.getPath();
        EngineState.saveLoadPath = save.getPath();
        put(root, "x.txt", "root");
        put(save, "x.txt", "saved");
        put(save, "y.txt", "saved y");
        EngineState.activity = Robolectric.buildActivity(Activity.class).get();
        AssetManager.getInstance().loadAssets();
        // The ?v= query is ignored, and the game root copy wins over the storage copy.
        assertEquals("root", text(reg.readBytes("x.txt?v=2")));
        assertEquals("saved y", text(reg.readBytes("y.txt")));
        // A leading slash and a query are both ignored when the name is found among the packaged
        // assets.
        assertTrue(text(reg.readBytes("/js/main.js?v=1")).contains("startRun"));
        reg.cacheBytes("x.txt", "memory".getBytes(StandardCharsets.UTF_8));
        assertTrue(reg.isLoaded("x.txt"));
        assertEquals("memory", text(reg.readBytes("x.txt")));
        // Deleting with false drops both the cached bytes and the game root file, which uncovers
        // the storage copy.
        assertTrue(reg.deleteFile("x.txt", false));
        assertFalse(reg.isLoaded("x.txt") || new File(root, "x.txt").exists());
        assertEquals("saved", text(reg.readBytes("x.txt")));
        reg.releaseAll();
        // After releaseAll, packaged assets loaded by loadAssets are no longer found.
        assertNull(reg.readBytes("js/main.js"));
        EngineState.saveLoadPath = EngineState.gameRootPath = "";
    }
}
