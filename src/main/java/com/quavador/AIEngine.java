/*
 * Wraps a native speech engine library that is loaded once per process. init runs on the
 * instance's work queue: it prepares the VAD resource, creates the native handle, and then posts
 * the result to a Handler, which calls the listener's onInit. start2, feed and stop run on the
 * caller's thread under the instance lock. They need init to have succeeded, and feed and stop
 * also need a started session. cancel and destroy are queued on the same work queue as init. The
 * native engine reports results through the aiengine_callback passed to start2.
 */
package com.quavador;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import app.vad.VadResource;

import com.quavador.common.Log;
import com.quavador.common.Util;
import com.quavador.common.WorkQueue;

import org.json.JSONObject;

public class AIEngine {

    /**
     * 音频输入的数据回调接口
     */
    public interface aiengine_callback {
        String UTF8 = "UTF-8";
        int CB_TYPE_VAD = 1;
        int CB_TYPE_ERR_REP = 2;
        int CB_TYPE_PERF_REP = 3;
        int CB_TYPE_RESP_FINISH = 4;
        int CB_TYPE_RESP_WAKE_UP = 5;
        int CB_TYPE_RESP_SV = 6;
        int CB_TYPE_RESP_GRAMMAR = 7;
        int CB_TYPE_CLOUD_ASR = 8;
        int CB_TYPE_LOCAL_ASR = 9;
        int CB_TYPE_CLOUD_DLG = 10;
        int CB_TYPE_RESP_WAKEUP_ASR = 11;
        int CB_TYPE_RESPONSE = 0;
        int CB_TYPE_INVALID = -1;

        /**
         * VAD state codes; VAD_UN_IDLE is -1, outside the 0 to 2 range of the other three.
         */
        int VAD_IDLE = 0;
        int VAD_START = 1;
        int VAD_END = 2;
        int VAD_UN_IDLE = -1;

        /**
         * Passed to aiengine_start as the engine's callback; data_len gives how many bytes of data
         * are valid.
         */
        int run(byte[] key, int subCbType, byte[] data, int data_len);
    }

    /**
     * Static, so it is shared by every instance; a failed load leaves it false, so the next
     * constructor tries again.
     */
    private static boolean libraryLoaded = false;
    /**
     * Only created under unit testing, where its looper stands in for the main looper.
     */
    private static HandlerThread handlerThread;
    private WorkQueue workQueue;
    /**
     * Zero until init gets a nonzero handle from aiengine_new, and reset to zero by destroy.
     */
    private long nativeHandle;
    private String sessionId;
    private AIEngineConfig config;
    /**
     * Created only after a nonzero native handle; while it is null, sendJson drops its input.
     */
    private LogReporter engineSession;

    final String TAG = AIEngine.class.getName();
    private boolean initialized = false;
    private boolean started = false;
    private boolean logEnabled = false;
    /**
     * Static and replaced by every constructor, so init posts to whichever handler is current when
     * its task finishes.
     */
    static Handler handler;

    public AIEngine() {
        synchronized (this) {
            if (!libraryLoaded) {
                try {
                    // Resolved as libaiengine-arm-and.so. On failure the error is only logged, so
                    // later native calls throw UnsatisfiedLinkError.
                    System.loadLibrary("aiengine-arm-and");
                    libraryLoaded = true;
                } catch (UnsatisfiedLinkError e) {
                    Log.e("Emergency Error", "Please check useful libaiengine-arm-and.so, and put it in your libs dir!");
                }
            }
        }

        boolean testing = Util.isUnitTesting();
        if (testing) {
            handlerThread = new HandlerThread("handlerThread-AIEngine");
            handlerThread.start();
        }

        // Outside tests, onInit runs on the main thread of the context held by AIEngineConfig.
        Looper looper = testing ? handlerThread.getLooper() : AIEngineConfig.getContext().getMainLooper();
        handler = new Handler(looper) {

            @Override
            public void handleMessage(Message msg) {
                EngineListener l = (EngineListener) msg.obj;

                if (l == null) {
                    return;
                }

                // what carries init's ret: 0 gives SUCCESS, and anything else (init sends -1)
                // gives ERROR_INIT.
                if (msg.what == 0) {
                    l.onInit(AIEngineErrorCode.SUCCESS);
                } else {
                    l.onInit(AIEngineErrorCode.ERROR_INIT);
                }

            }

        };

        if (workQueue == null) {
            // init, cancel and destroy submit their work here instead of running on the caller's
            // thread.
            workQueue = new WorkQueue(1);
        }
    }

