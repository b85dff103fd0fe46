/*
 * Tests the wakeup toggle and WakeupService under Robolectric with a fake microphone. sound()
 * installs an audio source that plays a tone and then silence, counting every read in reads.
 * await() and awaitSilentMic() poll from the test thread while idling the main looper. topTask()
 * and broadcast() set what the services see as the top task or receive. The service controllers
 * are kept in fields so stopAll can destroy whatever a test left running, and idle() and
 * installApp() are shared with MainActivityTest.
 */
package com.quavador.assistant.wx;

import static com.quavador.assistant.wx.MainActivityTest.main;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.ToggleButton;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

/** The wakeup toggle, and WakeupService listening while the home launcher is on top. */
@RunWith(RobolectricTestRunner.class)
public class WakeupServiceTest {
    private static final String WX = "com.tencent.mm";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts reads of the fake microphone over the whole test; a count that stops rising means the
     * service stopped listening.
     */
    private final AtomicInteger reads = new AtomicInteger();
    private ServiceController<WakeupService> service;
    private ServiceController<HomeObserverService> observer;

    /** Also stops what a failed test left running, so it can't disturb the next one. */
    @After
    public void stopAll() {
        ShadowAudioRecord.clearSource();
        if (service != null) {
            service.destroy();
        }
        if (observer != null) {
            observer.destroy();
        }
    }

    /**
     * Runs everything now queued on the main looper without moving its clock.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Installs pkg with one activity answering ACTION_MAIN in category. */
    static void installApp(String pkg, int versionCode, String category) throws Exception {
        // The version code becomes what the chat API stub reports as the supported level, and the
        // category decides whether the app counts as launchable or as a home screen.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(category);
        pm.addIntentFilterForActivity(main, filter);
    }

    /** Idles the main looper until cond holds, for up to 10 s. */
    private static void await(BooleanSupplier cond) throws InterruptedException {
        // Up to 200 rounds of 50 ms, or 10 s in all; each round idles the looper so callbacks
        // posted from other threads get to run.
        for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(cond.getAsBoolean());
    }

    /** Waits until the microphone is no longer read. */
    private void awaitSilentMic() throws InterruptedException {
        // Starting at -1, which no count equals, forces at least one 300 ms measurement. The loop
        // ends once a whole interval passes with no read, after ten intervals at most.
        int before = -1;
        for (int i = 0; i < 10 && before != reads.get(); i++) {
            before = reads.get();
            Thread.sleep(300);
        }
        assertEquals(before, reads.get());
    }

    private static boolean logged(String tag, String msg) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.equals(msg));
    }

    /** The microphone hears a 440 Hz tone of amplitude amp for ms, then silence. */
    private void sound(int amp, int ms) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long sample;

            @Override
            public int readInByteArray(byte[] b, int off, int len, boolean blocking) {
                reads.incrementAndGet();
                for (int i = 0; i + 1 < len; i += 2, sample++) {
                    // Samples run at 16000 per second, so ms milliseconds are 16 × ms samples.
                    // With ms = 1000, samples 0 to 15999 carry the tone and later ones are 0.
                    // sample lives in the source, so the tone carries on across reads.
                    short v = sample < 16L * ms ? (short) (amp * Math.sin(2 * Math.PI * 440 * sample / 16000)) : 0;
                    // Each sample is written as 16-bit little-endian PCM, low byte first; a
                    // trailing odd byte is left unwritten.
                    b[off + i] = (byte) v;
                    b[off + i + 1] = (byte) (v >> 8);
                }
                return len;
            }
        });
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        idle();
    }

    /**
     * Replaces the reported running tasks with one task whose top activity is pkg's Main.
     */
    private void topTask(String pkg) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(pkg, pkg + ".Main");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
    }

    @Test
    public void toggleStoresChoiceAndStartsForegroundServiceOrStopsItAndNewScreenRestoresIt() {
        MainActivity first = main();
        ToggleButton toggle = first.findViewById(R.id.wakeup_btn);
        assertFalse(toggle.isChecked());
        toggle.performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(WakeupService.class.getName(), started.getComponent().getClassName());
        // Only create() is run, so the foreground notification checked below comes from creation
        // alone.
        service = Robolectric.buildService(WakeupService.class, started).create();
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.wakeup_turn_on), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.wakeup_info), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(app.getString(R.string.wakeup_on_notification), n.tickerText.toString());
        assertEquals(R.drawable.ic_launcher, n.icon);
        assertTrue((n.flags & Notification.FLAG_SHOW_LIGHTS) != 0);
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(HomeObserverService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // A new main screen reads the stored choice and starts the service again; once the toggle
        // is off, a new screen starts nothing.
        main();
        assertEquals(WakeupService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        toggle.performClick();
        assertEquals(WakeupService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        main();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void atHomeALoudWordOpensChatAppAndUnlocksUntilScreenOff() throws Exception {
        installApp(WX, 1, Intent.CATEGORY_LAUNCHER);
        installApp("com.example.home", 1, Intent.CATEGORY_HOME);
        topTask("com.example.home");
        // One second of a loud tone, amplitude 12000 of a possible 32767, then silence.
        sound(12000, 1000);
        service = Robolectric.buildService(WakeupService.class).create();
        observer = Robolectric.buildService(HomeObserverService.class).create().startCommand(0, 1);

        await(() -> logged("umeng", "event wakeup_success"));
        assertEquals(WX, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        // A disabled keyguard lock means the screen was unlocked; screen off has to enable it
        // again.
        assertFalse(shadowOf(service.get().keyguardLock).isEnabled());

        // leaving home: the observer's other broadcast (also its static state back to the start)
        topTask("com.example.other");
        // WakeupService logs this when the observer reports a top task that is not a home screen.
        await(() -> logged(WakeupService.TAG, "action other launcher"));
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertTrue(shadowOf(service.get().keyguardLock).isEnabled());
    }

    @Test
    public void quietWordFailsAndScreenOffStopsListeningUntilHomeAndStopReleases() throws Exception {
        installApp(WX, 1, Intent.CATEGORY_LAUNCHER);
        // A short quiet tone, 200 ms at amplitude 1500, which has to count as a failed wakeup.
        sound(1500, 200);
        service = Robolectric.buildService(WakeupService.class).create();
        // Sending the home broadcast directly starts listening without any observer.
        broadcast(WakeupService.ACTION_HOME_LAUNCHER);

        await(() -> logged("umeng", "event wakeup_failed"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(shadowOf(service.get().keyguardLock).isEnabled());

        broadcast(Intent.ACTION_SCREEN_OFF);
        // Screen off has to stop the reads, and the count is then noted so a later rise proves
        // that listening resumed.
        awaitSilentMic();
        int stopped = reads.get();
        broadcast(WakeupService.ACTION_HOME_LAUNCHER);
        // More than two further reads, rather than just one that was already under way.
        await(() -> reads.get() > stopped + 2);

        // Advances the main looper's clock by one minute; the destroy below is expected to log
        // that minute as duration 60000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        service.destroy();
        // Cleared so stopAll does not destroy the service a second time.
        service = null;
        awaitSilentMic();
        assertTrue(logged("umeng", "event wakeup {duration=60000}"));
    }
}
