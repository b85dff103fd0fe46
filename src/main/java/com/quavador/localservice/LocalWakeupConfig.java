/*
 * Configures local wake-up under core type cn.wakeup, filling the inherited JSON with defaults
 * that callers can change. Each setter writes its key straight into config, and stopOnWakeup is
 * also kept in a field so it can be read back.
 */
package com.quavador.localservice;

import com.quavador.AISampleRate;
import com.quavador.common.JSONUtil;

/**
 * 本地唤醒配置{@link BaseLocalConfig}
 *
 */

public class LocalWakeupConfig extends BaseLocalConfig {

    public static final String KEY_USE_WAV_CACHE = "useWavCache";
    public static final int USE_WAV_CACHE = 1;
    public static final int NOT_USE_WAV_CACHE = 0;

    public static final String KEY_WAKE_UP_RET_MODE = "wakeupRetMode";
    public static final int WAKE_UP_RET_MODE_1 = 1;
    public static final int WAKE_UP_RET_MODE_2 = 2;
    public static final String KEY_STOP_AUDIO_ON_WAKEUP = "stopOnWakeup";

    /**
     * Defaults are result mode 1, no wav cache, 16 kHz and stopping audio on wake-up.
     */
    public LocalWakeupConfig() {
        setCoreType("cn.wakeup");
        setWakeUpRetMode(WAKE_UP_RET_MODE_1);
        setUseWavCache(NOT_USE_WAV_CACHE);
        setSampleRate(AISampleRate.SAMPLE_RATE_16K);
        setStopAudioOnWakeUpSuccess(true);
    }

    /**
     * Java sets this field before the constructor body runs, so the setter call in the constructor
     * is what decides its final value.
     */
    private boolean stopAudioOnWakeUp = true;

    /**
     * Whether to use the cache
     *
     * @param isUseWavCache
     */
    protected final void setUseWavCache(int isUseWavCache) {
        // Protected final so the combined wake-up and ASR config in this package can switch the
        // cache on; it takes USE_WAV_CACHE or NOT_USE_WAV_CACHE.
        JSONUtil.putQuietly(config, KEY_USE_WAV_CACHE, isUseWavCache);
    }

    /**
     * 是否停止录音
     *
     * @return
     */
    public boolean isStopAudioOnWakeUpSuccess() {
        return stopAudioOnWakeUp;
    }

    public void setNetBinFile(String filePath) {
        JSONUtil.putQuietly(config, "netBinFile", filePath);
    }

    public void setSampleRate(AISampleRate sampleRate) {
        JSONUtil.putQuietly(config, "sampleRate", sampleRate.getValue());
    }

    /**
     * Whether to stop recording when wakeup result is obtained <br/>
     *
     * @param stopAudioOnWakeUp
     */
    public void setStopAudioOnWakeUpSuccess(boolean stopAudioOnWakeUp) {
        // Field and JSON are set together so that isStopAudioOnWakeUpSuccess matches what is sent.
        this.stopAudioOnWakeUp = stopAudioOnWakeUp;
        JSONUtil.putQuietly(config, KEY_STOP_AUDIO_ON_WAKEUP, stopAudioOnWakeUp);
    }

    /**
     * Sets the wakeup result mode <br/>
     *
     * @param mode
     */
    public void setWakeUpRetMode(int mode) {
        JSONUtil.putQuietly(config, KEY_WAKE_UP_RET_MODE, mode);
    }

}
