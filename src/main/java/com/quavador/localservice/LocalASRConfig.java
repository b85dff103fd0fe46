/*
 * Local recognition config; the constructor presets core type "cn.asr.rec".
 */
package com.quavador.localservice;

/**
 * 本地语音识别配置{@link BaseLocalConfig}
 *
 */
public class LocalASRConfig extends BaseLocalConfig {

    public LocalASRConfig() {
        setCoreType("cn.asr.rec");
    }

}
