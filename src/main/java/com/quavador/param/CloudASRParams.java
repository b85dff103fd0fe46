package com.quavador.param;

import com.quavador.AIEngine;
import com.quavador.common.JSONUtil;
import com.quavador.speech.SpeechParams;

import org.json.JSONObject;

/**
 * 云端语音识别参数{@link SpeechParams}
 *
 */
public class CloudASRParams extends SpeechParams {

    /**
     * Extra request keys; toJSON merges them into "request".
     */
    protected JSONObject paramsJson = new JSONObject();

    /**
     * Cloud recognition with callback type 8.
     */
    public CloudASRParams() {
        setType("cloud");
        setCoreType("cn.asr.rec");
        setCallbackType(AIEngine.aiengine_callback.CB_TYPE_CLOUD_ASR);
    }

    @Override
    public JSONObject toJSON() {
        JSONUtil.putQuietly(request, paramsJson);
        return super.toJSON();
    }

}
