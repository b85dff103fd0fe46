// Stand-in for the update SDK (Umeng update): there is no update server, so the check answers
// "no update" unless a test has set one with setUpdateResponse.
package com.umeng.b;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class b {
    public static final int STATUS_YES = 0;
    public static final int STATUS_NO = 1;
    public static final int STATUS_NO_WIFI = 2;

    private static volatile c listener;
    private static volatile boolean onlyWifi = true;
    private static volatile d pending;

    private b() {
    }

    /** Test hook: the update the next checks report (status 0); null gives "no update" again. */
    public static void setUpdateResponse(d response) {
        pending = response;
    }

    /** Asks for an update; the answer reaches the listener set by the time the main looper runs it. */
    public static void a(Context context) {
        final Context app = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                c l = listener;
                if (l == null) {
                    return;
                }
                if (onlyWifi && !onWifi(app)) {
                    Log.i("umeng", "update check skipped: not on wifi");
                    l.onUpdateReturned(STATUS_NO_WIFI, null);
                    return;
                }
                d response = pending;
                if (response != null) {
                    l.onUpdateReturned(STATUS_YES, response);
                } else {
                    l.onUpdateReturned(STATUS_NO, null);
                }
            }
        });
    }

    /** Whether to check only on wifi. */
    public static void a(boolean updateOnlyWifi) {
        onlyWifi = updateOnlyWifi;
    }

    public static void a(c updateListener) {
        listener = updateListener;
    }

    @SuppressWarnings("deprecation")
    private static boolean onWifi(Context context) {
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            return info != null && info.isConnected()
                    && info.getType() == ConnectivityManager.TYPE_WIFI;
        } catch (SecurityException e) {
            return false;
        }
    }
}
