package com.quavador.speech;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.EngineListener;

import java.util.Map;

/**
 * 语音引擎回调接口
 */
public interface SpeechListener extends EngineListener {

    /**
     * 检测到用户开始说话
     */
    void onBeginningOfSpeech();

    /**
     * 音量变化
     *
     * @param rmsdB the level of the fed audio
     */
    void onRmsChanged(float rmsdB);

    void onError(AIError error);

    /**
     * 录音已开始，可以说话
     */
    void onReadyForSpeech(SpeechReadyInfo info);

    void onResults(AIResult result);

    /**
     * @param buffer    录音数据
     * @param timestamp ms since recording started
     */
    void onBufferReceived(byte[] buffer, long timestamp);

    void onEvent(int type, Map params);

    /**
     * 检测到用户停止说话
     */
    void onEndOfSpeech();
}
