/*
 * Runs a long-lived foreground service that listens for a local wake-up phrase while the screen is
 * locked or the home launcher is in front, and reacts to a hit by calling api.d() and lifting the
 * keyguard. Screen and launcher broadcasts drive startEngine and cancelEngine. The first
 * startEngine only builds the engine; its onInit result is posted to handler, which sets initOk
 * and calls startEngine again to actually start listening. Engine, params and initOk are shared by
 * the receiver, the handler and the speech listener.
 */
package com.quavador.assistant.wx;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.quavador.AIEngineConfig;
import com.quavador.AIEngineErrorCode;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.assistant.wx.util.Statistic;
import com.quavador.client.QuavaDorEngine;
import com.quavador.common.Util;
import com.quavador.localservice.LocalWakeupConfig;
import com.quavador.param.LocalWakeupParams;
import com.quavador.speech.BaseSpeechListener;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.a.a_2;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 唤醒服务
 */
public class WakeupService extends Service {
    public static final String TAG = WakeupService.class.getName();
    /**
     * Custom broadcast actions registered in regReceiver: the home-launcher one starts the engine
     * and the other-launcher one cancels it.
     */
    public final static String ACTION_HOME_LAUNCHER = "action.home.launcher";
    public final static String ACTION_OTHER_LAUNCHER = "action.other.launcher";
    public final static String ACTION_INITED_ENGINE = "action.inited.engine";
    /**
     * Notification id passed to startForeground; Android requires a non-zero id there.
     */
    public static final int WAKEUP_NOTIFICATION_ID = 0x1;

    // 用于向微信发送消息
    IWXAPI api;
    // 系统 的键盘管理器
    KeyguardManager mKeyguardManager;
    // 解锁帮助类
    KeyguardManager.KeyguardLock keyguardLock;

    // 判断格式为 MSG_MessageName，用于判断消息类型。
    protected final static int MSG_ENGINE_INIT_OK = 1;
    /**
     * Values of msg.what posted by SpeechListenerImpl.onInit and switched on in handler.
     */
    protected final static int MSG_ENGINE_INIT_FAILED = -1;
    protected final static int INIT_STATE_OK = 1;
    protected final static int INIT_STATE_FAILED = -1;

    // 唤醒资源文件名
    private String netBinFile = "wakeup.net";
    private String resBinFile = "wakeup.res";
    LocalWakeupParams params;
    QuavaDorEngine engine;
    private File dir;
    BroadcastReceiver mReceiver = new MyBroadcastReceiver();

    /**
     * Set to true only by handler after a successful init; startEngine will not call engine.start
     * until it is true, and onDestroy clears it.
     */
    private boolean initOk = false;

    private Statistic statistic = new Statistic();

    /**
     * Created with the no-argument constructor while the service is constructed on the main
     * thread, so its messages run on the main looper and onInit's state changes happen there
     * rather than on whatever thread calls onInit.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_ENGINE_INIT_OK:
                    initOk = true;
                    // Second startEngine call of the start sequence: engine and params now exist
                    // and initOk is true, so this call reaches engine.start.
                    startEngine();
                    break;
                case MSG_ENGINE_INIT_FAILED:
                    // Dropped, so the next start makes the engine again.
                    engine.release();
                    engine = null;
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "on create");
        super.onCreate();
        // 注册必要的广播
        regReceiver();
        // 启动 HomeObserverService
        startLogObserverService();
        // 获取 发送消息给 微信客户端的 api
        api = WXAPIFactory.createWXAPI(getApplicationContext(), "YOUR_WX_APP_ID", false);
        // 获取系统的键盘管理器
        mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // 获取键盘解锁帮助类 并传入unlock 字符串作为 debugTag
        keyguardLock = mKeyguardManager.newKeyguardLock("unlock");
        // 将 本服务显示 在通知栏里
        addWakeupOnNotification();
        a_2.b(this, "wakeup");
        // Start time for the duration that onDestroy reports.
        statistic.setStartTs();
    }

    /**
     * 创建 本地唤醒 core service
     */
    private void initEngine() {
        // Builds the engine once and reuses it; only the failure branch in handler clears engine,
        // so this block runs again after a failed init. Params are created once with default
        // settings and reused for every engine.start.
        Log.i(TAG, "init Engine");
        if (engine == null) {
            // 准备唤醒相关的资源文件
            readyFiles();
            // readyFiles has to run first because it assigns dir, which setResDir reads below.
            AIEngineConfig engineConfig = new AIEngineConfig(
                    getApplicationContext(), false);
            LocalWakeupConfig config = new LocalWakeupConfig();
            config.setNetBinFile(netBinFile);
            config.setResBinFile(resBinFile);
            config.setResDir(dir.getAbsolutePath());
            engineConfig.setLocalConfig(config);
            engine = new QuavaDorEngine(new SpeechListenerImpl(), engineConfig);
        }
        if (params == null) {
            params = new LocalWakeupParams();
        }
    }

