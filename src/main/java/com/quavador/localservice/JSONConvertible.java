package com.quavador.localservice;

import org.json.JSONObject;

/**
 * json配置特征
 *
 */
public abstract interface JSONConvertible {

    /**
     * 配置对象的JSON对象
     *
     * @return {@link JSONObject}
     */
    public abstract JSONObject toJSON();


}
