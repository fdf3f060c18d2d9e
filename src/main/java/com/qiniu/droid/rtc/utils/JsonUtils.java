package com.qiniu.droid.rtc.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    /**
     * Puts the value, logging instead of throwing when JSON refuses it (a NaN, say).
     */
    public static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            // A refused value is only logged, so the caller gets no error and cannot tell.
            Logger.error("JSON put " + key + ": " + e.getMessage());
        }
    }
}
