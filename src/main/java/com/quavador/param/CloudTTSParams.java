/*
 * Cloud speech-synthesis parameters: the TTS parameters plus an AudioParams block sent under the
 * key audio. Defaults are mp3 output, type cloud, the Chinese sentence core type and the response
 * callback type, and setTTSLanguage switches the core type.
 */
package com.quavador.param;

import com.quavador.AIEngine;
import com.quavador.common.AIConstant;
import com.quavador.common.JSONUtil;
import com.quavador.tts.TTSParams;

import org.json.JSONObject;

/**
 * 云端TTS参数设置{@link TTSParams}
 *
 */
public class CloudTTSParams extends TTSParams {

    public static final String TTS_AUDIO_TYPE = "mp3";
    /**
     * syn type for en
     */
    public static final String CORE_TYPE_EN = "en.syn";
    /**
     * sent type for cn
     */
    public static final String CORE_TYPE_CN_SENT = "cn.sent.syn";
    /**
     * Set to mp3 by the constructor; callers can change it through getAudioParams.
     */
    private AudioParams audioParams = new AudioParams();
    private String refText;

    public CloudTTSParams() {
        audioParams.setAudioType(TTS_AUDIO_TYPE);
        setType("cloud");
        setCoreType(CORE_TYPE_CN_SENT);
        // default callback type
        setCallbackType(AIEngine.aiengine_callback.CB_TYPE_RESPONSE);
    }

    /**
     * @return {@link #audioParams}
     */
    public AudioParams getAudioParams() {
        return audioParams;
    }

    /**
     * @return the audio type of {@link #audioParams}
     */
    public String getAudioType() {
        return audioParams.getAudioType();
    }

    /**
     * 获取参考文本
     */
    @Override
    public String getRefText() {
        return refText;
    }

    @Override
    public void setRefText(String refText) {
        this.refText = refText;
        // Written to the inherited paramsJson as well as the field, so the text reaches the
        // serialized request.
        JSONUtil.putQuietly(paramsJson, "refText", refText);
    }


    public void setTTSLanguage(int language) {
        switch (language) {
            case AIConstant.CN_TTS:
                setCoreType(CloudTTSParams.CORE_TYPE_CN_SENT);
                break;
            case AIConstant.EN_TTS:
                setCoreType(CloudTTSParams.CORE_TYPE_EN);
                break;
            // Any language other than EN_TTS, CN_TTS included, falls back to Chinese sentence
            // synthesis.
            default:
                setCoreType(CloudTTSParams.CORE_TYPE_CN_SENT);
        }
    }

    @Override
    public JSONObject toJSON() {
        final JSONObject json = super.toJSON();
        // The audio block is added to the parent's JSON on every call.
        JSONUtil.putQuietly(json, "audio", audioParams.getJson());
        return json;
    }

}
