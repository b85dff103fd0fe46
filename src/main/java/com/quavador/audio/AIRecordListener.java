package com.quavador.audio;

/**
 * 录音回调接口
 */
public interface AIRecordListener {

    void onRecordStarted();

    /**
     * @param buffer audio; only the first len bytes are valid, and the array may be reused
     * @param len    bytes read, or a negative AudioRecord error code
     */
    void onBufferReceived(byte[] buffer, int len);

    void onRecordStopped();

    void onException(Exception e);
}
