// Stand-in for the update SDK (Umeng update): there is no update server, so the check answers
// "no update" unless a test has set one with setUpdateResponse.
package com.umeng.b;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class b {
    public static final int STATUS_YES = 0;
    public static final int STATUS_NO = 1;

    private static volatile c listener;
    private static volatile d pending;

    private b() {
    }

    /** Test hook: the update the next checks report (status 0); null gives "no update" again. */
    public static void setUpdateResponse(d response) {
        pending = response;
    }

    /** Asks for an update; the answer reaches the listener set by the time the main looper runs it. */
    public static void a(Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                c l = listener;
                if (l == null) {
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

    /** An update setting of the caller's; the stand-in has nothing it changes. */
    public static void a(boolean setting) {
    }

    public static void a(c updateListener) {
        listener = updateListener;
    }
}
