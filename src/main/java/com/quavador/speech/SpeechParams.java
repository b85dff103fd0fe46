package com.quavador.speech;

import com.quavador.AIEngineConfig;
import com.quavador.AISampleRate;
import com.quavador.common.JSONUtil;
import com.quavador.common.Util;
import com.quavador.param.AudioParams;
import com.quavador.param.BaseRequestParams;
import com.quavador.param.ServerParams;
import com.quavador.param.UserParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request parameters for SpeechEngine. toString() is the JSON the engine receives; the recording
 * settings (time limits, wav file, mock audio) stay on the Java side.
 */
public class SpeechParams extends BaseRequestParams {
    private static final String KEY_EXTRA = "extra";

    private ServerParams serverParams = new ServerParams();
    private UserParams appParams = new UserParams();
    private AudioParams audioParams = new AudioParams();

    private boolean vadEnable = true;
    /**
     * 最长录音时间（秒），0为不限制
     */
    private int maxSpeechTimeS = 60;
    /**
     * 无语音超时（毫秒），0为不检查
     */
    private int noSpeechTimeout = 5000;
    /**
     * 音频保存路径；with useRecordIdFilename it is a directory and the file is named after the
     * record id.
     */
    private String audioFilePath;
    private boolean useRecordIdFilename = false;
    /**
     * 使用data代替麦克风录音
     */
    private boolean useMock = false;
    private byte[] data;
    private boolean simulateSpeed = true;

    public SpeechParams() {
        setType("cloud");
        if (AIEngineConfig.getContext() != null) {
            setUserId(Util.getUserId(AIEngineConfig.getContext()));
        } else {
            // Placeholder that SpeechEngine.start() replaces once a Context is available.
            setUserId("unknown_user_id");
        }
    }

    /**
     * Rebuilds params from the JSON of {@link #toString()}: type, user id, request (which holds the
     * core type), callback type and vadEnable. Parse errors are only printed.
     */
    public SpeechParams(String json) {
        try {
            JSONObject js = new JSONObject(json);
            setType(js.optString("coreProvideType", "cloud"));
            setUserId(js.has("app") ? js.getJSONObject("app").optString("userId", "unknown_user_id") : "unknown_user_id");

            if (js.has("request")) {
                request = js.getJSONObject("request");
            }

            if (js.has(KEY_EXTRA)) {
                setCallbackType(js.getJSONObject(KEY_EXTRA).optInt("callback_type"));
            }

            setVadEnable(js.optBoolean("vadEnable", true));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * @return "native" or "cloud"
     */
    public String getType() {
        return serverParams.getType();
    }

    public void setType(String type) {
        serverParams.setType(type);
    }

    /**
     * @param coreType e.g. "cn.wakeup", "cn.asr.rec"
     */
    public void setCoreType(String coreType) {
        JSONUtil.putQuietly(request, "coreType", coreType);
    }

    public String getUserId() {
        return appParams.getUserId();
    }

    public void setUserId(String userId) {
        appParams.setUserId(userId);
    }

    public boolean getVadEnable() {
        return vadEnable;
    }

    public void setVadEnable(boolean vadEnable) {
        this.vadEnable = vadEnable;
    }

    /**
     * @param networkQuality see Util.getNetworkQuality; sent in the request
     */
    public void setNetworkQuality(int networkQuality) {
        JSONUtil.putQuietly(request, "networkQuality", networkQuality);
    }

    public AISampleRate getSampleRate() {
        return audioParams.getSampleRate();
    }

    public void setSampleRate(AISampleRate sampleRate) {
        audioParams.setSampleRate(sampleRate);
    }

    public int getMaxSpeechTimeS() {
        return maxSpeechTimeS;
    }

    public void setMaxSpeechTimeS(int maxSpeechTimeS) {
        this.maxSpeechTimeS = maxSpeechTimeS;
    }

    public int getNoSpeechTimeout() {
        return noSpeechTimeout;
    }

    public void setNoSpeechTimeout(int noSpeechTimeout) {
        this.noSpeechTimeout = noSpeechTimeout;
    }

    public String getAudioFilePath() {
        return audioFilePath;
    }

    public void setAudioFilePath(String audioFilePath) {
        this.audioFilePath = audioFilePath;
    }

    public boolean isUseRecordIdFilename() {
        return useRecordIdFilename;
    }

    public void setUseRecordIdFilename(boolean useRecordIdFilename) {
        this.useRecordIdFilename = useRecordIdFilename;
    }

    public boolean isUseMock() {
        return useMock;
    }

    public void setUseMock(boolean useMock) {
        this.useMock = useMock;
    }

    /**
     * @return the audio fed instead of the microphone (pcm, or wav with its 44-byte header)
     */
    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public boolean isSimulateSpeed() {
        return simulateSpeed;
    }

    /**
     * @param simulateSpeed true: feed mock data in real time; false: all at once
     */
    public void setSimulateSpeed(boolean simulateSpeed) {
        this.simulateSpeed = simulateSpeed;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        JSONUtil.putQuietly(json, serverParams.getJson());
        JSONUtil.putQuietly(json, "app", appParams.getJson());
        JSONUtil.putQuietly(json, "request", request);

        JSONObject extra = new JSONObject();
        JSONUtil.putQuietly(extra, "callback_type", getCallbackType());
        JSONUtil.putQuietly(json, KEY_EXTRA, extra);

        JSONUtil.putQuietly(json, "audio", audioParams.getJson());
        JSONUtil.putQuietly(json, "vadEnable", vadEnable);
        return json;
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }
}