    public AIEngine(AIEngineConfig config) {
        this();

        this.config = config;

        // Read once here; the no-arg constructor leaves config null and logging off, so init then
        // creates the engine from a null config string.
        logEnabled = config.isLogEnable();
    }

    /**
     * Because init finishes asynchronously, a call made before onInit reports SUCCESS gets false
     * here.
     */
    private boolean checkInitialized() {
        if (!initialized) {
            Log.e(TAG, "语音引擎尚未成功初始化，请使用设置AIEngine.OnInitListener(int)回调接口！");
            return false;
        }
        return true;
    }

    /**
     * 初始化语音引擎
     *
     * @param app_context  上下文环境
     * @param initlistener 初始化回调接口
     */
    public final void init(final Context app_context, EngineListener initlistener) {
        // With a null listener nothing is queued, so the engine is never created.
        if (initlistener == null) {
            return;
        }

        final EngineListener l = initlistener;
        Util.logThread("init called in thread");

        workQueue.execute(new Runnable() {

            @Override
            public void run() {
                int ret = -1;
                if (config != null) {
                    if (config.getVadEnable()) {
                        VadResource resource = config.getVadResource();
                        if (resource.resourceName == null) {
                            resource.resourceName = "vad.0.6";
                        }
                        // The bare name, also when a former init has stored the full path.
                        String name = resource.resourceName.substring(resource.resourceName.lastIndexOf('/') + 1);
                        Util.copyResource(app_context, name);
                        // The absolute path is written back into the config's VadResource before
                        // config.toString() is taken below, so "vad.0.6" becomes "<resource
                        // dir>/vad.0.6".
                        resource.resourceName = Util.getResourceDir(app_context)+"/"+name;
                    }
                }

                String config_string = config == null ? null : config.toString();

                Log.i(TAG, "config" + config_string);
                Util.logThread("init executed in thread");
                // The Context argument is passed as null.
                nativeHandle = aiengine_new(config_string, null);

                Log.d(TAG, "AIEngine create return " + nativeHandle + ".");

                // A zero handle means creation failed; initialized stays false.
                if (nativeHandle == 0) {
                    ret = -1;
                } else {
                    engineSession = new LogReporter(nativeHandle);
                    engineSession.reportInstanceInfo(app_context);
                    initialized = true;
                    ret = 0;
                }

                // The listener travels as msg.obj and ret as msg.what, so onInit runs on the
                // handler's looper, not on the worker.
                Message.obtain(handler, ret, l).sendToTarget();
            }

        });
    }

    /**
     * 启动语音引擎
     *
     * @param config   aiengine配置项的json数据格式
     * @param callback 语音引擎回调方法
     */
    public final synchronized String start2(String config, aiengine_callback callback) {
        if (checkInitialized()) {
            // The native start writes the session id here. trim() then strips the trailing zero
            // bytes: "abc" followed by 61 NULs becomes "abc".
            byte[] sessionbuf = new byte[64];
            synchronized (this) {
                // A second start while one is running, or a null or empty config, returns null
                // without calling native code.
                if (started || (config == null) || (config.length() == 0)) {
                    return null;
                }

                Util.logThread("start executed in thread");
                Log.d(TAG, "AIEngine.start()");
                int ret = aiengine_start(nativeHandle, config, sessionbuf, callback);
                // Any result other than -1 counts as success.
                if (ret != -1) {
                    sessionId = new String(sessionbuf).trim();
                    if (sessionId != null) {
                        started = true;
                    }
                    return sessionId;
                }
            }
        }

        return null;
    }

