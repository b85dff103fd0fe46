package com.quavador;

/**
 * The in-process speech engine's name for {@link SpeechEngine}; it adds nothing.
 */
public interface Engine extends SpeechEngine {
}
