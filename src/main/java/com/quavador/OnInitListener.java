package com.quavador;

/**
 * 引擎初始化回调
 */
public interface OnInitListener {

    /**
     * @param status {@link AIEngineErrorCode#SUCCESS} or {@link AIEngineErrorCode#ERROR_INIT}
     */
    void onInit(int status);
}
