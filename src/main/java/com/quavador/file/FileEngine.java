/*
 * Runs one speech-engine session over audio already held in memory and delivers its result or
 * error to a SpeechListener on the handler's thread. start claims the session through the running
 * flag, starts a native record and remembers its callback type by record id. It then launches an
 * EngineTask that feeds the whole buffer and stops the engine in the background. The engine calls
 * run, which turns a JSON error into onError or wraps the payload as one final AIResult for
 * onResults. callbackEnabled lets reportError act at most once per start, and finishRecord clears
 * running so the next start is allowed.
 */
package com.quavador.file;

import android.os.AsyncTask;
import android.os.Handler;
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
import com.quavador.speech.SpeechListener;
import com.quavador.speech.SpeechParams;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * 文件引擎
 *
 */
public class FileEngine implements AIEngine.aiengine_callback,SpeechEngine {

    public final String Tag = FileEngine.class.getName();

    private AIEngine engine;
    private SpeechParams params;
    private SpeechListener listener;
    private String recordId;
    /**
     * Replaced by a fresh task on every start, because an AsyncTask can execute only once; this
     * first instance only gives cancel something to act on before any start.
     */
    private EngineTask task = new EngineTask();
    private Handler handler;
    /**
     * Cleared by the first reportError of a session, so only one error or cancel is handled; start
     * sets it again.
     */
    private AtomicBoolean callbackEnabled = new AtomicBoolean(true);
    /**
     * True from a successful claim in start until finishRecord runs; a start while it is true is
     * refused.
     */
    private AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Callback type per record id, filled in start and read in run to set the result's response
     * type.
     */
    private Map<String, Integer> responseTypes = new HashMap<String, Integer>();

    public FileEngine(FileEngineListener listener, AIEngineConfig config) {
        final FileEngine self = this;
        // The no-argument Handler binds to the constructing thread's Looper, so listener callbacks
        // run there; what 2 carries an AIResult and what 1 an AIError, matching the codes posted
        // by run and reportError.
        handler = new Handler() {
            @Override
            public final void handleMessage(Message msg) {
                if (self.listener != null) {
                    switch (msg.what) {
                        case 2:
                            self.listener.onResults((AIResult) msg.obj);
                            break;
                        case 1:
                            self.listener.onError((AIError) msg.obj);
                            break;
                        default:
                            break;
                    }
                }
            }
        };
        // The listener must also be a SpeechListener, because createEngine casts it.
        createEngine(listener, config);
    }



    /**
     * With a null error it only closes the record, which is logged as a normal finish, and posts
     * nothing; cancel relies on this. After callbacks are disabled, further calls do nothing until
     * the next start.
     */
    private void reportError(AIError error) {
        if (callbackEnabled.compareAndSet(true, false)) {
            finishRecord(recordId, error);
            if (error != null) {
                Log.w(Tag, "ResEngine.onError():" + error.toString());
                Message msg = Message.obtain(handler, 1, error);
                msg.sendToTarget();
            }
        }
    }

    /**
     * The log event is sent only when logging is enabled, the device is online and params exist,
     * but running is cleared in every case, so this call is what ends a session.
     */
    private void finishRecord(String recordId, AIError error) {
        if (engine.getConfig().isLogEnable() && Util.isOnline(AIEngineConfig.getContext())) {
            if (params != null) {
                final JSONObject logJson = new JSONObject();
                String userId = params.getUserId();
                JSONUtil.putQuietly(logJson, "applicationId", "dummy");
                JSONUtil.putQuietly(logJson, "userId", userId);
                JSONUtil.putQuietly(logJson, "recordId", recordId);
                JSONUtil.putQuietly(logJson, "logType", "RECORDLOG");
                if (error == null) {
                    JSONUtil.putQuietly(logJson, "logEvent", "ANDROID_SDK_RECORD_FINISH");
                } else {
                    JSONUtil.putQuietly(logJson, "logEvent", "ANDROID_SDK_ERROR");
                    JSONUtil.putQuietly(logJson, "error", error.toString());
                }

                engine.sendJson(logJson);
            }
        }
        running.set(false);
    }

    @Override
    public void cancel() {
        // Stops the feeding task first, then the native engine, then closes the record without an
        // error callback.
        task.cancel(true);
        engine.cancel();
        reportError(null);
    }

    public void createEngine(EngineListener el, AIEngineConfig c) {
        // Changes the caller's config: VAD is switched off before the engine is built from it.
        c.setVadEnable(false);
        AIEngine re = new AIEngine(c);
        listener = (SpeechListener) el;
        re.init(AIEngineConfig.getContext(), el);
        engine = re;
    }

