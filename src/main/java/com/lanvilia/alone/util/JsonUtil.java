/*
 * Turns JSON text into plain Java collections. parseMap parses the text with org.json, then toMap
 * and toValue recurse into each other: objects become HashMaps, arrays become ArrayLists, and
 * JSONObject.NULL becomes null. Strings, numbers and booleans stay as org.json parsed them.
 */
package com.lanvilia.alone.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class JsonUtil {
    private JsonUtil() {
    }

    /**
     * Parses a JSON object into HashMaps (nested objects too) and ArrayLists; null for null or
     * unparsable text.
     */
    public static HashMap<String, Object> parseMap(String json) {
        if (json == null) {
            return null;
        }
        try {
            return toMap(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    private static HashMap<String, Object> toMap(JSONObject object) throws JSONException {
        HashMap<String, Object> map = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toValue(object.get(key)));
        }
        return map;
    }

    private static Object toValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.get(i)));
            }
            return list;
        }
        // For example {"a":[1,null,{"b":true}]} yields {a=[1, null, {b=true}]}.
        return value == JSONObject.NULL ? null : value;
    }
}
