package com.quavador.tts;

import com.quavador.common.JSONUtil;
import com.quavador.param.BaseRequestParams;
import com.quavador.param.ServerParams;

import org.json.JSONObject;

/**
 * 语音合成参数的父类{@link BaseRequestParams}
 *
 */
public abstract class TTSParams extends BaseRequestParams {

    /**
     * Extra request keys such as refText; toJSON merges them into "request".
     */
    protected JSONObject paramsJson = new JSONObject();

    private ServerParams serverParams = new ServerParams();

    /**
     * @param type "native" or "cloud"
     */
    public void setType(String type) {
        serverParams.setType(type);
    }

    /**
     * @param coreType e.g. "cn.sent.syn"
     */
    public void setCoreType(String coreType) {
        JSONUtil.putQuietly(request, "coreType", coreType);
    }

    /**
     * 获取合成文本
     */
    public abstract String getRefText();

    /**
     * 设置合成文本
     */
    public abstract void setRefText(String refText);

    /**
     * Laid out as the other request params: coreProvideType, request and extra.callback_type.
     */
    @Override
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        JSONUtil.putQuietly(json, serverParams.getJson());
        JSONUtil.putQuietly(request, paramsJson);
        JSONUtil.putQuietly(json, "request", request);

        JSONObject extra = new JSONObject();
        JSONUtil.putQuietly(extra, "callback_type", getCallbackType());
        JSONUtil.putQuietly(json, "extra", extra);
        return json;
    }

}
