/*
 * Drives the main screen under Robolectric: each test builds a MainActivity with main(), presses
 * buttons through click(), and reads what followed from the application shadow, which records
 * started activities, sent broadcasts and toasts. WakeupServiceTest.installApp controls whether
 * the chat app is installed. What the app sends to the chat app is read back from broadcasts
 * carrying the WXAPIFactory actions and extras. Static hooks in the Umeng classes supply an update
 * response and keep submitted feedback, and resetHooks clears both after each test.
 */
package com.quavador.assistant.wx;

import static com.quavador.assistant.wx.WakeupServiceTest.idle;
import static com.quavador.assistant.wx.WakeupServiceTest.installApp;
import static com.tencent.mm.sdk.openapi.WXAPIFactory.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.umeng.fb.FeedbackActivity;
import com.umeng.fb.c_2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The main screen's buttons, and AppRegister. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void resetHooks() {
        // The hooks are static, so without this a response or feedback left by one test would show
        // up in the next.
        com.umeng.b.b.setUpdateResponse(null);
        c_2.clearSubmittedFeedbacks();
    }

    /**
     * setup() runs create, start and resume, and idling the main looper then runs any work those
     * steps posted. The method is static and package visible so WakeupServiceTest builds screens
     * the same way.
     */
    static MainActivity main() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return a;
    }

    /** Clicks the view and returns the activity that opened, if any. */
    private Intent click(android.app.Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
        // getNextStartedActivity removes the intent it returns, so a later call won't see it
        // again; null means the click started nothing not already taken.
        return shadowOf(app).getNextStartedActivity();
    }

    private Intent sent(String action) {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> action.equals(i.getAction())).findFirst().orElse(null);
    }

    private String toast(int res) {
        return app.getString(res);
    }

    @Test
    public void feedbackScreenRefusesEmptyTextAndKeepsTextWithChosenCategory() {
        Intent next = click(main(), R.id.feedback_btn);
        assertEquals(FeedbackActivity.class.getName(), next.getComponent().getClassName());
        FeedbackActivity fb = Robolectric.buildActivity(FeedbackActivity.class, next).setup().get();

        // With no text entered, submit must open nothing, show the refusal toast and keep no
        // feedback.
        assertNull(click(fb, R.id.umeng_fb_submit));
        assertEquals(toast(R.string.UMEmptyFbNotAllowed), ShadowToast.getTextOfLatestToast());
        assertTrue(c_2.getSubmittedFeedbacks().isEmpty());

        ((Spinner) fb.findViewById(R.id.quavador_fb_all_spinner)).setSelection(2);
        ((EditText) fb.findViewById(R.id.umeng_fb_content)).setText("wakeup is slow");
        click(fb, R.id.umeng_fb_submit);
        c_2.Feedback kept = c_2.getSubmittedFeedbacks().get(0);
        assertEquals("wakeup is slow", kept.text);
        // The chosen category is stored as the text of entry 2 of feedback_arrays, under the
        // remark key "feedback", and a successful submit closes the screen.
        assertEquals(app.getResources().getStringArray(R.array.feedback_arrays)[2], kept.remarks.get("feedback"));
        assertTrue(fb.isFinishing());
    }

    @Test
    public void updateButtonSaysLatestUntilAnUpdateIsReportedThenBadgeAndLogUntilClicked() {
        Button update = main().findViewById(R.id.checkupdate_btn);
        // Index 2 of getCompoundDrawables is the right-hand drawable, and it is absent while no
        // update has been reported.
        assertNull(update.getCompoundDrawables()[2]);
        update.performClick();
        assertEquals(toast(R.string.lastest_version), ShadowToast.getTextOfLatestToast());

        // From here the hook reports an update with log text and version 1.1, and the test builds
        // a new main screen to see it.
        com.umeng.b.b.setUpdateResponse(new com.umeng.b.d("faster wakeup", "1.1"));
        update = main().findViewById(R.id.checkupdate_btn);
        assertEquals(R.drawable.ic_new, shadowOf(update.getCompoundDrawables()[2]).getCreatedFromResId());
        update.performClick();
        // The toast joins the update_log label, the reported log plus a newline, and the
        // go_to_shop_update text. The click also removes the badge and logs the version.
        assertEquals(toast(R.string.update_log) + "faster wakeup\n" + toast(R.string.go_to_shop_update),
                ShadowToast.getTextOfLatestToast());
        assertNull(update.getCompoundDrawables()[2]);
        assertTrue(ShadowLog.getLogsForTag("umeng").stream()
                .anyMatch(l -> l.msg.equals("event home_update {version=1.1}")));
    }

    @Test
    public void shareIsRefusedWithoutChatAppAndGoesToTimelineFromLowestSupportedLevel() throws Exception {
        MainActivity a = main();
        click(a, R.id.sharegroup_btn);
        assertEquals(toast(R.string.timeline_not_support), ShadowToast.getTextOfLatestToast());
        assertNull(sent(ACTION_SEND_MESSAGE));

        // With the chat app absent, the stub reports it as not installed, so the click above sent
        // no message. This version code is what the stub's c() reports as the supported level.
        installApp(WX_PACKAGE, 0x21020001, Intent.CATEGORY_LAUNCHER);
        click(a, R.id.sharegroup_btn);
        Intent msg = sent(ACTION_SEND_MESSAGE);
        assertEquals(WX_PACKAGE, msg.getPackage());
        assertEquals(toast(R.string.download_page_url), msg.getStringExtra(EXTRA_WEBPAGE_URL));
        assertEquals(toast(R.string.share_to_group_title), msg.getStringExtra(EXTRA_TITLE));
        assertEquals(1, msg.getIntExtra(EXTRA_SCENE, -1));
        assertNotNull(msg.getByteArrayExtra(EXTRA_THUMB_DATA));
        // Only the refused attempt showed a toast, so a successful share adds none.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void buttonsOpenGuideAboutAndTheChatAppWhichClosesMainScreen() throws Exception {
        // The launcher category gives the chat app a launch intent, which the stub needs in order
        // to open it from try_btn.
        installApp(WX_PACKAGE, 1, Intent.CATEGORY_LAUNCHER);
        MainActivity a = main();
        assertEquals("YOUR_WX_APP_ID", sent(ACTION_REGISTER_APP).getStringExtra(EXTRA_APP_ID));
        assertEquals(GuideScreen.class.getName(), click(a, R.id.howtouse_btn).getComponent().getClassName());
        assertEquals(AboutUsActivity.class.getName(), click(a, R.id.aboutus_btn).getComponent().getClassName());
        assertFalse(a.isFinishing());

        // Opening the chat app finishes the main screen, while the guide and about buttons left it
        // running.
        Intent chat = click(a, R.id.try_btn);
        assertEquals(WX_PACKAGE, chat.getComponent().getPackageName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void appRegisterRegistersWithTheChatAppOnItsBroadcast() throws Exception {
        installApp(WX_PACKAGE, 1, Intent.CATEGORY_LAUNCHER);
        // Sends the broadcast the chat app would send, and AppRegister answers it by registering,
        // so the reply carries the app id and this app's package name.
        app.sendBroadcast(new Intent(ACTION_APP_REGISTER));
        idle();
        Intent reg = sent(ACTION_REGISTER_APP);
        assertEquals(WX_PACKAGE, reg.getPackage());
        assertEquals("YOUR_WX_APP_ID", reg.getStringExtra(EXTRA_APP_ID));
        assertEquals(app.getPackageName(), reg.getStringExtra(EXTRA_APP_PACKAGE));
    }
}
