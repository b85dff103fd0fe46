/*
 * Lets a caller override only the callbacks it needs: each of the nine methods, including onInit
 * from EngineListener, has an empty body, so an event with no override is dropped.
 */
package com.quavador.speech;

import com.quavador.AIError;
import com.quavador.AIResult;

import java.util.Map;

/**
 * A {@link SpeechListener} whose methods do nothing; override the ones you need.
 */
public class BaseSpeechListener implements SpeechListener {

    @Override
    public void onInit(int status) {
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    /**
     * An error reaching a subclass that does not override this is silently ignored.
     */
    @Override
    public void onError(AIError error) {
    }

    @Override
    public void onReadyForSpeech(SpeechReadyInfo info) {
    }

    @Override
    public void onResults(AIResult result) {
    }

    @Override
    public void onBufferReceived(byte[] buffer, long timestamp) {
    }

    @Override
    public void onEvent(int type, Map params) {
    }

    @Override
    public void onEndOfSpeech() {
    }
}
