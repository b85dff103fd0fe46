// Stand-in for the feedback SDK (Umeng feedback): the agent that opens the feedback screen
// (FeedbackActivity) and keeps, instead of sending them, the submitted feedbacks.
package com.umeng.fb;

import android.content.Context;
import android.content.Intent;

import com.umeng.fb.c.b;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class c_2 {
    private static b listener;
    private static Map<String, String> remarks = new HashMap<String, String>();
    private static final List<Feedback> submitted = new ArrayList<Feedback>();

    /** A submitted feedback: its text and the remarks set for it. */
    public static final class Feedback {
        public final String text;
        public final Map<String, String> remarks;

        Feedback(String text, Map<String, String> remarks) {
            this.text = text;
            this.remarks = remarks;
        }
    }

    private c_2() {
    }

    /** How a reply would be announced; there are no replies here. */
    public static void a(Context context, a_2 notice) {
    }

    public static void a(b feedbackListener) {
        listener = feedbackListener;
    }

    /** Remarks sent with the next feedback. */
    public static synchronized void a(Map<String, String> values) {
        remarks = values == null ? new HashMap<String, String>() : new HashMap<String, String>(values);
    }

    /** Clears the remarks of the last feedback before a new one. */
    public static synchronized void b() {
        remarks = new HashMap<String, String>();
    }

    /** Opens the feedback screen. */
    public static void a(Context context) {
        Intent intent = new Intent(context, FeedbackActivity.class);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    static b getListener() {
        return listener;
    }

    static synchronized void submit(String text) {
        submitted.add(new Feedback(text, new HashMap<String, String>(remarks)));
    }

    /** Test hook: the feedbacks submitted so far, oldest first. */
    public static synchronized List<Feedback> getSubmittedFeedbacks() {
        return new ArrayList<Feedback>(submitted);
    }

    /** Test hook: forgets the submitted feedbacks. */
    public static synchronized void clearSubmittedFeedbacks() {
        submitted.clear();
    }
}
