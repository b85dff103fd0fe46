/*
 * Runs one speech session at a time and turns native engine callbacks into listener events.
 * start() queues a task on the engine's work queue that opens a native session with start2, stores
 * the returned record id with the request's callback type in typeMap, and then opens a real or
 * mock recorder. The recorder's RecordCallback feeds each audio chunk to the native engine. Native
 * messages come back through run(), are filtered as volume/VAD, error or result JSON, and are
 * routed by the stored callback type to ListenerDispatcher, which posts them to a Handler and can
 * also save the audio as a WAV file. The running flag blocks overlapping starts, and stopped makes
 * sure errors are reported once and that results arriving afterwards are dropped.
 */
package com.quavador.speech;

import android.media.AudioRecord;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.quavador.AIEngine;
import com.quavador.AIEngineConfig;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.AISampleRate;
import com.quavador.Engine;
import com.quavador.EngineListener;
import com.quavador.audio.AIAudioRecord;
import com.quavador.audio.AIRecordListener;
import com.quavador.audio.IAudioRecord;
import com.quavador.audio.MockAudioRecord;
import com.quavador.common.AIConstant;
import com.quavador.common.JSONUtil;
import com.quavador.common.Log;
import com.quavador.common.Util;
import com.quavador.localservice.JSONConvertible;
import com.quavador.localservice.LocalWakeupConfig;
import com.quavador.localservice.WakeupASRConfig;
import com.quavador.param.BaseRequestParams;
import com.quavador.param.LocalWakeupParams;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class SpeechEngine implements Engine, AIEngine.aiengine_callback {
    static final String TAG = SpeechEngine.class.getName();

    /**
     * Native engine wrapper; start, stop, cancel, release and every native callback run as tasks
     * on its work queue.
     */
    AIEngine engine;
    SpeechParams params;
    private IAudioRecord audioRecord;

    /**
     * Bytes fed to the engine since the recorder started; reset in onRecordStarted and compared
     * with maxRecordDataSize.
     */
    private int payloadSize;
    /**
     * Set when the recorder actually starts; the base for the no-speech timeout and for buffer
     * time offsets.
     */
    private long startTime;
    /**
     * Milliseconds, compared with differences of currentTimeMillis; zero or less disables the
     * no-speech check.
     */
    private int noSpeechTimeout;
    /**
     * Byte limit for one session, computed by the recorder from the maximum speech seconds; zero
     * or less disables the check.
     */
    private int maxRecordDataSize;
    private String recordId;

    /**
     * Assigned in start() only when the engine config enables VAD, so with config VAD off it keeps
     * its earlier value (false after construction).
     */
    private boolean vadEnabled = false;
    /**
     * True when the request type is "native"; it skips the network-quality lookup and allows the
     * stop-audio-on-wakeup check in run().
     */
    boolean localType = false;

    RecordStats stats = new RecordStats();
    ListenerDispatcher dispatcher = new ListenerDispatcher();
    private RecordCallback recordCallback = new RecordCallback();

    /**
     * Starts true and is cleared by start(). handleError sets it exactly once, after which
     * notifyResult, notifyLastResult and onRecordStopped do nothing.
     */
    private AtomicBoolean stopped = new AtomicBoolean(true);
    /**
     * Set by start() through compareAndSet, so a second start is refused until cancel, release,
     * stop for wakeup types, or finishRecording(true) clears it.
     */
    AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Current VAD state; VAD_UN_IDLE means no idle status has been seen since the recorder
     * started.
     */
    private int vadStatus = VAD_UN_IDLE;

    public SpeechEngine(SpeechListener listener, AIEngineConfig aiEngineConfig) {
        createEngine(listener, aiEngineConfig);
    }

    /**
     * The cast means a listener that is not a SpeechListener throws ClassCastException before
     * init. The field is assigned only after init returns.
     */
    public void createEngine(EngineListener listener, AIEngineConfig aiEngineConfig) {
        AIEngine engine = new AIEngine(aiEngineConfig);
        setSpeechListener((SpeechListener) listener);
        engine.init(AIEngineConfig.getContext(), listener);
        this.engine = engine;
    }

    /**
     * Maps a record id to its callback type. run() drops any callback whose id is absent, so
     * clearing this map in cancel() or release() silences late callbacks from the old session.
     */
    Map<String, Integer> typeMap = new HashMap<>();

    /**
     * 释放引擎
     */
    @Override
    public void release() {
        // Everything except the null check runs later on the work queue, after tasks already
        // queued there.
        if (engine != null) {
            engine.getWorkQueue().execute(new Runnable() {
                @Override
                public void run() {
                    typeMap.clear();
                    /** 标记当前引擎状态为不运行状态 */
                    running.set(false);

                    if (audioRecord != null) {
                        audioRecord.cancel();
                    }

                    if (audioRecord != null) {
                        audioRecord.release();
                    }
                    // Destroyed only after the recorder has been cancelled and released; unlike
                    // cancel(), the engine cannot be started again afterwards.
                    engine.destroy();
                }
            });
        }
    }

    /**
     * 取消本次录音识别引擎启动的所有资源。
     */
    @Override
    public void cancel() {
        // Keeps the engine alive so start() can be called again; the queued part resets running,
        // which lets the next start pass its check.
        if (engine != null) {
            // Queued now, ahead of a start() that follows, which the native session would refuse.
            engine.cancel();
            engine.getWorkQueue().execute(new Runnable() {
                @Override
                public void run() {
                    typeMap.clear();
                    running.set(false);

                    if (audioRecord != null) {
                        audioRecord.cancel();
                    }
                    if (audioRecord != null) {
                        audioRecord.release();
                    }
                }
            });
        }
    }

    /**
     * 启动语音引擎并开始录音。
     */
    @Override
    public void start(final BaseRequestParams params) {
        if (engine != null) {
            engine.getWorkQueue().execute(new Runnable() {
                @Override
                public void run() {
                    // Only one session may be active; a refused start returns before touching
                    // params, the record id or the recorder.
                    if (!running.compareAndSet(false, true)) {
                        Log.w(TAG, "语音引擎已经启动，请取消上一次操作后重新开始!");
                        return;
                    }
                    // Cleared so that results of this session are passed to the listener.
                    stopped.set(false);
                    // This engine's params, read by its dispatcher and record callback too.
                    SpeechEngine.this.params = (SpeechParams) params;

                    localType = SpeechEngine.this.params.getType().equals("native");
                    if (engine.getConfig().getVadEnable()) {
                        vadEnabled = SpeechEngine.this.params.getVadEnable();
                    }
                    Log.i(TAG, "[LocalType = " + localType + ", VadEnable = " + vadEnabled + "]");

                    // When the request still carries the literal default id, a device-derived user
                    // id is substituted before the params are serialized.
                    if (SpeechEngine.this.params.getUserId().equals("unknown_user_id")) {
                        SpeechEngine.this.params.setUserId(Util.getUserId(AIEngineConfig.getContext()));
                    }
                    if (!localType) {
                        SpeechEngine.this.params.setNetworkQuality(Util.getNetworkQuality(AIEngineConfig.getContext()));
                    }
                    // Serialized only after the user id and network quality are adjusted, so those
                    // steps must stay above this line.
                    String json = SpeechEngine.this.params.toString();
                    Log.i(TAG, "SpeechParams:\t" + json);

                    // run() also locks typeMap, so a callback for the new id that arrives right
                    // away waits until the id is registered instead of being dropped as unknown.
                    synchronized (typeMap) {
                        SpeechEngine.this.recordId = engine.start2(json, SpeechEngine.this);
                        // A null id means no native session was opened; handleError reports the
                        // error and no recorder is created.
                        if (recordId == null) {
                            handleError(new AIError(70902,
                                    "无法启动语音引擎!"));
                            return;
                        }
                        typeMap.put(recordId, SpeechEngine.this.params.getCallbackType());
                    }
                    // The recorder opens only after the id is registered, so callbacks for the
                    // first fed buffers find their type.
                    audioRecord = startRecording();
                    if (audioRecord != null) {
                        Log.i(TAG, "curRecordId : " + recordId + ",\tcallbackType : " + SpeechEngine.this.params.getCallbackType());
                    }
                }
            });
        }
    }

    @Override
    public void stop() {
        if (engine != null) {
            // Only the recorder is stopped here; its onRecordStopped then releases it, posts end
            // of speech and stops the native engine.
            engine.getWorkQueue().execute(new Runnable() {
                @Override
                public void run() {
                    /** 回调类型为 5 或 11 时，标记引擎为不运行状态 */
                    if (params != null
                            && (params.getCallbackType() == CB_TYPE_RESP_WAKE_UP ||
                            params.getCallbackType() == CB_TYPE_RESP_WAKEUP_ASR)) {
                        // Wakeup results go through notifyLastResult, which does not clear
                        // running, so it is cleared here instead.
                        running.set(false);
                    }

                    if (audioRecord != null) {
                        audioRecord.stop();
                    }
                }
            });
        }
    }

    public void setSpeechListener(SpeechListener listener) {
        dispatcher.listener = listener;
    }

    /**
     * Returns true when the JSON object has an "errId" or "error" key. Null or unparsable input
     * returns false, and the parse exception is only printed.
     */
    public boolean processErrorCallback(String json) {
        boolean isErrorCb = false;
        JSONObject error = null;
        if (null != json) {
            try {
                error = new JSONObject(json);
                if (error.has("errId") || error.has("error")) {
                    isErrorCb = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isErrorCb;
    }

    /**
     * Returns true when the message was handled here: any message with "volume", or, with VAD
     * enabled, any message with "vad_status". Unparsable JSON is rethrown as RuntimeException.
     */
    public boolean processVadCallback(String cb) {
        boolean isVolumeCb = false;
        try {
            JSONObject vadObject = null;
            if (null != cb) {
                vadObject = new JSONObject(cb);
                if (vadObject.has("volume")) {
                    // Volume is still consumed when not running; it just isn't forwarded to the
                    // listener.
                    if (running.get()) {
                        double volume = vadObject.getDouble("volume");
                        dispatcher.notifyRmsChanged((float) volume);
                    }
                    isVolumeCb = true;
                }
                if (vadEnabled && vadObject.has("vad_status")) {
                    if (running.get()) {
                        int curVadStatus = vadObject.getInt("vad_status");
                        // IDLE can be entered from any state; START only from IDLE and END only
                        // from START. Example: statuses IDLE, START, START, END give one
                        // onBeginningOfSpeech and one stop(). A START that arrives before any IDLE
                        // is ignored.
                        if (curVadStatus == VAD_IDLE) {
                            if (vadStatus != VAD_IDLE) {
                                vadStatus = VAD_IDLE;
                            }
                        } else if (curVadStatus == VAD_START) {
                            if (vadStatus == VAD_IDLE) {
                                vadStatus = VAD_START;
                                long time = System.currentTimeMillis();
                                dispatcher.notifyBeginOfSpeech();
                                Log.d(TAG, "vad_start: " + time);
                            }
                        } else if (curVadStatus == VAD_END) {
                            if (vadStatus == VAD_START) {
                                vadStatus = VAD_END;
                                Log.d(TAG, "vad_end: " + System.currentTimeMillis());
                                // stop() only queues a task, so the recorder stops after this
                                // callback finishes.
                                stop();
                            }
                        }
                        /** 超过无语音超时时间仍未检测到语音 */
                        if (noSpeechTimeout > 0
                                && vadEnabled
                                && (vadStatus == VAD_IDLE || vadStatus == VAD_UN_IDLE)
                                && System.currentTimeMillis() - startTime > noSpeechTimeout
                                && !(params.getCallbackType() == CB_TYPE_RESP_WAKE_UP)
                                ) {
                            handleError(new AIError(70904, "没有检测到语音", recordId));
                            return true;
                        }
                    }
                    // Reached even when not running, so VAD messages never fall through to result
                    // handling.
                    return true;
                }
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return isVolumeCb;
    }

    @Override
    public int run(byte[] recordIdBytes, final int subCbType, final byte[] data, final int dataLength) {
        // The native caller gets 0 at once; all parsing and dispatch happen later on the work
        // queue.
        engine.getWorkQueue().execute(new Runnable() {
            @Override
            public void run() {
                // trim() strips leading and trailing characters up to space, NULs included, so
                // padding around the id is removed before the map lookup.
                String recordId = new String(recordIdBytes).trim();
                // Only the first dataLength bytes are the message.
                final byte[] dataRealSize = new byte[dataLength];
                System.arraycopy(data, 0, dataRealSize, 0, dataLength);

                Log.i(TAG, new String(data).trim());
                Log.i(TAG, "[subCbType = " + subCbType + ", recordId = " + recordId + ", data.length() = " + dataRealSize.length + "]");

                Integer type;
                // An id missing from the map belongs to a cancelled, released or unknown session,
                // and its callback is discarded.
                synchronized (typeMap) {
                    type = typeMap.get(recordId);
                    if (type == null) {
                        /** Can not found type in typeMap. Here deem it as unknown type so lets return. */
                        Log.w(TAG, "recordid not found in type-hashmap, unknown type!");
                        return;
                    }
                }

                // JSON messages are checked for volume/VAD first and then for errors; binary
                // messages skip both checks. Errors reach the listener only while running.
                if (subCbType == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
                    Log.i(TAG, "callback:" + new String(dataRealSize).trim());
                    if (processVadCallback(new String(dataRealSize))) {
                        return;
                    }
                    if (processErrorCallback(new String(dataRealSize))) {
                        Log.i(TAG, "onError:" + running.get());
                        if (running.get() && subCbType == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
                            handleError(new AIError(Util.newUTF8String(dataRealSize), recordId));
                        }
                        return;
                    }
                }

                int cbType = type.intValue();
                Log.i(TAG, "cbType:" + cbType);
                // For ASR and dialogue types every message is delivered as a last result, and
                // notifyResult also ends the recording state.
                if (cbType == CB_TYPE_CLOUD_ASR ||
                        cbType == CB_TYPE_LOCAL_ASR ||
                        cbType == CB_TYPE_CLOUD_DLG) {
                    final AIResult aiResult = new AIResult();
                    aiResult.setResultObject(subCbType == AIConstant.AIENGINE_MESSAGE_TYPE_JSON ? Util.newUTF8String(dataRealSize) : dataRealSize);
                    aiResult.setRecordId(recordId);
                    aiResult.setTimestamp(System.currentTimeMillis());
                    aiResult.setResponseType(cbType);
                    aiResult.setResultType(subCbType);
                    aiResult.setLast(true);

                    dispatcher.notifyResult(aiResult);
                } else if (cbType == CB_TYPE_RESP_WAKE_UP
                        || cbType == CB_TYPE_RESP_WAKEUP_ASR) {
                    if (subCbType == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
                        final AIResult aiResult = new AIResult();
                        aiResult.setResultObject(subCbType == AIConstant.AIENGINE_MESSAGE_TYPE_JSON ? Util.newUTF8String(dataRealSize) : dataRealSize);
                        aiResult.setRecordId(recordId);
                        aiResult.setTimestamp(System.currentTimeMillis());
                        aiResult.setResponseType(cbType);
                        aiResult.setResultType(subCbType);
                        aiResult.setLast(true);

                        /** 通知用户回调结果 */
                        dispatcher.notifyLastResult(aiResult);

                        // Stopping audio on wakeup applies only to native sessions whose local
                        // config is a wakeup config with that option enabled.
                        if (localType) {
                            JSONConvertible config = engine.getConfig().getLocalConfig();

                            if (config != null &&
                                    (config instanceof LocalWakeupConfig ||
                                            config instanceof WakeupASRConfig)) {
                                Boolean isStop = false;
                                if (config instanceof LocalWakeupConfig) {
                                    isStop = ((LocalWakeupConfig) config).isStopAudioOnWakeUpSuccess();
                                } else if (config instanceof WakeupASRConfig) {
                                    isStop = ((WakeupASRConfig) config).isStopAudioOnWakeUpSuccess();
                                }

                                /** 配置为唤醒成功后停止录音 */
                                if (isStop) {
                                    String result = (String) aiResult.getResultObject();

                                    try {
                                        JSONObject json = new JSONObject(result);
                                        int wakeupValue = json.getJSONObject("result").getInt("wakeupValue");

                                        // Example: a wakeupValue of 4 cancels and stops the
                                        // session; 3 or lower keeps listening.
                                        if (wakeupValue > 3) {
                                            /** 取消引擎, 停止录音机 */
                                            cancel();
                                            stop();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                } else if ((cbType == CB_TYPE_RESP_SV) && (subCbType == AIConstant.AIENGINE_MESSAGE_TYPE_JSON)) {
                    // Recording is finished before the result is posted; notifyResult calls
                    // finishRecording(true) again, which is harmless because the WAV file is
                    // already closed.
                    dispatcher.finishRecording(true);

                    final AIResult aiResult = new AIResult();
                    aiResult.setResultObject(subCbType == AIConstant.AIENGINE_MESSAGE_TYPE_JSON ? Util.newUTF8String(dataRealSize) : dataRealSize);
                    aiResult.setRecordId(recordId);
                    aiResult.setTimestamp(System.currentTimeMillis());
                    aiResult.setResponseType(cbType);
                    aiResult.setResultType(subCbType);
                    aiResult.setLast(true);

                    dispatcher.notifyResult(aiResult);
                }
            }
        });
        return 0;
    }

    /**
     * Turns engine events into Handler messages so listener methods run on one looper: a private
     * HandlerThread under unit tests, otherwise the main looper. It also owns the optional WAV
     * writer.
     */
    final class ListenerDispatcher {
        SpeechListener listener;

        private HandlerThread thread;
        private Handler handler;
        private RandomAccessFile wavWriter = null;

        public ListenerDispatcher() {
            boolean unitTesting = Util.isUnitTesting();

            if (unitTesting) {
                thread = new HandlerThread("handlerThread-SpeechEngine");
                thread.start();
            }

            handler = new Handler(
                    unitTesting ? thread.getLooper() : AIEngineConfig.getContext().getMainLooper()
            ) {
                @Override
                public void handleMessage(Message msg) {
                    Log.d(TAG, "mInternalHandler handleMessage, mInternalListener == null:" + (listener == null) + ",msg.what:" + msg.what);
                    // Without a listener every message is dropped.
                    if (null == listener) {
                        return;
                    }

                    // Codes pair with the notify methods below: 1 begin, 8 RMS, 4 error, 5 ready,
                    // 6 result, 2 buffer, 3 end of speech.
                    switch (msg.what) {
                        case 1:
                            listener.onBeginningOfSpeech();
                            break;

                        case 8:
                            listener.onRmsChanged((Float) msg.obj);
                            break;

                        case 4:
                            listener.onError((AIError) msg.obj);
                            break;

                        case 5:
                            listener.onReadyForSpeech((SpeechReadyInfo) msg.obj);
                            break;

                        case 6:
                            listener.onResults((AIResult) msg.obj);
                            break;

                        case 2:
                            // Packed by notifyBufferReceived as {byte[], Long}.
                            Object[] arr = (Object[]) msg.obj;
                            byte[] buffer = (byte[]) arr[0];
                            long time = (Long) arr[1];
                            listener.onBufferReceived(buffer, time);
                            break;

                        case 10:
                            listener.onEvent(msg.arg1, (Map) msg.obj);
                            break;

                        case 3:
                            listener.onEndOfSpeech();
                            break;

                        // Sends a record-finish log event for the given id through the engine, but
                        // only when the device is online and a request has been made.
                        case 11: {
                            final String recordId = (String) msg.obj;

                            /** 有网络时才发送日志 */
                            if (!Util.isOnline(AIEngineConfig.getContext())) {
                                return;
                            }

                            if (params != null) {
                                JSONObject json = new JSONObject();
                                String talkId = params.getUserId();

                                JSONUtil.putQuietly(json, "applicationId", "dummy");
                                JSONUtil.putQuietly(json, "userId", talkId);
                                JSONUtil.putQuietly(json, "recordId", recordId);
                                JSONUtil.putQuietly(json, "logType", "RECORDLOG");
                                JSONUtil.putQuietly(json, "logEvent", "ANDROID_SDK_RECORD_FINISH");

                                engine.sendJson(json);
                            }
                        }
                        break;
                        default:
                            break;
                    }
                }
            };
        }

        /**
         * Writes a 44-byte PCM WAV header with zero size fields that closeWavFile patches later.
         * RandomAccessFile writes big-endian, so reverseBytes produces little-endian fields.
         * Example: 16000 Hz, one channel, encoding value 2 gives block align 2, byte rate 32000
         * and 16 bits per sample.
         */
        private synchronized void writeWavHeader(File wav) throws IOException {
            // Any earlier file is closed first, which patches its header.
            closeWavFile();
            File dir = wav.getParentFile();
            // A path without a parent directory writes nothing and leaves wavWriter null, so no
            // audio is saved.
            if (dir != null) {
                if (!dir.exists()) {
                    dir.mkdirs();
                } else if (dir.isFile()) {
                    dir.delete();
                    dir.mkdirs();
                }
                wavWriter = new RandomAccessFile(wav, "rw");
                int nSampleRateHz = audioRecord.getSampleRate().getValue();
                int nChannelNum = audioRecord.getAudioChannel();
                int nSampleByteNum = audioRecord.getAudioEncoding() * nChannelNum;
                long totalDataLen = nSampleRateHz * nSampleByteNum;

                wavWriter.writeBytes("RIFF");
                // RIFF size placeholder at offset 4.
                wavWriter.writeInt(0);
                wavWriter.writeBytes("WAVE");
                wavWriter.writeBytes("fmt ");
                wavWriter.writeInt(Integer.reverseBytes(16));//音频子块长度
                wavWriter.writeShort(Short.reverseBytes((short) 1));//PCM格式 1
                wavWriter.writeShort(Short.reverseBytes((short) nChannelNum));//声道数目nChannelNum
                wavWriter.writeInt(Integer.reverseBytes(nSampleRateHz));//采样频率nSampleRateHz
                wavWriter.writeInt(Integer.reverseBytes((int) totalDataLen));//wav文件每秒字节数
                wavWriter.writeShort(Short.reverseBytes((short) nSampleByteNum));//块对齐
                wavWriter.writeShort(Short.reverseBytes((short) ((nSampleByteNum) << 3)));
                wavWriter.writeBytes("data");
                // Data size placeholder at offset 40.
                wavWriter.writeInt(0);
            }
        }

        /**
         * true closes the WAV file and clears running so a new start is allowed; false leaves both
         * unchanged.
         */
        private void finishRecording(boolean recordStop) {
            if (recordStop) {
                /** 语音结束，没有额外的数据了 */
                closeWavFile();
                running.set(false);
                Log.i(TAG, "finish:" + running.get());
            }
        }

        /**
         * Sizes come from the final file length. Example: 44 + 32000 bytes = 32044, so 32036 is
         * written at offset 4 and 32000 at offset 40.
         */
        private synchronized void closeWavFile() {
            if (wavWriter != null) {
                try {
                    int totalAudioLen = (int) wavWriter.length();
                    wavWriter.seek(4); //修改wav文件头中的文件长度
                    wavWriter.writeInt(Integer.reverseBytes(totalAudioLen - 8));
                    wavWriter.seek(40);// 修改wav文件头中的音频长度数据
                    wavWriter.writeInt(Integer.reverseBytes(totalAudioLen - 44));
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                } finally {
                    try {
                        wavWriter.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    wavWriter = null;
                }
            }
        }

        public final void notifyBeginOfSpeech() {
            Message.obtain(handler, 1).sendToTarget();
        }

        public final void notifyRmsChanged(float rmsdB) {
            Message.obtain(handler, 8, rmsdB).sendToTarget();
        }

        /**
         * Recording state is finished even for a null error, but the listener hears only non-null
         * errors.
         */
        public final void notifyError(AIError error) {
            if (error != null) {
                Log.w(TAG, "SpeechEngine.onError():" + error.toString());
                finishRecording(true);
                Message.obtain(handler, 4, error).sendToTarget();
            } else {
                finishRecording(true);
            }
        }

        /**
         * Results arriving after handleError are dropped; otherwise the recording state ends
         * before the result is posted.
         */
        public final void notifyResult(AIResult aiResult) {
            /** 如果识别引擎已经停止,忽略本次结果回调 */
            if (stopped.get()) {
                return;
            }
            finishRecording(true);

            Log.d(TAG, aiResult.toString());
            Message.obtain(handler, 6, aiResult).sendToTarget();
        }

        public final void notifyReadyForSpeech(SpeechReadyInfo params) {
            String audioFile = params.getAudioFile();

            if (audioFile != null) {
                try {
                    // The header is written before the ready message is posted, so the listener
                    // sees a null audio file path whenever the file could not be created.
                    writeWavHeader(new File(audioFile));
                } catch (Exception e) {
                    /** 如果本次Wav文件不可用，置空文件路径。 */
                    params.setAudioFile(null);
                    closeWavFile();

                    e.printStackTrace();
                    Log.e(TAG, e.getMessage());
                }
            }
            Message.obtain(handler, 5, params).sendToTarget();
        }

        /**
         * The buffer is posted first and then appended to the WAV file; a write failure closes the
         * file, and later buffers are not saved.
         */
        public final void notifyBufferReceived(byte[] buffer, long time) {
            Object[] arr = new Object[2];
            arr[0] = buffer;
            arr[1] = time;

            Message.obtain(handler, 2, arr).sendToTarget();
            if (wavWriter != null) {
                try {
                    wavWriter.write(buffer, 0, buffer.length);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.e(TAG, ex.getMessage());
                    closeWavFile();
                }
            }
            /** 本地唤醒时不做无语音超时检查 */
            if (noSpeechTimeout > 0
                    && vadEnabled
                    && (vadStatus == VAD_IDLE || vadStatus == VAD_UN_IDLE)
                    && System.currentTimeMillis() - startTime > noSpeechTimeout
                    && !(LocalWakeupParams.class.isInstance(params))
                    ) {
                handleError(new AIError(70904, "没有检测到语音", recordId));
            }
        }

        /**
         * The file is closed right after end of speech, so its header sizes are final.
         */
        public final void notifyEndOfSpeech() {
            Message.obtain(handler, 3).sendToTarget();

            closeWavFile();
        }

        public final void notifyLastResult(AIResult aiResult) {
            /** 如果识别引擎已经停止,忽略本次结果回调 */
            if (stopped.get()) {
                return;
            }

            /** 发送完毕，资源未释放.. */
            finishRecording(false);
            Message.obtain(handler, 6, aiResult).sendToTarget();
        }
    }

    /**
     * Builds a JSON object of stats keys set to zero; org.json removes a key whose value is put as
     * null, so "performs" never appears.
     */
    final class RecordStats {
        private JSONObject createStatsJson() {
            JSONObject json = new JSONObject();

            try {
                json.put("start_listening", 0L);
                json.put("ready_for_speech", 0L);
                json.put("beginning_of_speech", 0L);
                json.put("performs", null);
                json.put("vad_idle", 0L);
                json.put("vad_start", 0L);
                json.put("vad_end", 0L);
                json.put("end_of_speech", 0L);
                json.put("payload_size", 0);

                return json;
            } catch (Exception e) {
                // On failure the partly filled object is returned.
                return json;
            }
        }

        @Override
        public String toString() {
            JSONObject json = createStatsJson();
            return json.toString();
        }

    }

    /**
     * Recorder listener bound in startRecording; it keeps the outer engine to reach its session
     * fields.
     */
    final class RecordCallback implements AIRecordListener {
        private SpeechEngine engine;

        private RecordCallback() {
            engine = SpeechEngine.this;
        }

        @Override
        public final void onRecordStarted() {
            // The timeout and buffer offsets are measured from the actual recording start, not
            // from start().
            engine.startTime = System.currentTimeMillis();

            SpeechReadyInfo speechReadyInfo = new SpeechReadyInfo();
            speechReadyInfo.setRecordId(engine.recordId);
            speechReadyInfo.setTimestamp(engine.startTime);
            /** 用户可以显式配置存储音频文件 */
            /** 1. 使用唯一标志作为存储文件名 */
            /** 2. 指定文件路径 */
            /** 没显式配置，则不存储音频文件 */
            String audioFilePath = params.getAudioFilePath();
            // With useRecordIdFilename the path is treated as a directory: "/sdcard/rec" and id
            // "abc" give "/sdcard/rec/abc.wav". Otherwise the path is the file itself, and null
            // means no file.
            if (audioFilePath != null && params.isUseRecordIdFilename()) {
                File wavefile = new File(audioFilePath, engine.recordId + ".wav");
                audioFilePath = wavefile.getPath();
            }

            speechReadyInfo.setAudioFile(audioFilePath);

            dispatcher.notifyReadyForSpeech(speechReadyInfo);
            engine.noSpeechTimeout = params.getNoSpeechTimeout();

            // The counters are reset per recording so limits and VAD states don't carry over from
            // the previous session.
            engine.payloadSize = 0;
            engine.vadStatus = VAD_UN_IDLE;
        }

        @Override
        public final void onBufferReceived(byte[] data, int len) {
            // Negative lengths are AudioRecord.read error codes; an unlisted code throws with a
            // null message.
            if (len < 0) {
                String msg = null;
                switch (len) {
                    case AudioRecord.ERROR:
                        msg = "Read from AudioRecord occur ERROR";
                        break;

                    case AudioRecord.ERROR_BAD_VALUE:
                        msg = "Read from AudioRecord occur ERROR_BAD_VALUE";
                        break;

                    case AudioRecord.ERROR_INVALID_OPERATION:
                        msg = "Read from AudioRecord occur ERROR_INVALID_OPERATION";
                        break;

                    default:
                        break;
                }

                throw new RuntimeException(msg);
            }

            engine.payloadSize += len;

            // The error is raised on every buffer past the limit, but handleError acts only on the
            // first one.
            if (maxRecordDataSize > 0 && engine.payloadSize > maxRecordDataSize) {
                Log.d(TAG, "payloadSize: " + engine.payloadSize);
                engine.handleError(new AIError(70905, "音频时长超出阈值(" + params.getMaxSpeechTimeS() + "s)", engine.recordId));
            }

            // An exact-length copy, so only len bytes reach the engine and the listener.
            final byte[] dataRealSize = new byte[len];
            System.arraycopy(data, 0, dataRealSize, 0, len);

            long timeOffset = System.currentTimeMillis() - engine.startTime;
            engine.engine.feed(dataRealSize);

            dispatcher.notifyBufferReceived(dataRealSize, timeOffset);
        }

        @Override
        public final void onRecordStopped() {
            // After handleError the recorder is already released and the engine cancelled, so this
            // path is skipped.
            if (!engine.stopped.get()) {
                engine.audioRecord.release();

                engine.dispatcher.notifyEndOfSpeech();
                engine.engine.stop();
                Log.d(TAG, "called aiEngine.stop() in onRecordStop.");
            }
        }

        @Override
        public final void onException(Exception e) {
            engine.handleError(new AIError(70903, "异常: " + e.getMessage(), engine.recordId));
        }
    }


    /**
     * getAndSet lets only the first error through. The finally block posts the error even if
     * releasing the recorder or cancelling the engine throws.
     */
    final void handleError(AIError error) {
        if (!this.stopped.getAndSet(true)) {
            try {
                if (audioRecord != null) {
                    audioRecord.release();
                }

                if (engine != null) {
                    engine.cancel();
                }
            } finally {
                dispatcher.notifyError(error);
            }
        }
    }

    /**
     * Returns the recorder, or null when none could be created. A recorder whose start() failed is
     * still returned, after the error has been reported.
     */
    private IAudioRecord startRecording() {

        final AISampleRate aiSampleRate = params.getSampleRate();

        IAudioRecord record = null;

        // A mock recorder is built from the request params; a real one needs only the sample rate.
        record = ((params.isUseMock())
                ? MockAudioRecord.create(params)
                : AIAudioRecord.create(aiSampleRate));

        if (record == null) {
            handleError(new AIError(70901, "无法获取录音设备!"));
        } else {
            // Stored before start() so that handleError can release it if starting fails.
            audioRecord = record;
            /** 绑定录音回调接口 */
            audioRecord.setAIRecordListener(recordCallback);
            /** 计算最大音频空间 */
            maxRecordDataSize = audioRecord.calcAudioSize(params.getMaxSpeechTimeS() * 1000);
            Log.d(TAG, "maxRecordDataSize: " + maxRecordDataSize);
            if (!audioRecord.start()) {
                handleError(new AIError(70903, "录音失败!"));
            }
            record = audioRecord;
        }

        return record;
    }

    @Override
    public String getInfo(int key) {
        return engine.getOption(key);
    }
}
