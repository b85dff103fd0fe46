/*
 * Picks its engine once, at construction. If config.getUseService() is true it builds a
 * ServiceResEngine that talks to the separate service, otherwise an in-process ResEngine, and it
 * passes cancel, getInfo, release, start and stop straight through.
 */
package com.quavador.client;

import com.quavador.AIEngineConfig;
import com.quavador.OnInitListener;
import com.quavador.SpeechEngine;
import com.quavador.param.BaseRequestParams;
import com.quavador.res.ResEngine;
import com.quavador.res.ResListener;

public class AIResEngine implements SpeechEngine{
    
    public static final String TAG = AIResEngine.class.getCanonicalName();
    
    private SpeechEngine engine;
    
    public AIResEngine(ResListener mResListener, AIEngineConfig mEngineConfig) {
        if(mEngineConfig.getUseService()){
            engine = new ServiceResEngine(mResListener, mEngineConfig);
        }else{
            engine =  new ResEngine(mResListener, mEngineConfig);
        }
    }

    @Override
    public void cancel() {
        engine.cancel();
    }

    /**
     * Does nothing; the delegate is already built in the constructor, and ServiceResEngine starts
     * its own setup from there.
     */
    public void createEngine(OnInitListener listener, AIEngineConfig config) {}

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
