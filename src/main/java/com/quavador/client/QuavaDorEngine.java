/*
 * Picks its speech engine once, from config.getUseService(): SpeechEngineClient for the service
 * path or the in-process speech engine otherwise. It forwards every call except createEngine to
 * that engine.
 */
package com.quavador.client;

import com.quavador.AIEngineConfig;
import com.quavador.OnInitListener;
import com.quavador.SpeechEngine;
import com.quavador.param.BaseRequestParams;
import com.quavador.speech.SpeechListener;

public class QuavaDorEngine implements SpeechEngine{

	public static final String TAG = QuavaDorEngine.class.getCanonicalName();
	
	private SpeechEngine engine;
	
	public QuavaDorEngine(SpeechListener mSpeechListener, AIEngineConfig mEngineConfig) {
		if(mEngineConfig.getUseService()){
			engine = new SpeechEngineClient(mSpeechListener,mEngineConfig);
		}else{
			// Fully qualified because this class implements the com.quavador.SpeechEngine
			// interface with the same simple name.
			engine = new com.quavador.speech.SpeechEngine(mSpeechListener,mEngineConfig);
		}
	}
	
	@Override
	public void cancel() {
		engine.cancel();
	}


	/**
	 * Empty; the delegate is chosen and built in the constructor.
	 */
	public void createEngine(OnInitListener listener, AIEngineConfig config) {
		
	}


	@Override
	public String getInfo(int key) {
		return engine.getInfo(key);
	}


	@Override
	public void release() {
		
		engine.release();
	}


	@Override
	public void start(BaseRequestParams params) {
		engine.start(params);
	}

	@Override
	public void stop() {
		engine.stop();
	}

}
