package com.quavador.common;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * JSON helpers that log instead of throwing.
 */
public class JSONUtil {

    public static final String TAG = JSONUtil.class.getName();

    /**
     * A null value removes the key, as JSONObject.put does.
     */
    public static void putQuietly(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            Log.w(TAG, "put " + key + ": " + e.getMessage());
        }
    }

    /**
     * Copies every key of from into into, replacing keys already there.
     */
    public static void putQuietly(JSONObject into, JSONObject from) {
        if (from == null) {
            return;
        }
        Iterator<String> keys = from.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            putQuietly(into, key, from.opt(key));
        }
    }
}
