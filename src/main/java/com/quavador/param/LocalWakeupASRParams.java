/*
 * Parameters for combined on-device wake-up and recognition: native type, core type cn.wakeupasr,
 * its own callback type, VAD off and a maximum speech time of 0.
 */
package com.quavador.param;

import com.quavador.AIEngine;
import com.quavador.speech.SpeechParams;

/**
 * 本地语音识别与唤醒连用的参数{@link SpeechParams}
 *
 */
public class LocalWakeupASRParams extends SpeechParams{

    public LocalWakeupASRParams(){

        setCallbackType(AIEngine.aiengine_callback.CB_TYPE_RESP_WAKEUP_ASR);
        setType("native");
        setCoreType("cn.wakeupasr");
        setVadEnable(false);
        super.setMaxSpeechTimeS(0);

    }

}
