/*
 * Audio format settings kept both in typed fields and in a JSON object that mirrors them, which
 * toString and getJson expose for a request. The constructor fixes channel 1 and sampleBytes 2 and
 * defaults to wav at 16 kHz.
 */
package com.quavador.param;

import com.quavador.AISampleRate;
import com.quavador.common.JSONUtil;

import org.json.JSONObject;

/**
 * 语音音频参数
 *
 */

public final class AudioParams {

    /**
     * 音频类型
     */
    private String audioType;
    /**
     * 压缩质量
     */
    private int complexity;
    /**
     * 压缩方式
     */
    private String compress;
    /**
     * 采样率
     */
    private AISampleRate sampleRate;
    /**
     * 配置的json格式
     */
    private JSONObject json = new JSONObject();

    public AudioParams() {
        // channel and sampleBytes have no setters here, so they stay at mono and 2 bytes unless
        // the JSON is edited through getJson.
        JSONUtil.putQuietly(json, "channel", 1);
        setAudioType("wav");
        JSONUtil.putQuietly(json, "sampleBytes", 2);
        setSampleRate(AISampleRate.SAMPLE_RATE_16K);
    }

    /**
     * @return {@link #audioType}
     */
    public final String getAudioType() {
        return audioType;
    }

    /**
     * Sets the audio type
     *
     * @param audioType
     */
    public final void setAudioType(String audioType) {
        this.audioType = audioType;
        JSONUtil.putQuietly(json, "audioType", audioType);
    }

    /**
     * @return {@link #compress}
     */
    public final String getCompress() {
        return compress;
    }

    /**
     * Sets the compress method
     *
     * @param compress
     */
    public final void setCompress(String compress) {
        this.compress = compress;
        JSONUtil.putQuietly(json, "compress", compress);
    }

    /**
     * @return {@link #complexity}
     */
    public final int getComplexity() {
        return complexity;
    }

    /**
     * 压缩质量
     *
     * @param complexity 质量
     */
    public final void setComplexity(int complexity) {
        // complexity reads 0 from the field before this is called, but the key is absent from the
        // JSON until then.
        this.complexity = complexity;
        JSONUtil.putQuietly(json, "complexity", complexity);
    }

    /**
     * @return {@link #sampleRate}
     */
    public final AISampleRate getSampleRate() {
        return sampleRate;
    }

    /**
     * 采样率
     *
     * @param sampleRate
     */
    public final void setSampleRate(AISampleRate sampleRate) {
        this.sampleRate = sampleRate;
        // Stores the rate's numeric value, not the enum.
        JSONUtil.putQuietly(json, "sampleRate", sampleRate.getValue());
    }

    /**
     * 质量设置
     *
     * @param quality
     */
    public final void setQuality(int quality) {
        // quality goes only into the JSON; it has no field or getter.
        JSONUtil.putQuietly(json, "quality", quality);
    }

    /**
     * @return {@link #json}
     */
    public final JSONObject getJson() {
        // Returns the live object, so changes made to it also show up in toString.
        return json;
    }

    @Override
    public final String toString() {
        return json.toString();
    }
}
