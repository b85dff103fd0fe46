// Stand-in for the analytics SDK (Umeng analytics): sessions and events go to the log under the
// tag "umeng" instead of a server.
package com.umeng.a;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

public final class a_2 {
    /** The log tag of every record. */
    public static final String TAG = "umeng";

    private a_2() {
    }

    /** A screen pauses. */
    public static void a(Context context) {
        Log.i(TAG, "pause " + context.getClass().getName());
    }

    /** A screen resumes. */
    public static void b(Context context) {
        Log.i(TAG, "resume " + context.getClass().getName());
    }

    /** The app starts (session and error reporting). */
    public static void c(Context context) {
        Log.i(TAG, "start " + context.getPackageName());
    }

    /** An event. */
    public static void a(Context context, String eventId) {
        Log.i(TAG, "event " + eventId);
    }

    /** An event with its values. */
    public static void a(Context context, String eventId, HashMap<String, String> map) {
        Log.i(TAG, "event " + eventId + " " + map);
    }

    /** An event that lasts begins. */
    public static void b(Context context, String eventId) {
        Log.i(TAG, "event begin " + eventId);
    }

    /** An event that lasts ends. */
    public static void c(Context context, String eventId) {
        Log.i(TAG, "event end " + eventId);
    }
}
