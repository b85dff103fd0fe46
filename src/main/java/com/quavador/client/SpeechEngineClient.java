/*
 * Connects an app to a speech engine that runs in a separate Android service over AIDL, and passes
 * the engine's callbacks back to a SpeechListener. The constructor calls createEngine, which binds
 * to the service on a helper thread. That thread waits on this object until onServiceConnected
 * stores the IService proxy and notifies, then asks the service to create an engine for this
 * client's sessionId. start, stop, cancel, getInfo and release go to the service under that
 * sessionId; while the proxy is null they only begin binding. Service callbacks arrive on
 * facadeListener, become Messages with fixed what codes, and handler calls the listener on its own
 * thread.
 */
package com.quavador.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import com.quavador.AIEngineConfig;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.EngineListener;
import com.quavador.SpeechEngine;
import com.quavador.common.AIConstant;
import com.quavador.common.Log;
import com.quavador.common.Util;
import com.quavador.param.BaseRequestParams;
import com.quavador.server.IFacadeListener;
import com.quavador.server.IService;
import com.quavador.speech.SpeechListener;
import com.quavador.speech.SpeechParams;
import com.quavador.speech.SpeechReadyInfo;

import java.util.Map;

/**
 * 这是语音引擎客户端类，用来与服务进行连接并调用aidl接口在服务中创建相应的引擎实例，同时提供几个基本操作包括create、
 * start、cancel、stop和delete等。
 * Internal Class
 */
public class SpeechEngineClient implements ServiceConnection, SpeechEngine {
    public final static String TAG = SpeechEngineClient.class.getCanonicalName();

    /**
     * Comes from AIEngineConfig.getContext(); its application context is used for both bindService
     * and unbindService, which must use the same context.
     */
    private Context context;
    /**
     * Null until onServiceConnected sets it, and null again after a disconnect or
     * safelyDisconnectTheService; every service call checks it first.
     */
    private IService service;
    /**
     * Holds the boolean from Util.ShowInstallGuide in createEngine; while it is false every
     * operation does nothing.
     */
    private boolean connected = false;
    /**
     * Sent with every service call so the service can find this client's engine; built from the
     * simple class name plus the creation time in milliseconds.
     */
    private String sessionId = SpeechEngineClient.class.getSimpleName()
            + System.currentTimeMillis();

    private SpeechListener listener;
    private AIEngineConfig config;
    public final static int MSG_INIT = 0;
    /**
     * Built with the no-argument Handler constructor, so it is tied to the Looper of the thread
     * that builds the client, and every listener call runs there. The what codes must match the
     * ones facadeListener posts: 0 init, 1 begin, 2 buffer, 3 end, 4 error, 5 ready, 6 results, 8
     * rms, 10 event.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_INIT:
                    listener.onInit(msg.arg1);
                    break;
                case 2:
                    Object[] objs = (Object[]) msg.obj;
                    byte[] buffer = (byte[]) objs[0];
                    // bufferSize was autoboxed to Long when the array was built, so it is cast
                    // back and unboxed here.
                    long bufferSize = (Long) objs[1];
                    listener.onBufferReceived(buffer, bufferSize);
                    break;
                case 1:
                    listener.onBeginningOfSpeech();
                    break;
                case 3:
                    listener.onEndOfSpeech();
                    break;
                case 5:
                    listener.onReadyForSpeech((SpeechReadyInfo) msg.obj);
                    break;
                case 8:
                    listener.onRmsChanged((Float) msg.obj);
                    break;
                case 6:
                    listener.onResults((AIResult) msg.obj);
                    break;
                case 4:
                    listener.onError((AIError) msg.obj);
                    break;
                case 10:
                    // The event type is read from arg1; the map is passed on as a raw Map.
                    listener.onEvent(msg.arg1, (Map) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Passed to the service as the callback target. Its methods run on binder threads, so each one
     * only posts a message to handler and never calls the listener directly.
     */
    private IFacadeListener.Stub facadeListener = new IFacadeListener.Stub() {
        public void onBeginningOfSpeech() throws RemoteException {
            Message.obtain(handler, 1).sendToTarget();
        }

        public void onBufferReceived(byte[] buffer, long bufferSize)
                throws RemoteException {
            Object[] objects = {buffer, bufferSize};
            Message.obtain(handler, 2, objects).sendToTarget();
        }

        public void onEndOfSpeech() throws RemoteException {
            Message.obtain(handler, 3).sendToTarget();
        }

        public void onError(AIError error) throws RemoteException {
            Message.obtain(handler, 4, error).sendToTarget();
        }

        public void onEvent(int type, final Map params) throws RemoteException {
            // The type goes into both arg1 and arg2, and the handler reads only arg1.
            Message.obtain(handler, 10, type, type, params).sendToTarget();
        }

        public void onInit(int status) throws RemoteException {
        	Log.i(TAG, "OnInit callback in IFcadeListener.Stub");
            Message.obtain(handler, MSG_INIT, status, status).sendToTarget();
        }

        public void onReadyForSpeech(SpeechReadyInfo msg)
                throws RemoteException {
            Message.obtain(handler, 5, msg).sendToTarget();
        }

        // The service's onResult reaches listener.onResults through code 6.
        public void onResult(AIResult msg) throws RemoteException {
            Message.obtain(handler, 6, msg).sendToTarget();
        }

        public void onRmsChanged(float rmsdB) throws RemoteException {
            Message.obtain(handler, 8, rmsdB).sendToTarget();
        }

    };

