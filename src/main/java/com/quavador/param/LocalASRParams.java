/*
 * Parameters for on-device speech recognition: native type, the local ASR callback type and core
 * type cn.asr.rec.
 */
package com.quavador.param;

import com.quavador.AIEngine;
import com.quavador.speech.SpeechParams;

/**
 * 本地语音识别参数{@link SpeechParams}
 *
 */
public class LocalASRParams extends SpeechParams {

    public LocalASRParams() {
        setType("native");
        setCallbackType(AIEngine.aiengine_callback.CB_TYPE_LOCAL_ASR);
        setCoreType("cn.asr.rec");
    }

}
