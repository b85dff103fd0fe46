// Stand-in for the feedback SDK (Umeng feedback): the listener of the feedback screen.
package com.umeng.fb.c;

import android.app.Activity;

import java.util.Map;

public interface b {
    /** The user submits; the feedback screen is the activity. */
    void onSubmitFB(Activity activity);

    void onResetFB(Activity activity, Map<String, String> oldValues, Map<String, String> newValues);
}