    /**
     * 通过服务建立语音引擎的客户端对象
     * @param config engine config
     */
    public SpeechEngineClient(SpeechListener listener, AIEngineConfig config) {
        this.config = config;
        this.listener = listener;
        // AIEngineConfig must already hold a context, because it is read statically here.
        context = AIEngineConfig.getContext();
        // The listener and config fields are set before this call because the creation thread
        // reads them later through SpeechEngineClient.this.
        createEngine(listener, this.config);
    }

    /**
     * Cancel the recognition engine.
     */
    @Override
    public void cancel() {
        Log.d(TAG, "Trying to query the cancel from the Service.");
        // A cancel while the proxy is null only starts binding; the cancel itself is not sent
        // later.
        if (connected) {
            if (this.service == null) {
                Log.d(TAG, "The service was not connected -> connecting.");
                safelyConnectTheService();
            } else {
                Log.d(TAG, "The Service is already connected -> querying the message.");
                try {
                    if (this.service != null) {
                        this.service.cancel(sessionId);
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, "An error occured during the call.");
                }
            }
        }
    }

    /**
     * Creates the engine in the service, connecting to the service first if needed.
     */
    public void createEngine(final EngineListener listener, final AIEngineConfig config) {
        Log.d(TAG, "Trying to query the create from the Service.");
        // Recomputed on every call, including the second createEngine call the helper thread makes
        // once it wakes.
        connected = Util.ShowInstallGuide(AIEngineConfig.getContext());
        if (connected) {
            if (this.service == null) {
                Log.d(TAG, "The service was not connected -> connecting.");
                /**
                 * 此线程用来创建引擎，等待服务连接后才去做
                 */
                final Object obj = this;
                // The thread holds this object's monitor, starts binding, then waits. wait
                // releases the monitor, so onServiceConnected can enter, set service and notify.
                // After waking, createEngine runs again; since service is now set, it takes the
                // else branch and sends the create request.
                Thread createEngineThread = new Thread(new Runnable() {
                    public void run() {
                        synchronized (obj) {
                            safelyConnectTheService();
                            while (service == null) {
                                try {
                                    obj.wait();
                                    createEngine(SpeechEngineClient.this.listener, SpeechEngineClient.this.config);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });
                createEngineThread.start();
            } else {
                Log.d(TAG, "The Service is already connected -> querying the message.");
                try {
                    if (service != null) {
                        // Changes the caller's config before it is serialised; the service gets
                        // config.toString() and facadeListener, not the listener argument.
                        config.setUseEngineType("speech");
                        config.setPkgName(AIEngineConfig.getContext().getPackageName());
                        service.createEngine(sessionId, facadeListener, config.toString());
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                    Log.e(TAG, "An error occured during the call.");
                }
            }
        } else {
            // When connected is false, the error is posted before an init status of -1, so the
            // listener sees onError first and then onInit(-1), both on handler's thread.
            AIError error = new AIError(70920, "无法连接到语音服务,请确认是否安装及版本是否过低");
            Message.obtain(handler, 4, error).sendToTarget();
            Message.obtain(handler, MSG_INIT, -1, -1).sendToTarget();
        }
    }

    /**
     * 获取服务内部的状态。
     */
    @Override
    public String getInfo(int type) {
        Log.d(TAG, "Trying to query the getInfo from the Service.");
        if (connected) {
            if (this.service == null) {
                Log.d(TAG, "The service was not connected -> connecting.");
                safelyConnectTheService();
            } else {
                Log.d(TAG, "The Service is already connected -> querying the message.");
                try {
                    if (this.service != null) {
                        // Returns the service's answer; in every other case (not connected, proxy
                        // null, or RemoteException) the method returns null.
                        return this.service.getInfo(sessionId, type);
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, "An error occured during the call.");
                }
            }
        }
        return null;
    }

    /**
     * Called when the connection with the service is established
     *
     * @param className The component name of the service that has been
     *                  connected
     * @param service   The IBinder of the Service's communication channel,
     *                  which you can now make calls on
     */
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        Log.d(TAG, "The service is now connected!");
        synchronized (this) {
            // asInterface wraps the binder in an IService proxy. This happens inside
            // synchronized(this) so notify reaches createEngineThread, which waits on the same
            // monitor.
            this.service = IService.Stub.asInterface(service);
            this.notify();
        }
    }

    /**
     * Called when the connection with the service disconnects
     *
     * @param className The component name of the service that has been
     *                  connected
     */
    @Override
    public void onServiceDisconnected(ComponentName className) {
        Log.d(TAG, "The connection to the service got disconnected unexpectedly!");
        // Only the proxy is cleared: connected keeps its value, so later calls see a null proxy
        // and start binding again.
        this.service = null;
    }

    /**
     * 销毁资源：释放服务端的语音引擎并断开与服务的连接。
     */
    @Override
    public void release() {
        Log.d(TAG, "Trying to query the delete from the Service.");
        if (connected) {
            // While unbound this drops the pending bind, so the engine is never created.
            if (this.service == null) {
                Log.d(TAG, "The service was not connected -> dropping the bind.");
                try {
                    // unbindService throws when this connection is not registered, and the catch
                    // only logs that.
                    context.getApplicationContext().unbindService(this);
                } catch (Exception e) {
                    Log.w(TAG, "AIService has been unbinded");
                }
            } else {
                Log.d(TAG, "The Service is already connected -> querying the message.");
                try {
                    if (this.service != null) {
                        this.service.release(sessionId);
                        // The client unbinds after the release, and also when release throws.
                        safelyDisconnectTheService();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                    Log.e(TAG, "An error occured during the call.");
                    safelyDisconnectTheService();
                }
            }
        }
    }

    /**
     * bindService is asynchronous, so the proxy appears only when onServiceConnected runs later;
     * the method does nothing if a proxy is already set.
     */
    public void safelyConnectTheService() {
        if (service == null) {
            // An explicit intent, naming the bind action, the server package and the service
            // class, chooses which remote service is bound.
            Intent intent = new Intent(
                    AIConstant.INTENT_ACTION_BIND_AIENGINE_SERVICE);
            intent.setClassName(AIConstant.AISERVER_PACKAGE,
                    "com.quavador.server.QuavaDorService");
            try {
                context.getApplicationContext().bindService(intent, this,
                        Context.BIND_AUTO_CREATE | Context.CONTEXT_INCLUDE_CODE);
                Log.d(TAG, "The Service will be connected soon (asynchronus call)!");
            }catch (Exception e){
                Log.w(TAG, "bind AIService has encountered some troubles");
            }

        }
    }

    public void safelyDisconnectTheService() {
        if (service != null) {
            // Cleared before unbinding, so later calls see no connection even if unbindService
            // throws.
            service = null;
            try {
                context.getApplicationContext().unbindService(this);
                Log.d(TAG, "The connection to the service was closed.!");
            }catch (Exception e){
                Log.w(TAG, "AIService has been unbinded");
            }
        }
    }

    /**
     * 启动语音识别引擎。具体可参考SpeechParams。
     *
     * @param params 语音识别引擎所需的参数
     * @see com.quavador.speech.SpeechParams
     */
    @Override
    public void start(BaseRequestParams params) {
        Log.d(TAG, "Trying to query the start from the Service.");
        if (connected) {
            // Unlike stop and cancel, start goes on after starting the bind, but the request is
            // sent only if service is already set by then.
            if (this.service == null) {
                Log.d(TAG, "The service was not connected -> connecting.");
                safelyConnectTheService();
            }
            Log.d(TAG, "The Service is already connected -> querying the message.");
            try {
                if (this.service != null) {
                    // params must be a SpeechParams; any other BaseRequestParams makes this cast
                    // throw ClassCastException, which is not caught.
                    this.service.start(sessionId, ((SpeechParams) params).toString());
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                Log.e(TAG, "An error occured during the call.");
            }
        }
    }

    /**
     * 通知引擎停止继续接受语音数据，并立即进行识别
     */
    @Override
    public void stop() {
        Log.d(TAG, "Trying to query the stop from the Service.");
        if (connected) {
            if (this.service == null) {
                Log.d(TAG, "The service was not connected -> connecting.");
                safelyConnectTheService();
            } else {
                Log.d(TAG, "The Service is already connected -> querying the message.");
                try {
                    if (this.service != null) {
                        this.service.stop(sessionId);
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, "An error occured during the call.");
                }
            }
        }
    }
}
