package com.jalrolix.mocha.helper;

import com.jalrolix.mocha.log.AppLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {

    /**
     * Returns -1 unless the input parses and has both "code" and "desc". For example, {"code":200}
     * gives -1 because "desc" is missing.
     */
    public static int getResponseCode(String input) {
        int responseCode = -1;
        try {
            JSONObject json = new JSONObject(input);
            if (json.has("code") && json.has("desc")) {
                responseCode = json.getInt("code");
            }
        } catch (Exception e) {
            AppLogger.error("JSONHelper", "getResponseCodeFromJSON", e);
        }
        return responseCode;
    }

    /**
     * Reads an int value from the JSON object.
     * 
     * @param json
     *            Json
     * @param key
     *            Key
     * @param defaultValue
     *            Default value
     * @return the value, or the default value if it cannot be read
     */
    public static int getIntFromJson(JSONObject json, String key, int defaultValue) {
        // Only a JSONException falls back to defaultValue, which covers a missing key or a non-int
        // value.
        int result = defaultValue;
        try {
            result = json.getInt(key);
        } catch (JSONException e) {
        }
        return result;
    }

    public static int getInt(JSONObject json, String key, int defaultValue) {
        return getIntFromJson(json, key, defaultValue);
    }
}
