package com.quavador;

import android.content.Context;

import app.vad.VadResource;

import com.quavador.common.JSONUtil;
import com.quavador.localservice.JSONConvertible;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 引擎配置。toString() is the JSON the native engine (aiengine_new) and the speech service
 * (createEngine) receive.
 */
public class AIEngineConfig {

    /**
     * The context of the config made last; engines and params read it through getContext().
     */
    private static Context context;

    private boolean useService;
    private boolean vadEnable = true;
    private VadResource vadResource = new VadResource();
    private JSONConvertible localConfig;
    private boolean logEnable = true;
    private String engineType;
    private String pkgName;

    /**
     * @param context    上下文环境
     * @param useService true: run the engine in the speech service; false: in this process
     */
    public AIEngineConfig(Context context, boolean useService) {
        AIEngineConfig.context = context;
        this.useService = useService;
    }

    /**
     * Rebuilds a config from the JSON of {@link #toString()}. vadEnable, engineType, pkgName and
     * the local config come back; the local config only as the stored JSON object.
     */
    public AIEngineConfig(Context context, String json) {
        this(context, false);
        try {
            JSONObject js = new JSONObject(json);
            vadEnable = js.optBoolean("vadEnable", true);
            engineType = js.optString("engineType", null);
            pkgName = js.optString("pkgName", null);
            final JSONObject local = js.optJSONObject("localConfig");
            if (local != null) {
                localConfig = new JSONConvertible() {
                    @Override
                    public JSONObject toJSON() {
                        return local;
                    }
                };
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static Context getContext() {
        return context;
    }

    public boolean getUseService() {
        return useService;
    }

    public boolean getVadEnable() {
        return vadEnable;
    }

    public void setVadEnable(boolean vadEnable) {
        this.vadEnable = vadEnable;
    }

    /**
     * AIEngine.init fills in its name, then replaces it with the full path.
     */
    public VadResource getVadResource() {
        return vadResource;
    }

    public JSONConvertible getLocalConfig() {
        return localConfig;
    }

    /**
     * 设置本地能力配置，例如 {@link com.quavador.localservice.LocalWakeupConfig}
     */
    public void setLocalConfig(JSONConvertible localConfig) {
        this.localConfig = localConfig;
    }

    public boolean isLogEnable() {
        return logEnable;
    }

    /**
     * @param engineType "speech" or "res", the kind of engine the service creates
     */
    public void setUseEngineType(String engineType) {
        this.engineType = engineType;
    }

    public String getUseEngineType() {
        return engineType;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    /**
     * e.g. {"vadEnable":true,"vadRes":"/data/.../quavador/vad.0.6","localConfig":{"cn.wakeup":{...}},
     * "engineType":"speech","pkgName":"..."}; vadRes only while VAD is on and its resource is named,
     * the other keys only when set.
     */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        JSONUtil.putQuietly(json, "vadEnable", vadEnable);
        if (vadEnable && vadResource.resourceName != null) {
            JSONUtil.putQuietly(json, "vadRes", vadResource.resourceName);
        }
        if (localConfig != null) {
            JSONUtil.putQuietly(json, "localConfig", localConfig.toJSON());
        }
        JSONUtil.putQuietly(json, "engineType", engineType);
        JSONUtil.putQuietly(json, "pkgName", pkgName);
        return json.toString();
    }
}
