/*
 * A background thread started from onStartCommand polls Util every 800 ms. It broadcasts
 * action.home.launcher or action.other.launcher only when the answer differs from the previous
 * poll. Clearing isObserverLog through stopLogObserver or onDestroy ends the loop after its
 * current sleep. currentAction is static, so the last reported state outlives any single service
 * instance.
 */
package com.quavador.assistant.wx;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.quavador.assistant.wx.util.Util;

/**
 * 轮询当前界面是否为桌面，状态变化时发送广播
 *
 */
public class HomeObserverService extends Service implements Runnable {
	private String TAG = "HomeObserverService";

	/**
	 * Volatile so that the polling thread sees a stop made from the main thread.
	 */
	private volatile boolean isObserverLog = false;
	private Thread mThread;
	private final static int RELAX_TIME = 800;

	/**
	 * Starts as the non-home state, so a first poll on the home screen broadcasts, while a first
	 * poll elsewhere sends nothing.
	 */
	private static String currentAction = "action.other.launcher";
	
	@Override
	public IBinder onBind(Intent intent) {
		// 这里我们不需要绑定这个服务,所以直接return null就行了.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "onCreate");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startHomeObserver();
		return super.onStartCommand(intent, flags, startId);
	}

	public void startHomeObserver() {
		Log.i(TAG, "startObserverLog");
		isObserverLog = true;
		// Later start commands only set the flag again; at most one thread is created per service
		// instance.
		if (mThread == null) {
			mThread = new Thread(this);
			Log.i(TAG, "mThread run");
			mThread.start();
		}
	}

	public void stopLogObserver() {
		Log.i(TAG, "stopObserverLog");
		isObserverLog = false;
	}

	@Override
	public void onDestroy() {
		stopLogObserver();
		super.onDestroy();
	}

	@Override
	public void run() {
		while (isObserverLog) {
			analyseHomeAction();
			try {
				// An interrupt is only printed, and the loop keeps going while the flag is true.
				Thread.sleep(RELAX_TIME);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}


	private void analyseHomeAction() {
		if (Util.isCurrentActivityIsHomeLauncher(HomeObserverService.this)) {
			synchronized (currentAction) {
				if (currentAction != "action.home.launcher") {
					currentAction = "action.home.launcher";
					sendActionToWakeupService(currentAction);
				}
			}
		} else {
			synchronized (currentAction) {
				if (currentAction != "action.other.launcher") {
					currentAction = "action.other.launcher";
					sendActionToWakeupService(currentAction);
				}
			}
		}
	}

	private void sendActionToWakeupService(String action) {
		Intent toWakeupServiceIntent = new Intent(action);
		// Sent as an implicit broadcast carrying only the action string, with no extras.
		sendBroadcast(toWakeupServiceIntent);
		Log.i(TAG, "send broadcast");
	}
}
