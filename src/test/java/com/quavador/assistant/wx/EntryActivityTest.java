/*
 * Tests WXEntryActivity's voice-input dialog and its share path. askForMessage builds the activity
 * with the chat app's get-message command and transaction "t1", grabs the latest dialog and notes
 * its first title. awaitTitle then steps the main looper one task at a time and calls note after
 * each, so titles holds every title change in order and maxLevel the highest volume-logo level.
 * microphone feeds a tone and then silence, counting samples in given so a test can wait until
 * audio has been read. tearDown clears the source and destroys the activity.
 */
package com.quavador.assistant.wx;

import static com.tencent.mm.sdk.openapi.WXAPIFactory.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavador.assistant.wx.util.Util;
import com.quavador.assistant.wx.wxapi.WXEntryActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The voice input screen as the chat app starts it: the dialog through recognition of recorded
 * sound to the text sent back, silence to the no-speech error, and share results shown by
 * MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class EntryActivityTest {
    private ActivityController<WXEntryActivity> controller;
    private Dialog dialog;
    /**
     * Consecutive duplicate titles are dropped, so this is the sequence of distinct titles shown.
     */
    private final List<String> titles = new ArrayList<>();
    private int maxLevel;
    /** Samples the microphone has given. */
    private volatile long given;

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
        if (controller != null) {
            controller.destroy();
        }
    }

    /** The microphone gives a loud 440 Hz tone for toneMs, then silence. */
    private void microphone(int toneMs) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] b, int off, int size, boolean blocking) {
                // given persists across reads, so the tone length counts samples from the very
                // first read: 1000 ms is 16,000 samples.
                for (int i = off; i + 1 < off + size; i += 2, given++) {
                    // toneMs * 16L is a long, matching given; a toneMs of 0 gives silence from the
                    // first sample.
                    int s = given < toneMs * 16L ? (int) (12000 * Math.sin(2 * Math.PI * 440 * given / 16000)) : 0;
                    b[i] = (byte) s;
                    b[i + 1] = (byte) (s >> 8);
                }
                // The full size is always reported, so the recorder never sees a short read.
                return size;
            }
        });
    }

    private static Intent fromChatApp(int command) {
        return new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class)
                .putExtra(EXTRA_COMMAND_TYPE, command);
    }

    private WXEntryActivity askForMessage() {
        // Only create() runs here; the dialog exists after it.
        controller = Robolectric.buildActivity(WXEntryActivity.class,
                fromChatApp(COMMAND_GET_MESSAGE).putExtra(EXTRA_TRANSACTION, "t1")).create();
        // noted before the rest of setup lets the UI thread run the engine's first callbacks
        dialog = ShadowDialog.getLatestDialog();
        note();
        controller.start().resume().visible();
        return controller.get();
    }

    private String text(int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void note() {
        String title = text(R.id.asr_title_tv);
        // titles is never empty past the first note, which awaitTitle's loop relies on.
        if (titles.isEmpty() || !titles.get(titles.size() - 1).equals(title)) {
            titles.add(title);
        }
        maxLevel = Math.max(maxLevel, ((ImageView) dialog.findViewById(R.id.volume_logo)).getDrawable().getLevel());
    }

    /** Runs the UI thread's tasks one at a time, noting each title and volume level, until the title is res. */
    private void awaitTitle(int res) throws InterruptedException {
        String want = string(res);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 8000;
        while (!titles.get(titles.size() - 1).equals(want)) {
            assertTrue("waiting for " + want + ", saw " + titles, System.currentTimeMillis() < end);
            // When idle it sleeps so background threads can post; otherwise it runs exactly one
            // task so no intermediate title is skipped.
            if (looper.isIdle()) {
                Thread.sleep(5);
            } else {
                looper.runOneTask();
                note();
            }
        }
    }

    private String string(int res) {
        return dialog.getContext().getString(res);
    }

    @Test
    public void speechIsRecognizedAndSendSendsTheTextToTheChatApp() throws Exception {
        microphone(1000);
        WXEntryActivity activity = askForMessage();
        awaitTitle(R.string.asr_result_info);
        // The exact sequence of four titles from engine init to the result.
        assertEquals(asList(string(R.string.init_engine), string(R.string.speech_now),
                string(R.string.asr_wait_info), string(R.string.asr_result_info)), titles);
        assertEquals("the whole title on one line", 1, ((TextView) dialog.findViewById(R.id.asr_title_tv)).getLineCount());
        // The volume logo's level must have risen above 0 and stayed at most 6.
        assertTrue("level " + maxLevel, maxLevel > 0 && maxLevel <= 6);
        String rec = text(R.id.result_et);
        assertTrue(rec.length() > 0);

        assertEquals(string(R.string.send), text(R.id.end_btn));
        // The end button now reads send, and clicking it broadcasts the text and finishes the
        // activity.
        dialog.findViewById(R.id.end_btn).performClick();
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The last broadcast is taken as the answer to the chat app.
        Intent answer = sent.get(sent.size() - 1);
        assertEquals(ACTION_SEND_RESPONSE, answer.getAction());
        assertEquals(WX_PACKAGE, answer.getPackage());
        assertEquals("t1", answer.getStringExtra(EXTRA_TRANSACTION));
        assertEquals(rec, answer.getStringExtra(EXTRA_TEXT));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void silenceEndedShowsNoSpeechAgainRestartsConfigOpensMainCancelCloses() throws Exception {
        microphone(0);
        WXEntryActivity activity = askForMessage();
        awaitTitle(R.string.speech_now);
        // 3200 samples is 200 ms of silence at 16 kHz; this waits up to 5 s for them to be read.
        for (long end = System.currentTimeMillis() + 5000; given < 3200; Thread.sleep(5)) { // two reads fed
            assertTrue(System.currentTimeMillis() < end);
        }
        // Pressing the end button during silence must lead to the opps title and the readable text
        // for error 70906.
        dialog.findViewById(R.id.end_btn).performClick();
        awaitTitle(R.string.opps);
        assertEquals(Util.getReadableErrorInfo(70906), text(R.id.error_tv));

        assertEquals(string(R.string.again_text), text(R.id.end_btn));
        // The same button now reads again, and clicking it returns to the speaking title.
        dialog.findViewById(R.id.end_btn).performClick();
        awaitTitle(R.string.speech_now);

        dialog.findViewById(R.id.config_btn).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        dialog.findViewById(R.id.cancel_btn).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareResultOpensMainWhichShowsItsToast() {
        // A code of 0 must produce the success toast and -2 the failure toast.
        for (int code : new int[] {0, -2}) {
            WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class,
                    fromChatApp(COMMAND_SEND_RESULT).putExtra(EXTRA_ERROR_CODE, code)).setup().get();
            assertTrue(entry.isFinishing());
            // MainActivity is built from the very intent the entry activity started, so the toast
            // comes from how MainActivity handles that intent.
            MainActivity main = Robolectric.buildActivity(MainActivity.class,
                    shadowOf(entry).getNextStartedActivity()).setup().get();
            assertEquals(main.getString(code == 0 ? R.string.share_success : R.string.share_failed),
                    ShadowToast.getTextOfLatestToast());
        }
    }
}
