package com.quavador.assistant.wx.util;

import android.os.SystemClock;

/**
 * 统计一段时间的长度（毫秒），如唤醒服务运行了多久
 */
public class Statistic {
    private long startTs = -1;
    private long endTs = -1;

    public void setStartTs() {
        startTs = SystemClock.elapsedRealtime();
        endTs = -1;
    }

    public void setEndTs() {
        endTs = SystemClock.elapsedRealtime();
    }

    /**
     * Milliseconds from setStartTs to setEndTs; 0 when either has not been called.
     */
    public long getDuration() {
        if (startTs < 0 || endTs < startTs) {
            return 0;
        }
        return endTs - startTs;
    }
}