    /**
     * 给语音引擎喂音频数据
     *
     * @param audioData 音频数据
     */
    public final int feed(byte[] audioData) {
        // Returns the native result only when initialized and started, and -1 otherwise; a null
        // audioData throws NullPointerException at its length.
        if (checkInitialized()) {
            synchronized (this) {
                if (started) {
                    Util.logThread("feed executed in thread");
                    Log.d(TAG, "AIEngine.feed()");
                    return aiengine_feed(nativeHandle, audioData, audioData.length);
                }
                return -1;
            }
        }
        return -1;
    }

    /**
     * Always returns 0. The JSON is forwarded only when the config enabled logging and init has
     * created engineSession.
     */
    public final int sendJson(JSONObject json) {
        if (logEnabled) {
            if (engineSession != null) {
                engineSession.sendLog(json);
            }
        }
        return 0;
    }

    /**
     * 停止语音引擎
     *
     * @return 0:success -1:failed
     */
    public final int stop() {
        if (checkInitialized()) {
            int ret = 0;
            synchronized (this) {
                if (!started) {
                    return -1;
                }

                Log.d(TAG, "AIEngine.stop()");
                Util.logThread("stop executed in thread");
                ret = aiengine_stop(nativeHandle);
                // started is cleared only on a 0 result, so after a failed stop the session still
                // counts as running and feed keeps passing audio to the native engine.
                if (ret == 0) {
                    started = false;
                }
                return ret;
            }
        }
        return -1;
    }

    /**
     * 取消语音引擎
     */
    public final void cancel() {
        final AIEngine engine = this;
        // Captured on the caller's thread. If no start2 has succeeded yet, this is null, and the
        // queued cancel still matches while sessionId stays null.
        final String session = sessionId;
        Util.logThread("cancel called in thread");
        // Queued, so cancel returns before the native cancel runs. started is cleared whatever
        // that call returns. A start2 that succeeds before it runs sets a new sessionId object,
        // and that new session is left running.
        workQueue.execute(new Runnable() {
            public void run() {
                if (checkInitialized() && session == sessionId) {
                    synchronized (engine) {
                        Util.logThread("cancel executed in thread");
                        Log.d(TAG, "AIEngine.cancel()");
                        aiengine_cancel(nativeHandle);
                        started = false;
                    }
                }
            }
        });
    }

    /**
     * 销毁语音引擎
     */
    public final void destroy() {
        final AIEngine engine = this;
        Util.logThread("destory called in thread");
        // The queued task frees the native handle and resets the flags, so later calls fail
        // checkInitialized. It then calls destroy on the same work queue that runs it.
        workQueue.execute(new Runnable() {
            public void run() {
                if (checkInitialized()) {
                    synchronized (engine) {
                        Util.logThread("destory executed in thread");
                        Log.d(TAG, "AIEngine.delete()");
                        aiengine_delete(nativeHandle);
                        Log.d(TAG, "AIEngine.delete() finished.");
                        started = false;
                        initialized = false;
                        nativeHandle = 0;
                        workQueue.destroy();
                    }
                }
            }
        });
    }

    /**
     * 获取配置项的值
     *
     * @param key 配置项的key值
     * @return 配置项的值
     */
    public final String getOption(int key) {
        // A 1024-byte buffer filled by the native call. A 0 result means success, and the text is
        // trimmed of padding; no checkInitialized is done here.
        byte[] value = new byte[1024];
        if (0 == aiengine_opt(nativeHandle, key, value, 1024)) {
            return new String(value, 0, 1024).trim();
        }
        return null;
    }

    public final AIEngineConfig getConfig() {
        return this.config;
    }

    public final WorkQueue getWorkQueue() {
        return this.workQueue;
    }

    /**
     * The native entry points are static and take the handle explicitly; each instance passes its
     * own nativeHandle.
     */
    public static native long aiengine_new(String cfgstr, Context app_context);

    public static native int aiengine_start(long handle, String cfgstr, byte[] sessionbuf, aiengine_callback callback);

    public static native int aiengine_stop(long handle);

    public static native int aiengine_feed(long handle, byte[] audioData, int dataSize);

    public static native int aiengine_delete(long handle);

    public static native int aiengine_get_device_id(byte[] id, Context app_context);

    public static native int aiengine_opt(long handle, int key, byte[] value, int size);

    public static native int aiengine_cancel(long handle);

    public static native int aiengine_log(long handle, String log);
}
