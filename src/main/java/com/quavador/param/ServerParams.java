package com.quavador.param;

import com.quavador.common.JSONUtil;

import org.json.JSONObject;

/**
 * 服务类型参数
 */
public final class ServerParams {

    /**
     * "native" or "cloud"
     */
    private String type;
    /**
     * 配置的json格式
     */
    private JSONObject json = new JSONObject();

    public final String getType() {
        return type;
    }

    public final void setType(String type) {
        // The field and the JSON are kept in step.
        this.type = type;
        JSONUtil.putQuietly(json, "coreProvideType", type);
    }

    /**
     * @return {"coreProvideType": type}
     */
    public final JSONObject getJson() {
        return json;
    }
}
