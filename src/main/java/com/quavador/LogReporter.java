/*
 * Builds JSON log records and passes them, with the native engine handle fixed at construction, to
 * AIEngine.aiengine_log, so each reporter speaks for one engine.
 */
package com.quavador;

import android.content.Context;
import android.os.Build;

import com.quavador.common.JSONUtil;
import com.quavador.common.Util;

import org.json.JSONObject;

/**
 * Sends log lines for one native engine handle through {@link AIEngine#aiengine_log(long, String)}.
 */
public class LogReporter {

    /**
     * The native engine handle every log line is sent with; it never changes after construction.
     */
    private final long handle;

    public LogReporter(long handle) {
        this.handle = handle;
    }

    /**
     * Reports which app and device created the engine.
     */
    public void reportInstanceInfo(Context context) {
        JSONObject json = new JSONObject();
        JSONUtil.putQuietly(json, "applicationId", "dummy");
        JSONUtil.putQuietly(json, "logType", "INSTANCELOG");
        JSONUtil.putQuietly(json, "logEvent", "ANDROID_SDK_INSTANCE");
        // Without a context userId and pkgName are left out, but model and sdkInt are still sent.
        if (context != null) {
            JSONUtil.putQuietly(json, "userId", Util.getUserId(context));
            JSONUtil.putQuietly(json, "pkgName", context.getPackageName());
        }
        JSONUtil.putQuietly(json, "model", Build.MODEL);
        JSONUtil.putQuietly(json, "sdkInt", Build.VERSION.SDK_INT);
        sendLog(json);
    }

    public void sendLog(JSONObject json) {
        // The object is turned into text at the moment of the call, so keys added to it afterwards
        // are not sent.
        AIEngine.aiengine_log(handle, json.toString());
    }
}