    /**
     * 启动 本地唤醒的 core service
     */
    private void startEngine() {
        // Three outcomes: a missing engine or params builds them and returns without starting; an
        // engine that is not yet initialised only logs; an initialised one calls
        // engine.start(params). Example: screen on over the lock screen with no engine calls
        // initEngine here, then a successful onInit reaches handler, which calls this again and
        // starts listening.
        Log.i(TAG, "startEngine()");
        if (engine != null && params != null) {
            if (initOk) {
                engine.start(params);
            } else {
                Log.i(TAG, "wait for initOK");
            }

        } else {
            initEngine();
        }
    }

    /**
     * 停止 本地唤醒的 core service
     */
    public void cancelEngine() {
        // Does nothing before the engine exists; the engine object is kept, so a later startEngine
        // can start it again without re-initialising.
        Log.i(TAG, "cancelEngine()");
        if (engine != null) {
            engine.cancel();
        }
    }

    /**
     * 把唤醒资源拷贝到资源目录，已存在且可读的不再拷贝
     */
    private void readyFiles() {
        // Path comes from Util.getResourceDir; mkdirs runs only when that path is not already a
        // directory.
        dir = new File(Util.getResourceDir(getApplicationContext()));
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }

        File netBin = new File(dir, netBinFile);
        File resBin = new File(dir, resBinFile);

        // Each file is checked on its own, so a readable wakeup.net with a missing wakeup.res
        // makes only one copyResource call.
        if (!netBin.exists() || !netBin.canRead()) {
            Util.copyResource(getApplicationContext(), netBinFile);
        }

