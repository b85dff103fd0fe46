/*
 * Holds the request for the resource engine and serialises it to the JSON string that
 * ResEngine.start passes to start2. The JSON has server params, an app section with the user id,
 * the request object, an extra section with callback_type, and an audio section. It can be built
 * empty, taking the user id from the context or a placeholder, or parsed from JSON whose keys
 * mirror that output.
 */
package com.quavador.res;

import com.quavador.AIEngineConfig;
import com.quavador.common.JSONUtil;
import com.quavador.common.Util;
import com.quavador.param.AudioParams;
import com.quavador.param.BaseRequestParams;
import com.quavador.param.ServerParams;
import com.quavador.param.UserParams;

import org.json.JSONException;
import org.json.JSONObject;

public class ResParams extends BaseRequestParams {
    public static final String KEY_EXTRA = "extra";

    private ServerParams serverParams = new ServerParams();
    private UserParams appParams = new UserParams();

    private AudioParams audioParams = new AudioParams();

    /**
     * Falls back to the placeholder "unknown_user_id" when there is no context; ResEngine.start
     * later replaces it.
     */
    public ResParams() {
        if (AIEngineConfig.getContext() != null) {
            setUserId(Util.getUserId(AIEngineConfig.getContext()));

        } else {
            setUserId("unknown_user_id");
        }
    }

    /**
     * Only coreProvideType, which defaults to "cloud", app.userId, request, extra.callback_type
     * and audio.audioType are read. An absent callback_type gives 0. A parse error is printed, and
     * any fields set before it are kept.
     */
    public ResParams(String json) {
        try {
            JSONObject js = new JSONObject(json);
            String coreType = js.optString("coreProvideType", "cloud");
            setType(coreType);

            if (js.has("app")) {
                setUserId(js.getJSONObject("app").optString("userId", "unknown_user_id"));
            }

            if (js.has("request")) {
                request = js.getJSONObject("request");
            }

            if (js.has("extra")) {
                setCallbackType(js.getJSONObject("extra").optInt("callback_type"));
            }

            if (js.has("audio")) {
                audioParams.setAudioType(js.getJSONObject("audio").optString("audioType"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public UserParams getAppParams() {
        return appParams;
    }

    public ServerParams getServerParams() {
        return serverParams;
    }

    public String getType() {
        return serverParams.getType();
    }

    public String getUserId() {
        return appParams.getUserId();
    }

    public void setType(String type) {
        serverParams.setType(type);
    }

    public void setUserId(String userId) {
        appParams.setUserId(userId);
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        // Server params are written without a key of their own, unlike the app, request, extra and
        // audio sections.
        JSONUtil.putQuietly(json, serverParams.getJson());
        JSONUtil.putQuietly(json, "app", appParams.getJson());
        JSONUtil.putQuietly(json, "request", request);

        JSONObject extra = new JSONObject();
        // The extra section is always written, even when the callback type was never set.
        JSONUtil.putQuietly(extra, "callback_type", getCallbackType());

        JSONUtil.putQuietly(json, KEY_EXTRA, extra);

        JSONUtil.putQuietly(json, "audio", audioParams.getJson());
        return json;
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }

}
