package com.quavador.audio;

import com.quavador.AISampleRate;

/**
 * 录音机接口：a source of mono 16-bit audio that feeds an {@link AIRecordListener}.
 */
public interface IAudioRecord {

    /**
     * @return bytes of audio in the given milliseconds
     */
    int calcAudioSize(int calcMs);

    /**
     * 取消录音
     */
    void cancel();

    int getAudioChannel();

    /**
     * @return bytes per sample
     */
    int getAudioEncoding();

    AISampleRate getSampleRate();

    void release();

    void setAIRecordListener(AIRecordListener recordListener);

    /**
     * @return true when recording has started
     */
    boolean start();

    /**
     * 停止录音
     */
    void stop();
}
