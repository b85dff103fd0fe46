package com.quavador;

import com.quavador.param.BaseRequestParams;

/**
 * The operations every engine offers, whether it runs in this process or in the speech service.
 */
public interface SpeechEngine {

    /**
     * 取消本次操作
     */
    void cancel();

    /**
     * 获取引擎信息
     *
     * @param key 信息类型
     * @return 信息内容，失败时为null
     */
    String getInfo(int key);

    /**
     * 释放引擎
     */
    void release();

    /**
     * 启动引擎
     *
     * @param params 请求参数
     */
    void start(BaseRequestParams params);

    /**
     * 停止引擎
     */
    void stop();
}
