package com.quavador.res;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.EngineListener;

/**
 * 资源引擎回调接口
 */
public interface ResListener extends EngineListener {

    void onError(AIError error);

    /**
     * A binary answer may come in several results; the last one has isLast() set.
     */
    void onResults(AIResult result);
}
