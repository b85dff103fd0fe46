/*
 * Combines a local ASR config and a wake-up config into one cn.wakeupasr config. Each setter
 * renames the given config's core type to a fixed key and captures its JSON. toJSON unwraps those
 * captures and stores them as strings.
 */
package com.quavador.localservice;

import com.quavador.common.JSONUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本地联合唤醒及asr设置{@link BaseLocalConfig}
 *
 */
public class WakeupASRConfig extends BaseLocalConfig {

    /**
     * Static and shared by all instances; these names are both the core types given to the nested
     * configs and the keys used in the combined JSON.
     */
    private static String wakeupKey = "wakeupJson";
    private static String asrKey = "asrJson";
    private JSONObject wakeupConfigJson;
    private JSONObject asrConfigJson;
    private LocalWakeupConfig wakeupConfig;

    public WakeupASRConfig() {
        setCoreType("cn.wakeupasr");
    }

    public boolean isStopAudioOnWakeUpSuccess() {
        // Reads the config passed to setWakeupConfig, so that setter must be called first.
        return wakeupConfig.isStopAudioOnWakeUpSuccess();
    }

    public void setLocalASRConfig(LocalASRConfig asrConfig) {
        asrConfig.setCoreType(asrKey);
        asrConfigJson = asrConfig.toJSON();
    }

    public void setWakeupConfig(LocalWakeupConfig wakeupConfig) {
        // The caller's wake-up config is changed in place: result mode 1 and wav cache on are
        // forced.
        this.wakeupConfig = wakeupConfig;
        wakeupConfig.setCoreType(wakeupKey);
        wakeupConfig.setWakeUpRetMode(LocalWakeupConfig.WAKE_UP_RET_MODE_1);
        wakeupConfig.setUseWavCache(LocalWakeupConfig.USE_WAV_CACHE);
        wakeupConfigJson = wakeupConfig.toJSON();
    }

    @Override
    public JSONObject toJSON() {

        try {
            // For example, the captured {"asrJson": {...}} yields its inner object, stored under
            // asrJson as JSON text, giving {"cn.wakeupasr": {"asrJson": "...", "wakeupJson":
            // "..."}}.
            JSONUtil.putQuietly(config, asrKey, asrConfigJson.getJSONObject(asrKey).toString());
            JSONUtil.putQuietly(config, wakeupKey, wakeupConfigJson.getJSONObject(wakeupKey).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return super.toJSON();
    }

}