    @Override
    public String getInfo(int what) {
        return engine.getOption(what);
    }

    /**
     * Treats a message as an error when it parses as a JSON object with an errId or error key;
     * null or unparsable text yields false.
     */
    public boolean processErrorCallback(String msg) {
        if(msg != null){
            try {
                JSONObject result = new JSONObject(msg);
                return result.has("errId") || result.has("error");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public void release() {
        // cancel runs first, so the task and the record are closed before the native engine is
        // destroyed.
        cancel();
        engine.destroy();
    }

    @Override
    public void start(BaseRequestParams p) {
        // Only one session at a time: a second start while one is running is only logged and
        // ignored.
        if (running.compareAndSet(false, true)) {
            callbackEnabled.set(true);
            params = (SpeechParams)p;
            // The placeholder user id is replaced by the device's id before the params are
            // serialized.
            if (params.getUserId().equals("unknown_user_id")) {
                params.setUserId(Util.getUserId(AIEngineConfig.getContext()));
            }
            String json = params.toString();
            Log.i(Tag, "Params:\t" + json);
            // start2 registers this object as the aiengine_callback, so results arrive in run; a
            // null id means the record could not start.
            String id = engine.start2(json, this);
            if (id == null) {
                reportError(new AIError(70902, "无法启动语音引擎!"));
            } else {
                recordId = id;
                responseTypes.put(id, params.getCallbackType());
                task = new EngineTask();
                task.execute(new Object[]{null});
            }
        } else {
            Log.w(Tag, "文件引擎已经启动，请取消上一次操作后重新开始!");
        }
    }

    @Override
    public void stop() {

    }

    @Override
    public int run(byte[] recordIdBytes, int subCbType, byte[] data, int dataLength) {
        // trim drops padding such as trailing NULs and spaces from the record id.
        String rid = new String(recordIdBytes).trim();
        // Only the first dataLength bytes of data are valid. For example, 5 copies data[0..4].
        byte[] byteBuffer = new byte[dataLength];
        System.arraycopy(data, 0, byteBuffer, 0, dataLength);
        Log.i(Tag, "[subCbType = " + subCbType + ", recordId = " + rid + ", data.length() = " + byteBuffer.length + "]");
        if (subCbType == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
            Log.i(Tag, "callback:" + new String(byteBuffer).trim());
            // Returns early for error messages: reportError closes the record, and if no session
            // is running the message is dropped.
            if (processErrorCallback(new String(byteBuffer))) {
                Log.i(Tag, "onError:" + running.get());
                if (running.get() && subCbType == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
                    reportError(new AIError(Util.newUTF8String(byteBuffer), rid));
                }
                return 0;
            }
        }

        // The callback type that start saved for this record id becomes the result's response
        // type.
        int cbType = responseTypes.get(rid);
        Log.i(Tag, "cbType:" + cbType);
        AIResult cbObj = new AIResult();
        cbObj.setTimestamp(System.currentTimeMillis());
        cbObj.setResponseType(cbType);
        cbObj.setRecordId(rid);
        cbObj.setResultType(subCbType);
        // JSON payloads become a UTF-8 string, and any other type keeps the raw bytes.
        cbObj.setResultObject(
                subCbType == AIConstant.AIENGINE_MESSAGE_TYPE_JSON ? Util.newUTF8String(byteBuffer) : byteBuffer);
        Log.d(Tag, cbObj.toString());
        // Each callback is marked last, so one call delivers the whole result for the file.
        cbObj.setLast(true);
        // In a cancelled or failed session callbacks are disabled, so the result is dropped, but
        // the record is still finished below.
        if (callbackEnabled.get()) {
            Message msg = Message.obtain(handler, 2, cbObj);
            msg.sendToTarget();
        }
        finishRecord(rid, null);
        return 0;
    }

    /**
     * 文件处理线程
     *
     */
    final class EngineTask extends AsyncTask<Object, Object, Object> {

        /**
         * The enclosing FileEngine; engine.engine is its AIEngine.
         */
        private FileEngine engine;

        private EngineTask() {
            engine = FileEngine.this;
        }

        @Override
        protected final Object doInBackground(Object... args) {
            try {
                // The whole buffer goes in one feed call and stop then ends the input; an empty
                // data array skips both.
                if (engine.params.getData().length > 0) {
                    engine.engine.feed(engine.params.getData());
                    engine.engine.stop();
                }
            } catch (Exception e) {
                // Goes through reportError, so running is cleared and a later start is allowed.
                engine.reportError(new AIError(70911, "未知错误"));
            }
            return null;
        }
    }

}
