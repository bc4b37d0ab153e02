package com.dornelor.utility;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {

    /**
     * Builds an object from keys and values given in turn, e.g. ("a", "1", "b", "2") gives
     * {"a":"1","b":"2"}. Returns null for an odd count or a null key.
     */
    public static JSONObject getJSONObject(String... keyValuePairs) {
        if (keyValuePairs == null || keyValuePairs.length % 2 != 0) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject();
            for (int i = 0; i < keyValuePairs.length; i += 2) {
                // A repeated key keeps the last value; a null value leaves the key out; a null key
                // throws, returning null.
                jsonObject.put(keyValuePairs[i], keyValuePairs[i + 1]);
            }
            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
