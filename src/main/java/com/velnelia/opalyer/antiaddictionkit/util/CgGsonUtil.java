/*
 * Static front for one Gson, which is thread-safe, so every caller shares it; SharePreferenceUtil
 * uses it to store LoginResult as JSON.
 */
package com.velnelia.opalyer.antiaddictionkit.util;

import com.google.gson.Gson;

/**
 * One shared Gson for the kit.
 */
public final class CgGsonUtil {

    private static final Gson GSON = new Gson();

    private CgGsonUtil() {
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }
}
