/*
 * Runs a resource engine inside a separate service app through Android service binding and reports
 * back to a ResListener. The constructor builds a Handler and an IFacadeListener stub, then calls
 * createEngine. That method checks that the service is installed and binds on a worker thread.
 * Once onServiceConnected supplies the IService proxy, it asks the service to create an engine
 * under this object's sessionId. The service's init, error and result callbacks arrive on binder
 * threads and are posted to the handler, which calls the listener. start, stop, cancel, getInfo
 * and release carry the same sessionId, and release also unbinds.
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
import com.quavador.OnInitListener;
import com.quavador.SpeechEngine;
import com.quavador.common.Log;
import com.quavador.common.Util;
import com.quavador.param.BaseRequestParams;
import com.quavador.res.ResListener;
import com.quavador.res.ResParams;
import com.quavador.server.IFacadeListener;
import com.quavador.server.IService;
import com.quavador.speech.SpeechReadyInfo;

import java.util.Map;

public class ServiceResEngine implements ServiceConnection,SpeechEngine{
	
	public static final String TAG = SpeechEngineClient.class.getCanonicalName();
	
	private IService service; 
	
	private Context context;
	
	private IFacadeListener.Stub facadeListener;
	
	private ResListener listener;
	
	private AIEngineConfig config;
	
	/**
	 * Set by createEngine from Util.ShowInstallGuide; while false, cancel, getInfo, start, stop
	 * and release do nothing, and getInfo returns null.
	 */
	private boolean serviceInstalled = false;
	
	/**
	 * Sent with every service call to name this client's engine; fixed for the life of the object.
	 */
	private String sessionId = ServiceResEngine.class.getSimpleName() + System.currentTimeMillis();
	
    public static final int MSG_INIT = 0;
    
	// 用于获取sdk引擎结果
    private Handler handler;
    
	public ServiceResEngine(ResListener listener, AIEngineConfig config) {
		final ServiceResEngine self = this;
		
		 // Uses the constructing thread's looper, so listener calls run there and not on binder
		 // threads. Code 0 carries the init status in arg1, 1 an AIError and 2 an AIResult.
		 handler = new Handler() {
			 @Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				switch (msg.what) {
				case MSG_INIT:
					self.listener.onInit(msg.arg1);
					break;
				case 1:
					self.listener.onError((AIError) msg.obj);
					break;
				case 2:
					self.listener.onResults((AIResult) msg.obj);
					break;
				}
			}
		 };
		
		// Handed to the service in createEngine; its methods only post to the handler, and the
		// speech-progress callbacks do nothing.
		this.facadeListener = new IFacadeListener.Stub() {

			@Override
			public void onBeginningOfSpeech() throws RemoteException {

			}

			@Override
			public void onBufferReceived(byte[] bytes, long size) throws RemoteException {
				
			}

			@Override
			public void onEndOfSpeech() throws RemoteException {

			}

			@Override
			public void onError(AIError error) throws RemoteException {
				Message.obtain(self.handler, 1,error).sendToTarget();
			}


			@Override
			public void onInit(int status) throws RemoteException {
				Log.i(TAG, "OnInit callback in IFcadeListener.Stub");
				// The status goes into both arg1 and arg2; the handler reads arg1.
				Message.obtain(self.handler, MSG_INIT, status,status).sendToTarget();
			}

			@Override
			public void onReadyForSpeech(SpeechReadyInfo info) throws RemoteException {

			}

			@Override
			public void onResult(AIResult result) throws RemoteException {
				Message.obtain(self.handler, 2,result).sendToTarget();
			}

			@Override
			public void onRmsChanged(float rmsdB) throws RemoteException {

			}

			@Override
			public void onEvent(int type, Map param) throws RemoteException {
				Message.obtain(self.handler,3,type,type,param).sendToTarget();
			}
		};
        // Listener and config are set before createEngine because its bind thread reads them again
        // after connecting. The not-installed branch also posts messages that the handler answers
        // through self.listener.
        this.config = config;
		this.listener = listener;
		this.context = AIEngineConfig.getContext();
        createEngine(this.listener, this.config);
	}

	@Override
	public void cancel() {
		
		Log.d(TAG,"Trying to query the cancel from the Service.");
		if(serviceInstalled){
			// When not bound, only a bind is started and this cancel is not sent.
			if(this.service == null){
				Log.d(TAG,"The service was not connected -> connecting.");
				safelyConnectTheService();
			}else{
				Log.d(TAG,"The Service is already connected -> querying the message.");
				try{
					if(this.service != null){
						this.service.cancel(sessionId);
					}
					
				}catch(RemoteException e){
					Log.e(TAG,"An error occured during the call.");
				}
			}
		}
		
	}

	public void createEngine(OnInitListener listener, AIEngineConfig config) {
		
		Log.d(TAG,"Trying to query the create from the Service.");
		serviceInstalled = Util.ShowInstallGuide(AIEngineConfig.getContext());
		if (serviceInstalled) {
			
			if(this.service == null){
				Log.d(TAG,"The service was not connected -> connecting.");
                final ServiceResEngine self = this;
                // Binding is asynchronous, so a worker thread takes this object's monitor, starts
                // the bind and waits. wait releases the monitor, which lets onServiceConnected set
                // service and notify. After waking, createEngine runs again and, with service now
                // set, takes the remote-call branch. The loop waits again if woken while service
                // is still null.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        synchronized (self) {
                            safelyConnectTheService();
                            while (service == null) {
                                try {
                                    self.wait();
                                    createEngine(self.listener, self.config);

                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    }
                }).start();
				
			}else{
				Log.d(TAG,"The Service is already connected -> querying the message.");
				try{
					if(this.service != null){
                        // Marks the request as the res engine type and tags it with the caller's
                        // package. The config then goes out as a string with sessionId and
                        // facadeListener, so replies come back through the handler.
                        config.setUseEngineType("res");
                        config.setPkgName(AIEngineConfig.getContext().getPackageName());
						this.service.createEngine(sessionId,facadeListener, config.toString());
					} 
				}catch(RemoteException e){
					Log.e(TAG,"An error occured during the call.");
				}
			}
		} else {
            // The error is queued before onInit(-1), and the handler delivers them in that order.
            AIError error = new AIError(70920, "无法连接到语音服务,请确认是否安装及版本是否过低");
            Message.obtain(handler, 1,error).sendToTarget();
            Message.obtain(handler, MSG_INIT, -1, -1).sendToTarget();
        }
		
	}

	@Override
	public String getInfo(int key) {
		
		Log.d(TAG,"Trying to query the getInfo from the Service.");
		if(serviceInstalled){
			// Returns null when not installed, when not yet bound (a bind is then started) or when
			// the remote call fails.
			if(this.service == null){
				Log.d(TAG,"The service was not connected -> connecting.");
				safelyConnectTheService();
			}else{
				Log.d(TAG,"The Service is already connected -> querying the message.");
				try{
					if(this.service != null){
						return this.service.getInfo(sessionId,key);
					}
					
				}catch(RemoteException e){
					Log.e(TAG,"An error occured during the call.");
				}
			}
		}
		return null;
	}


    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.d(TAG,"The service is now connected!");
        // Takes the same monitor the createEngine worker waits on, so setting service and
        // notifying wakes that thread.
        synchronized (this) {
            this.service = IService.Stub.asInterface(service);
            notify();
        }
    }

    @Override
	public void onServiceDisconnected(ComponentName name) {
		
		Log.d(TAG,"The connection to the service got disconnected unexpectedly!");
		// Clearing the proxy makes the next call start a new bind.
		service = null;
	}

	@Override
	public void release() {
		
		Log.d(TAG,"Trying to query the delete from the Service.");
		if(serviceInstalled){
			if(this.service == null){
				// Not bound yet: the pending bind is dropped, so the engine is never created.
				Log.d(TAG,"The service was not connected -> dropping the bind.");
				try {
					context.getApplicationContext().unbindService(this);
				} catch (Exception e){
					Log.w(TAG,"AIService has been unbinded");
				}
			}else{
				Log.d(TAG,"The Service is already connected -> querying the message.");
				try{
					// Unbinds after the remote release has returned, and also if release throws.
					if(this.service != null){
						// 请求释放资源
						this.service.release(sessionId);
						
						// 释放资源后解除绑定
						safelyDisconnectTheService();
					}
					
				}catch(RemoteException e){
					Log.e(TAG,"An error occured during the call.");
					safelyDisconnectTheService();
				}
			}
		}
	}
	
	public void safelyConnectTheService(){

		// Binds by explicit component in the service app, and BIND_AUTO_CREATE starts the service
		// if needed. The call returns at once and service is set only later in onServiceConnected,
		// so a check right after usually still finds null.
		if(service == null){
			
			Intent serviceIntent = new Intent("quavador.intent.action.bindQuavaDorService"); 
            serviceIntent.setClassName("com.quavador.aiserver","com.quavador.server.QuavaDorService");

			try {
                context.getApplicationContext().bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
				Log.d(TAG,"The Service will be connected soon (asynchronus call)!");
			} catch (Exception e){
				Log.w(TAG,"bind AIService has encountered some troubles");
			} 
		}
	}
	
	public void safelyDisconnectTheService(){
		// service is cleared before unbinding so later calls bind again instead of using the old
		// proxy; a failed unbind is only logged.
		if(service != null){
			service = null;
			try {
                context.getApplicationContext().unbindService(this);
				Log.d(TAG,"The connection to the service was closed.!");
			} catch (Exception e){
				Log.w(TAG,"AIService has been unbinded");
			} 
			
		}
	}

	@Override
	public void start(BaseRequestParams params) {
		
		Log.d(TAG,"Trying to query the start from the Service.");
		
		if(serviceInstalled){
			// Unlike stop and cancel, the call is still tried after starting a bind, but it goes
			// out only if service was already set. params must be a ResParams, or the cast throws
			// ClassCastException.
			if(this.service == null){
				Log.d(TAG,"The service was not connected -> connecting.");
				safelyConnectTheService();
			}
			
			Log.d(TAG,"The Service is already connected -> querying the message.");
			try{
				if(this.service != null){
					this.service.start(sessionId,((ResParams)params).toString());
				}
				
			}catch(RemoteException e){
				Log.e(TAG,"An error occured during the call.");
			}
		}
	}

	@Override
	public void stop() {
		
		Log.d(TAG,"Trying to query the stop from the Service.");
		
		if(serviceInstalled){
			// As in cancel, when not bound only a bind starts and this stop is not sent.
			if(this.service == null){
				Log.d(TAG,"The service was not connected -> connecting.");
				safelyConnectTheService();
			}else{
				Log.d(TAG,"The Service is already connected -> querying the message.");
				try{
					if(this.service != null)
					this.service.stop(sessionId);
					
				}catch(RemoteException e){
					Log.e(TAG,"An error occured during the call.");
				}
			}
		}
		
	}

}
