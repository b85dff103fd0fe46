package com.quavador.param;

import com.quavador.AIEngine;
import com.quavador.speech.SpeechParams;

/**
 * 本地唤醒参数{@link SpeechParams}
 *
 */
public class LocalWakeupParams extends SpeechParams {

    /**
     * Native wakeup with callback type 5. VAD is off and there is no time limit, so the engine
     * keeps listening after a weak result.
     */
    public LocalWakeupParams() {
        setType("native");
        setCoreType("cn.wakeup");
        setCallbackType(AIEngine.aiengine_callback.CB_TYPE_RESP_WAKE_UP);
        setVadEnable(false);
        setMaxSpeechTimeS(0);
    }

}
