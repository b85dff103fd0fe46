package com.quavador.common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a recognition result such as {"result":{"rec":"打开微信"}}.
 */
public class JSONResultParser {

    public static final String TAG = JSONResultParser.class.getName();

    private JSONObject result;

    public JSONResultParser(String json) {
        if (json != null) {
            try {
                result = new JSONObject(json).optJSONObject(AIConstant.RESULT_KEY);
            } catch (JSONException e) {
                Log.w(TAG, "not a result: " + json);
            }
        }
    }

    /**
     * @return the recognized text, or "" when there is none
     */
    public String getRec() {
        return result == null ? "" : result.optString("rec");
    }
}
