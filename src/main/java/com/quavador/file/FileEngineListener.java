package com.quavador.file;

import com.quavador.speech.SpeechListener;

/**
 * 文件引擎回调接口
 */
public interface FileEngineListener extends SpeechListener {
}
