package com.quavador;

/**
 * 音频采样率
 */
public enum AISampleRate {

    SAMPLE_RATE_16K(16000);

    private final int value;

    AISampleRate(int value) {
        this.value = value;
    }

    /**
     * @return samples per second, e.g. 16000
     */
    public int getValue() {
        return value;
    }
}
