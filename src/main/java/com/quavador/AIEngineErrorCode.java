package com.quavador;

/**
 * Status codes passed to {@link OnInitListener#onInit(int)}.
 */
public final class AIEngineErrorCode {

    /**
     * 初始化成功
     */
    public static final int SUCCESS = 0;

    /**
     * 初始化失败
     */
    public static final int ERROR_INIT = -1;

    private AIEngineErrorCode() {
    }
}
