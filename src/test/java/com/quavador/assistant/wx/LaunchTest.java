/*
 * Starts LauncherScreen with a launcher intent and checks its "umeng" log entry. It then waits for
 * the launcher's own timer to start MainActivity, builds MainActivity from that intent and checks
 * that its buttons are shown with text. save draws each screen's decor view into a bitmap and
 * writes it as a PNG under target/screens, relative to the working directory.
 */
package com.quavador.assistant.wx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start command: LauncherScreen starts as the launcher would, its own timer opens
 * MainActivity, and each screen shown is saved as a PNG under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherOpensMainScreenAfterItsTimer() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<LauncherScreen> launcher = Robolectric.buildActivity(LauncherScreen.class, launch).setup();
        // Setup must log an entry under the "umeng" tag whose message contains "home_start".
        assertTrue(ShadowLog.getLogsForTag("umeng").stream().anyMatch(l -> l.msg.contains("home_start")));
        save(launcher.get(), "launcher");

        Intent next = null;
        // Polls every 100 ms for up to 40 tries, about 4 s; the loop only sleeps and checks and
        // never runs the looper itself.
        for (int i = 0; i < 40 && next == null; i++) {
            Thread.sleep(100);
            next = shadowOf(launcher.get()).getNextStartedActivity();
        }
        assertNotNull("MainActivity opened by the timer", next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The launcher must finish itself once it opens MainActivity.
        assertTrue(launcher.get().isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        for (int id : new int[] {R.id.howtouse_btn, R.id.try_btn, R.id.aboutus_btn, R.id.feedback_btn,
                R.id.checkupdate_btn, R.id.sharegroup_btn, R.id.wakeup_btn}) {
            TextView control = main.findViewById(id);
            // isShown needs the view and all its ancestors to be visible and attached, and each
            // button must have text.
            assertTrue(control.isShown() && control.getText().length() > 0);
        }
        save(main, "main");
    }

    /** Draws the activity's window into target/screens/NAME.png. */
    static void save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Width and height are raised to at least 1 because createBitmap rejects zero sizes, as
        // they are before layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // The result of mkdirs is not checked; if the directory is missing, the stream below
        // throws.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality argument of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
