package com.ralnetix.engine.util;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.ralnetix.engine.assets.AssetCache;
import com.ralnetix.engine.core.EngineState;
import com.tds.common.io.IoUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Files and assets by name. A name resolves to, in order: what was loaded into memory (preload,
 * loadFiles, captures), a plain file (an absolute path, then under EngineState.gameRootPath, then
 * in the storage folder), then the app's packaged assets. A "?..." suffix is ignored on disk and in
 * the packaged assets.
 *
 * Storage (SAL_setStorage and friends) lives in one folder: EngineState.saveLoadPath, else
 * "SaveLoad_1" in the app's files folder. A script name maps to the file name
 * URLEncoder.encode(name, UTF-8), so "a/b c" is stored as "a%2Fb+c" and listed back as "a/b c".
 */
public class AssetRegistry {

    /** Prefix of the temporary file a safe write renames into place; URLEncoder never makes "%t". */
    private static final String TEMP_PREFIX = "%tmp-";

    private static AssetRegistry instance;

    private final ConcurrentHashMap<String, byte[]> loaded = new ConcurrentHashMap<String, byte[]>();
    private volatile android.content.res.AssetManager packagedAssets;

    public static synchronized AssetRegistry getInstance() {
        if (instance == null) {
            instance = new AssetRegistry();
        }
        return instance;
    }

    /** Set by com.engine.core.resource.AssetManager.loadAssets(). */
    public void setPackagedAssets(android.content.res.AssetManager assets) {
        packagedAssets = assets;
    }

    /** True once the name was loaded into memory (preload, loadFiles, saveBitmap). */
    public boolean isLoaded(String name) {
        return name != null && loaded.containsKey(name);
    }

    /** Keeps data in memory under name; isLoaded(name) is then true. */
    public void cacheBytes(String name, byte[] data) {
        if (name == null || data == null) return;
        loaded.put(name, data);
    }

    /** The bytes name resolves to, or null. */
    public byte[] readBytes(String name) {
        if (name == null || name.length() == 0) return null;
        byte[] data = loaded.get(name);
        if (data != null) return data;
        String path = getFilePath(name);
        if (path != null) {
            try {
                return readFile(new File(path));
            } catch (IOException e) {
                return null;
            }
        }
        android.content.res.AssetManager assets = packagedAssets;
        if (assets == null) return null;
        try {
            InputStream in = assets.open(assetName(name));
            try {
                return readAll(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The absolute path of the plain file name resolves to (the path itself when absolute, then
     * under the game root, then in the storage folder), or null.
     */
    public String getFilePath(String name) {
        if (name == null || name.length() == 0) return null;
        String plain = stripQuery(name);
        File file = new File(plain);
        if (file.isAbsolute()) {
            return file.isFile() ? file.getAbsolutePath() : null;
        }
        String root = EngineState.gameRootPath;
        if (root != null && root.length() > 0) {
            file = new File(root, plain);
            if (file.isFile()) return file.getAbsolutePath();
        }
        file = new File(getStoragePath(name));
        return file.isFile() ? file.getAbsolutePath() : null;
    }

    /** The packaged asset's descriptor, or null when there is none (or it is stored compressed). */
    public AssetFileDescriptor openAssetFd(String name) {
        android.content.res.AssetManager assets = packagedAssets;
        if (assets == null || name == null || name.length() == 0) return null;
        try {
            return assets.openFd(assetName(name));
        } catch (IOException e) {
            return null;
        }
    }

    public Bitmap loadBitmap(String name) {
        byte[] data = readBytes(name);
        if (data == null || data.length == 0) return null;
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /** JPEG at the given quality, Base64 without line breaks. */
    public String toBase64(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** Encodes the bitmap and keeps it in memory under key, readable back by name. */
    public void saveBitmap(String key, Bitmap bitmap, Bitmap.CompressFormat format) {
        if (bitmap == null) return;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, 90, out);
        cacheBytes(key, out.toByteArray());
    }

    /**
     * Writes data to the file at path, creating its folders. append adds to the end; safe writes a
     * temporary file beside it first and renames it into place, so an interrupted write never
     * leaves a cut file. Returns false when the write failed.
     */
    public boolean saveBytes(String path, byte[] data, boolean append, boolean safe) {
        File file = new File(path);
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.exists()) dir.mkdirs();
        if (append || !safe) {
            return writeFile(file, data, append);
        }
        File temp = new File(dir, TEMP_PREFIX + file.getName());
        if (!writeFile(temp, data, false)) return false;
        if (temp.renameTo(file)) return true;
        // Some file systems do not replace on rename.
        file.delete();
        return temp.renameTo(file);
    }

    public boolean writeText(String path, String content, boolean append, boolean safe) {
        String text = content == null ? "" : content;
        return saveBytes(path, text.getBytes(StandardCharsets.UTF_8), append, safe);
    }

    /** The storage file of a script name as text, "" when there is none. */
    public String readText(String name) {
        try {
            return new String(readFile(new File(getStoragePath(name))), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * storage true deletes the storage file of a script name; false deletes the plain file name
     * resolves to. The in-memory copy goes too.
     */
    public boolean deleteFile(String name, boolean storage) {
        if (name == null) return false;
        loaded.remove(name);
        String path = storage ? getStoragePath(name) : getFilePath(name);
        return path != null && new File(path).delete();
    }

    /** The script names in the storage folder, sorted. */
    public String[] listFiles() {
        File[] files = getStorageDir().listFiles();
        if (files == null) return new String[0];
        List<String> names = new ArrayList<String>();
        for (File file : files) {
            if (!file.isFile() || file.getName().startsWith(TEMP_PREFIX)) continue;
            try {
                names.add(URLDecoder.decode(file.getName(), "UTF-8"));
            } catch (Exception e) {
                names.add(file.getName());
            }
        }
        String[] ret = names.toArray(new String[0]);
        Arrays.sort(ret);
        return ret;
    }

    /** The absolute path a script storage name is kept at. */
    public String getStoragePath(String name) {
        String fileName;
        try {
            fileName = URLEncoder.encode(name == null ? "" : name, "UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return new File(getStorageDir(), fileName).getAbsolutePath();
    }

    /** Drops what was loaded into memory. */
    public void clearCache() {
        loaded.clear();
        AssetCache.getInstance().clear();
    }

    /** Drops everything, including the packaged assets until loadAssets() runs again. */
    public void releaseAll() {
        clearCache();
        packagedAssets = null;
    }

    private File getStorageDir() {
        String path = EngineState.saveLoadPath;
        if (path != null && path.length() > 0) return new File(path);
        if (EngineState.activity != null) return new File(EngineState.activity.getFilesDir(), "SaveLoad_1");
        return new File(System.getProperty("java.io.tmpdir"), "SaveLoad_1");
    }

    private static String stripQuery(String name) {
        int q = name.indexOf('?');
        return q >= 0 ? name.substring(0, q) : name;
    }

    private static String assetName(String name) {
        String plain = stripQuery(name);
        while (plain.startsWith("/")) plain = plain.substring(1);
        if (plain.startsWith("./")) plain = plain.substring(2);
        return plain;
    }

    private static boolean writeFile(File file, byte[] data, boolean append) {
        try {
            OutputStream out = new FileOutputStream(file, append);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static byte[] readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        IoUtils.copyStream(in, out);
        return out.toByteArray();
    }

}
