package com.quavador.assistant.wx;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
