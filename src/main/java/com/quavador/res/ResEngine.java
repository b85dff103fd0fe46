/*
 * Runs one resource request at a time on an AIEngine and relays the engine's native callbacks to a
 * ResListener. start, cancel and release post their work onto the engine's work queue. start
 * claims isStarted, fills in the user id and calls start2 with the params JSON. It then stores the
 * callback type under the returned record id and calls engine.stop. The engine calls back through
 * run, which looks up that callback type, routes error JSON to handleError and wraps other
 * payloads in an AIResult. Errors and results reach the listener through a Handler message;
 * isRunning stops delivery once a session ends, and logRecord clears isStarted so a new start is
 * accepted.
 */
package com.quavador.res;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.quavador.AIEngine;
import com.quavador.AIEngineConfig;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.EngineListener;
import com.quavador.SpeechEngine;
import com.quavador.common.AIConstant;
import com.quavador.common.JSONUtil;
import com.quavador.common.Log;
import com.quavador.common.Util;
import com.quavador.param.BaseRequestParams;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class ResEngine implements AIEngine.aiengine_callback, SpeechEngine {

    public final String Tag = ResEngine.class.getName();

    private ResParams params;
    private AIEngine engine;

    private ResListener listener;

    /**
     * True while results may be posted to the listener; handleError flips it to false once per
     * session and start sets it back to true.
     */
    private AtomicBoolean isRunning = new AtomicBoolean(true);

    /**
     * Only one request may be active: start claims this flag and logRecord clears it.
     */
    private AtomicBoolean isStarted = new AtomicBoolean(false);

    /**
     * Maps each record id to the callback type given at start; start, run, cancel and release only
     * touch it while holding a lock on the map itself.
     */
    private Map<String, Integer> callbackTypes = new HashMap<String, Integer>();

    /**
     * Record id of the latest successful start2, used when handleError writes its log record.
     */
    private String recordId;

    private HandlerThread handlerThread;

    private Handler handler;

    /**
     * Builds the delivery Handler before creating the engine, so callbacks always have a Handler
     * to post to.
     */
    public ResEngine(ResListener listener, AIEngineConfig config) {
        boolean unitTesting = Util.isUnitTesting();
        // Under unit tests messages go to a dedicated HandlerThread's looper; otherwise they go to
        // the application's main looper, so listener callbacks run on the main thread.
        if (unitTesting) {
            handlerThread = new HandlerThread("handlerThread-ResEngine");
            handlerThread.start();
        }
        Looper looper;
        if (unitTesting) {
            looper = handlerThread.getLooper();
        } else {
            looper = AIEngineConfig.getContext().getMainLooper();
        }

        final ResEngine self = this;
        handler = new Handler(looper) {
            @Override
            public final void handleMessage(Message msg) {
                // Messages are dropped, not queued, while no listener is set.
                if (self.listener == null) {
                    return;
                }
                switch (msg.what) {
                    case 1: // engine error
                        AIError error = (AIError) msg.obj;
                        self.listener.onError(error);
                        break;
                    case 2: // result
                        AIResult result = (AIResult) msg.obj;
                        self.listener.onResults(result);
                        break;
                    default:
                        break;
                }

            }
        };
        createEngine(listener, config);
    }

    /**
     * JSON payloads are decoded into a UTF-8 String and binary payloads stay as the raw byte
     * array; the timestamp is the time the result is built.
     */
    private AIResult buildResult(
        int responseType, int resultType, String recordId, byte[] data) {
        AIResult result = new AIResult();
        result.setTimestamp(System.currentTimeMillis());
        result.setResponseType(responseType);
        result.setRecordId(recordId);
        result.setResultType(resultType);
        result.setResultObject(resultType == AIConstant.AIENGINE_MESSAGE_TYPE_JSON ?
                            Util.newUTF8String(data) : data);

        Log.d(Tag, result.toString());

        return result;
    }

    /**
     * 错误及日志上报
     */
    private void handleError(AIError error) {
        // The compare-and-set makes only the first call after start log the record and notify the
        // listener; later calls, including the null passed by cancel and release, do nothing until
        // start resets isRunning.
        if (isRunning.compareAndSet(true, false)) {

            logRecord(recordId, error);

            // A null error ends the session and writes a finish log, but the listener gets no
            // callback.
            if (error != null) {
                Log.w(Tag, "ResEngine.onError():" + error.toString());
                Message.obtain(handler, 1, error).sendToTarget();
            }
        }
    }

    /**
     * The log is sent only when logging is enabled, the device is online and params exist;
     * isStarted is cleared in every case.
     */
    private void logRecord(String recordId, AIError error) {
        if (engine.getConfig().isLogEnable() && Util.isOnline(AIEngineConfig.getContext())) {
            if (params != null) {
                JSONObject log = new JSONObject();
                String userId = params.getUserId();

                JSONUtil.putQuietly(log, "applicationId", "dummy");
                JSONUtil.putQuietly(log, "userId", userId);
                JSONUtil.putQuietly(log, "recordId", recordId);
                JSONUtil.putQuietly(log, "logType", "RECORDLOG");

                if (error == null) {
                    JSONUtil.putQuietly(log, "logEvent", "ANDROID_SDK_RECORD_FINISH");
                } else {
                    JSONUtil.putQuietly(log, "logEvent", "ANDROID_SDK_ERROR");
                    JSONUtil.putQuietly(log, "error", error.toString());
                }

                engine.sendJson(log);
            }
        }
        isStarted.set(false);
    }

    @Override
    public void cancel() {
        // Queued on the work queue, so it runs after any start that was submitted earlier.
        if (engine != null) {
            final ResEngine self = this;
            engine.getWorkQueue().execute(new Runnable() {
                @Override
                public final void run() {
                    self.engine.cancel();
                    synchronized (self.callbackTypes) {
                        self.callbackTypes.clear();
                    }
                    self.handleError(null);
                }
            });
        }

    }

    public void createEngine(EngineListener listener, AIEngineConfig config) {
        // VAD is turned off before the AIEngine is built from this config.
        config.setVadEnable(false);
        AIEngine engine = new AIEngine(config);
        // The listener is cast to ResListener, so passing any other EngineListener throws
        // ClassCastException.
        setResListener((ResListener) listener);
        engine.init(AIEngineConfig.getContext(), listener);
        this.engine = engine;
    }

    @Override
    public String getInfo(int infoType) {
        return engine.getOption(infoType);
    }

    /**
     * Returns true only when the text parses as a JSON object with an errId or error key; null or
     * unparseable text returns false.
     */
    public boolean processErrorCallback(String json) {
        boolean isError = false;
        if (json == null) {
            return isError;
        }
        try {
            JSONObject js = new JSONObject(json);
            if (js.has("errId") || js.has("error")) {
                isError = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isError;
    }

    @Override
    public void release() {
        if (engine != null) {
            final ResEngine self = this;
            // handleError runs before destroy because logRecord may still send its log through the
            // engine.
            engine.getWorkQueue().execute(new Runnable() {
                @Override
                public final void run() {
                    synchronized (self.callbackTypes) {
                        self.callbackTypes.clear();
                    }
                    self.handleError(null);
                    self.engine.destroy();
                }
            });
        }
    }

    @Override
    public int run(byte[] recIdBytes, int subCbType, byte[] data, int size) {
        int ret = 0;
        Log.i(Tag, "callback response  in run");
        String recId = new String(recIdBytes).trim();
        byte[] tmp = new byte[size];
        System.arraycopy(data, 0, tmp, 0, size);
        Log.i(Tag, "[subCbType = " + subCbType
                + ", recordId = " + recId
                + ", data.length() = " + tmp.length + ",size:" + size + "]");
        int cbType;

        synchronized (callbackTypes) {
            if (!callbackTypes.containsKey(recId)) {
                Log.w(Tag, "recordid not found in type-hashmap, unknown type!");
                return -1;
            }
            cbType = callbackTypes.get(recId);
        }
        Log.i(Tag, "cbType:" + cbType);
        // An error JSON produces no result; it is reported only while a session is started, and 0
        // is returned either way.
        if (subCbType == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
            Log.i(Tag, "callback:" + new String(tmp).trim());
            if (processErrorCallback(new String(tmp))) {
                Log.i(Tag, "onError:" + isStarted.get());
                if (isStarted.get()) {
                    if (subCbType == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
                        handleError(new AIError(Util.newUTF8String(tmp), recId));
                    }
                }

                return ret;
            }
        }

        // A size of 0 marks the end of the stream. For a binary callback it gives an empty
        // payload, writes the finish log, clears isStarted and flags the result as last.
        boolean isLast = size == 0;
        AIResult result;
        if (subCbType == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
            result = buildResult(cbType, subCbType, recId, tmp);
        } else if (subCbType == AIConstant.AIENGINE_MESSAGE_TYPE_BIN) {
            result = buildResult(cbType, subCbType, recId, tmp);
            if (isLast) {
                logRecord(recId, null);
                result.setLast(true);
            }
        } else {
            // Payloads that are neither JSON nor binary are ignored.
            return ret;
        }

        // Results that arrive after handleError has ended the session are dropped.
        if (isRunning.get()) {
            Message.obtain(this.handler, 2, result)
                .sendToTarget();
        }

        return ret;
    }

    public void setResListener(ResListener listener) {
        this.listener = listener;
    }

    @Override
    public void start(BaseRequestParams params) {
        if (this.engine != null) {
            final ResEngine self = this;
            this.engine.getWorkQueue().execute(new Runnable() {
                @Override
                public final void run() {
                    // A second start while a request is active only logs a warning.
                    if (self.isStarted
                        .compareAndSet(false, true)) {
                        self.isRunning.set(true);

                        self.params = (ResParams) params;
                        // A placeholder user id, set when ResParams had no context, is replaced
                        // with the id for the current context.
                        if (self.params.getUserId().equals("unknown_user_id")) {
                            self.params.setUserId(Util.getUserId(AIEngineConfig.getContext()));
                        }

                        String str = self.params.toString();
                        Log.i(self.Tag, "Params:\t" + str);


                        // start2 and the map insert share the map's lock, so a run call for the
                        // new record id on another thread waits until its callback type is
                        // registered.
                        synchronized (self.callbackTypes) {
                            String newRecordId = self.engine.start2(str,
                                self);
                            // A null record id means the engine did not start; it is reported as
                            // error 70902, which ends the session.
                            if (newRecordId == null) {
                                self.handleError(
                                    new AIError(70902, "无法启动语音引擎!"));
                                return;
                            }
                            self.recordId = newRecordId;
                            self.callbackTypes.put(self.recordId,
                                self.params.getCallbackType());
                        }
                        // stop follows straight after the start, so the caller never needs to call
                        // stop.
                        self.engine.stop();
                    } else {
                        Log.w(self.Tag, "资源引擎已经启动，请取消上一次操作后重新开始!");
                        return;
                    }
                }
            });
        }
    }

    /**
     * Does nothing, because start already stops the engine once the request is registered.
     */
    @Override
    public void stop() {
    }

}