        if (!resBin.exists() || !resBin.canRead()) {
            Util.copyResource(getApplicationContext(), resBinFile);
        }
    }

    @Override
    public void onDestroy() {
        // Tear-down mirrors onCreate: engine released, receiver unregistered, observer stopped,
        // foreground notification removed, then the session duration reported.
        super.onDestroy();
        if (engine != null) {
            engine.release();
        }
        initOk = false;
        unregReceiver();
        // 把 HomeObserverService 停止
        stopLogObserverService();
        // 删除通知栏的 内容
        removeWakeupOnNotification();

        a_2.c(this, "wakeup");
        statistic.setEndTs();
        // Duration spans setStartTs in onCreate to setEndTs just above and goes into the map as a
        // string.
        HashMap<String, String> durationMap = new HashMap<>();
        durationMap.put("duration", String.valueOf(statistic.getDuration()));
        a_2.a(this, "wakeup", durationMap);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // never read here, so a restart with a null intent needs no handling.
        return START_STICKY;
    }

    /**
     * 注册 广播
     */
    private void regReceiver() {
        // Any exception from registration is caught and ignored so onCreate continues; the filter
        // covers screen on, screen off, user present and the two custom launcher actions.
        try {
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            filter.addAction(ACTION_HOME_LAUNCHER);
            filter.addAction(ACTION_OTHER_LAUNCHER);
            registerReceiver(mReceiver, filter);
        } catch (Exception e) {

        }
    }

    /**
     * 注销 广播
     */
    private void unregReceiver() {
        try {
            // unregisterReceiver throws when the receiver is not registered; catching it lets
            // onDestroy finish the rest of its tear-down.
            unregisterReceiver(mReceiver);
        } catch (Exception e) {

        }
    }

    /**
     * Maps broadcasts to engine state: screen on (when locked or on home) and the home-launcher
     * action start the engine, screen off and the other-launcher action cancel it, and user
     * present chooses by whether the home launcher is current. Each if tests a different action,
     * so one intent runs at most one branch.
     */
    class MyBroadcastReceiver extends BroadcastReceiver {
        boolean active = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                Log.i(TAG, "screen on");
                // 锁屏状态或者当前是桌面，尝试开启唤醒
                KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                // Example: screen on over the lock screen passes the keyguard test and starts the
                // engine; screen on with another app unlocked in front passes neither test and the
                // engine stays cancelled. The observer is started in both cases.
                if (keyguardManager.inKeyguardRestrictedInputMode() || com.quavador.assistant.wx.util.Util.isCurrentActivityIsHomeLauncher(WakeupService.this)) {
                    startEngine();
                }
                startLogObserverService();
            }
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                // Screen off stops listening, re-enables the keyguard that a successful wake-up
                // disabled, and stops the observer until the next screen on.
                Log.i(TAG, "screen off");
                // 如果灭屏了就关闭唤醒
                cancelEngine();

                // 重新启用键盘锁
                keyguardLock.reenableKeyguard();

                // 把 HomeObserverService 停止
                stopLogObserverService();
            }
            if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                Log.i(TAG, "relock");
                // After unlock, listening continues only if the home launcher is in front; the
                // keyguard is re-enabled either way, so a disableKeyguard from onResults does not
                // outlast this unlock.
                if (!com.quavador.assistant.wx.util.Util.isCurrentActivityIsHomeLauncher(WakeupService.this)) {
                    // 当前不是桌面 关闭唤醒功能
                    cancelEngine();
                } else {
                    // 当前是桌面 打开唤醒功能
                    startEngine();
                }

                // 重新启用键盘锁
                keyguardLock.reenableKeyguard();
            }
            if (intent.getAction().equals(ACTION_HOME_LAUNCHER)) {
                Log.i(TAG, "action home launcher");
                startEngine();
            }

            if (intent.getAction().equals(ACTION_OTHER_LAUNCHER)) {
                Log.i(TAG, "action other launcher");
                cancelEngine();
            }
        }
    }

    /**
     * 本地唤醒的识别监听类
     */
    class SpeechListenerImpl extends BaseSpeechListener {

        @Override
        public void onInit(int status) {
            // Only SUCCESS posts MSG_ENGINE_INIT_OK; every other status goes to the failure
            // branch, which releases and drops the engine.
            if (status == AIEngineErrorCode.SUCCESS) {
                handler.sendEmptyMessage(MSG_ENGINE_INIT_OK);
                Log.i(TAG, "wakeup init ok");
            } else {
                handler.sendEmptyMessage(MSG_ENGINE_INIT_FAILED);
            }
        }

        @Override
        public void onError(AIError error) {
            super.onError(error);
            // errId becomes a string by concatenation; the three values go with the event name
            // "wakeup_error" to a_2.a.
            HashMap<String, String> errorMap = new HashMap<>();
            errorMap.put("errorId", error.getErrId() + "");
            errorMap.put("recordId", error.getRecordId());
            errorMap.put("error", error.getError());
            a_2.a(WakeupService.this, "wakeup_error", errorMap);
            Log.e(TAG, error.getError());
        }

        /**
         * 处理本地唤醒结果，wakeupValue 大于 3 视为唤醒成功
         */
        @Override
        public void onResults(AIResult result) {
            super.onResults(result);
            // The result is read as a JSON string whose "result" object holds an int
            // "wakeupValue"; a missing key counts as 0 and so as a failed wake-up.
            String json = (String) result.getResultObject();
            int value;
            try {
                JSONObject obj = new JSONObject(json);
                obj = obj.optJSONObject("result");
                value = obj.optInt("wakeupValue", 0);
                // Threshold example: wakeupValue 5 calls api.d(), disables the keyguard and
                // records "wakeup_success", while 3 only records "wakeup_failed".
                if(value > 3){
                    api.d();
                    Log.i(TAG, "wakeup success");
                    // 唤醒成功,移除键盘锁
                    keyguardLock.disableKeyguard();

                    a_2.a(WakeupService.this, "wakeup_success");
                } else {
                    a_2.a(WakeupService.this, "wakeup_failed");
                }
            } catch (JSONException e) {
                // Malformed JSON is printed and dropped, and no event is recorded.
                e.printStackTrace();
            }

        }

    }

    /**
     * 启动 Home Observer service
     */
    private void startLogObserverService() {
        // Called from onCreate and on every screen on; the matching stop runs on screen off and in
        // onDestroy.
        Intent i = new Intent(WakeupService.this, HomeObserverService.class);
        startService(i);
    }

    /**
     * 停止 Home Observer service
     */
    private void stopLogObserverService() {
        Intent i = new Intent(WakeupService.this, HomeObserverService.class);
        stopService(i);
    }

    /**
     * 添加通知栏，并以前台服务运行
     */
    private void addWakeupOnNotification() {
        // The old Notification constructor supplies icon, ticker text and time; recoverBuilder
        // then adds title, text and a tap intent that opens MainActivity.
        String wakeup_alert_message = getString(R.string.wakeup_on_notification);
        long when = System.currentTimeMillis();


        Notification notification = new Notification(R.drawable.ic_launcher, wakeup_alert_message, when);

        // Assignment replaces any flags the constructor set.
        notification.flags = Notification.FLAG_SHOW_LIGHTS;
         /*设置通知的事件消息 */
        CharSequence contentTitle = getString(R.string.wakeup_turn_on);
        CharSequence contentText = getString(R.string.wakeup_info);
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent contentItent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        notification = Notification.Builder.recoverBuilder(getApplicationContext(), notification).setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentItent).build();

        // 以前台服务运行
        startForeground(WAKEUP_NOTIFICATION_ID, notification);
    }

    /**
     * 去除通知栏
     */
    private void removeWakeupOnNotification() {
        // Passing true also removes the notification that startForeground posted.
        stopForeground(true);
    }
}
