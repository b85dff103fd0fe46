/*
 * Stand-in for the speech service app (package com.quavador.aiserver, service
 * com.quavador.server.QuavaDorService), a separately installed app that can't be had here. Like it,
 * it serves IService: createEngine makes, per client session, an engine of the type the client's
 * config names ("speech" or "res"); here these are this SDK's own in-process engines
 * (com.quavador.speech.SpeechEngine, com.quavador.res.ResEngine), and each engine's callbacks go
 * back to that session's IFacadeListener.
 */
package com.quavador.server;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.quavador.AIEngineConfig;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.SpeechEngine;
import com.quavador.common.Log;
import com.quavador.res.ResEngine;
import com.quavador.res.ResListener;
import com.quavador.res.ResParams;
import com.quavador.speech.SpeechListener;
import com.quavador.speech.SpeechParams;
import com.quavador.speech.SpeechReadyInfo;


import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class QuavaDorService extends Service {
    static final String TAG = QuavaDorService.class.getName();

    /** Session id -> that client's engine. */
    private final Map<String, SpeechEngine> engines = new ConcurrentHashMap<>();

    private final IService.Stub binder = new IService.Stub() {
        @Override
        public void createEngine(String session, IFacadeListener listener, String config) {
            // Also makes this service the context engines and params read (AIEngineConfig.getContext()).
            AIEngineConfig engineConfig = new AIEngineConfig(QuavaDorService.this, config);
            Forward forward = new Forward(listener);
            SpeechEngine old = engines.put(session, "res".equals(engineConfig.getUseEngineType())
                    ? new ResEngine(forward, engineConfig)
                    : new com.quavador.speech.SpeechEngine(forward, engineConfig));
            if (old != null) {
                old.release();
            }
        }

        @Override
        public void start(String session, String params) {
            SpeechEngine engine = engines.get(session);
            if (engine != null) {
                engine.start(engine instanceof ResEngine ? new ResParams(params) : new SpeechParams(params));
            }
        }

        @Override
        public void stop(String session) {
            SpeechEngine engine = engines.get(session);
            if (engine != null) {
                engine.stop();
            }
        }

        @Override
        public void cancel(String session) {
            SpeechEngine engine = engines.get(session);
            if (engine != null) {
                engine.cancel();
            }
        }

        @Override
        public void release(String session) {
            SpeechEngine engine = engines.remove(session);
            if (engine != null) {
                engine.release();
            }
        }

        @Override
        public String getInfo(String session, int type) {
            SpeechEngine engine = engines.get(session);
            return engine == null ? null : engine.getInfo(type);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        for (SpeechEngine engine : engines.values()) {
            engine.release();
        }
        engines.clear();
        super.onDestroy();
    }

    /** Hands each engine callback on to the client's IFacadeListener. */
    static final class Forward implements SpeechListener, ResListener {
        private interface Call {
            void to(IFacadeListener l) throws RemoteException;
        }

        private final IFacadeListener listener;

        Forward(IFacadeListener listener) {
            this.listener = listener;
        }

        private void send(Call call) {
            try {
                if (listener != null) {
                    call.to(listener);
                }
            } catch (RemoteException e) {
                Log.w(TAG, "client gone: " + e);
            }
        }

        @Override public void onInit(int status) { send(l -> l.onInit(status)); }
        @Override public void onBeginningOfSpeech() { send(l -> l.onBeginningOfSpeech()); }
        @Override public void onRmsChanged(float rmsdB) { send(l -> l.onRmsChanged(rmsdB)); }
        @Override public void onError(AIError error) { send(l -> l.onError(error)); }
        @Override public void onReadyForSpeech(SpeechReadyInfo info) { send(l -> l.onReadyForSpeech(info)); }
        @Override public void onResults(AIResult result) { send(l -> l.onResult(result)); }
        @Override public void onBufferReceived(byte[] buffer, long timestamp) { send(l -> l.onBufferReceived(buffer, timestamp)); }
        @Override public void onEvent(int type, Map params) { send(l -> l.onEvent(type, params)); }
        @Override public void onEndOfSpeech() { send(l -> l.onEndOfSpeech()); }
    }
}
