package com.ralnetix.engine.assets;

import java.security.MessageDigest;
import java.util.HashMap;

/**
 * Keeps written file contents in memory under their SHA-1 (hex), so a later read can skip the
 * disk. AssetRegistry.clearCache and releaseAll empty it.
 */
public class AssetCache {

    private static AssetCache instance;

    private final HashMap<String, byte[]> entries = new HashMap<String, byte[]>();

    public static synchronized AssetCache getInstance() {
        if (instance == null) {
            instance = new AssetCache();
        }
        return instance;
    }

    /** Returns the key the content is kept under. */
    public synchronized String cache(byte[] content) {
        String key = digest(content);
        entries.put(key, content);
        return key;
    }

    public synchronized byte[] get(String key) {
        return entries.get(key);
    }

    public synchronized void clear() {
        entries.clear();
    }

    private static String digest(byte[] content) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(content);
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

}
