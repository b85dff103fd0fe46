package com.quavador.param;

import org.json.JSONObject;

/**
 * 请求参数的父类
 */
public abstract class BaseRequestParams {

    /**
     * The callback type, e.g. 5 wakeup, 8 cloud recognition, 0 a resource request.
     */
    private int callbackType;

    /**
     * The "request" section of the JSON the engine receives.
     */
    protected JSONObject request = new JSONObject();

    public int getCallbackType() {
        return callbackType;
    }

    public void setCallbackType(int callbackType) {
        this.callbackType = callbackType;
    }

    /**
     * @return the parameters as the engine receives them
     */
    public abstract JSONObject toJSON();
}
