/*
 * Tests the clients that bind the speech service. installService registers the service package
 * with the shadow package manager and maps the bind intent to the binder of a Robolectric-created
 * QuavaDorService, so a client made with AIEngineConfig(app, true) connects to it. Callbacks from
 * both clients go to the one Listener, which records them as strings in events. await drives the
 * main looper and scans that list. The checks compare exact event orders, including the case with
 * no service installed.
 */
package com.quavador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.quavador.client.AIResEngine;
import com.quavador.client.QuavaDorEngine;
import com.quavador.common.AIConstant;
import com.quavador.common.JSONResultParser;
import com.quavador.param.CloudASRParams;
import com.quavador.res.ResListener;
import com.quavador.res.ResParams;
import com.quavador.server.QuavaDorService;
import com.quavador.speech.BaseSpeechListener;
import com.quavador.speech.SpeechReadyInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

/**
 * QuavaDorEngine and AIResEngine with useService: the clients bind the speech service (the
 * stand-in QuavaDorService, installed and bound here as the host would) and drive it through
 * IService; callbacks come back through IFacadeListener.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceEngineTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /** The listener's callbacks in order (the level and buffer callbacks left out). */
    private final List<String> events = new ArrayList<>();

    private final Listener listener = new Listener();

    /**
     * One listener serves both clients because it extends BaseSpeechListener and implements
     * ResListener; results are recorded through the result object's string form, which the checks
     * compare as JSON text.
     */
    class Listener extends BaseSpeechListener implements ResListener {
        @Override public void onInit(int status) { events.add("init:" + status); }
        @Override public void onReadyForSpeech(SpeechReadyInfo info) { events.add("ready"); }
        @Override public void onBeginningOfSpeech() { events.add("begin"); }
        @Override public void onEndOfSpeech() { events.add("end"); }
        @Override public void onError(AIError error) { events.add("error:" + error.getErrId()); }
        @Override public void onResults(AIResult result) { events.add("result:" + result.getResultObject()); }
    }

    @After
    public void tearDown() {
        // The microphone source is static in ShadowAudioRecord, so it is cleared to keep the next
        // test's recorder from reading this test's tone.
        ShadowAudioRecord.clearSource();
    }

    /** The host's part: the service package is installed and the clients' bind intent reaches the service. */
    private void installService() {
        // Without this installed package the clients take the path checked in
        // withoutTheServiceBothClientsReport70920.
        PackageInfo info = new PackageInfo();
        info.packageName = AIConstant.AISERVER_PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName component = new ComponentName(AIConstant.AISERVER_PACKAGE, QuavaDorService.class.getName());
        Intent intent = new Intent(AIConstant.INTENT_ACTION_BIND_AIENGINE_SERVICE).setComponent(component);
        // The binder comes from onBind of a freshly set-up service, so binding hands the client
        // that service's binder inside the same process.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component,
                Robolectric.setupService(QuavaDorService.class).onBind(intent));
    }

    /** Runs the main looper (the clients' handlers) until an event starting with prefix comes. */
    private String await(String prefix) throws InterruptedException {
        // Each pass idles the main looper, then checks the events; the 10 ms sleep lets worker
        // threads post more, and after 8 s the test fails listing what came.
        for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String event : events) {
                if (event.startsWith(prefix)) {
                    // Returns the rest of the first matching event: with prefix "init:" the event
                    // "init:0" gives "0".
                    return event.substring(prefix.length());
                }
            }
        }
        fail(prefix + " not in " + events);
        return null;
    }

    @Test
    public void speechServiceRecognizesTheMicrophone() throws Exception {
        installService();
        // The microphone hears a loud 700 ms tone, then silence.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // The counter persists across reads, so the tone continues across buffer boundaries.
            int sample;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Each sample fills two bytes, low byte first; the i + 1 bound skips a trailing
                // odd byte.
                for (int i = offset; i + 1 < offset + size; i += 2, sample++) {
                    // 11,200 samples at 16 kHz make 700 ms of a 440 Hz tone with peak 12000; every
                    // later sample is zero.
                    int v = sample < 11200 ? (int) (12000 * Math.sin(2 * Math.PI * 440 * sample / 16000.0)) : 0;
                    data[i] = (byte) v;
                    data[i + 1] = (byte) (v >> 8);
                }
                // The whole requested size is always reported as read, so after the tone the
                // recorder gets zeros without end rather than a short read.
                return size;
            }
        });
        QuavaDorEngine engine = new QuavaDorEngine(listener, new AIEngineConfig(app, true));
        await("init:");
        engine.start(new CloudASRParams());
        String rec = new JSONResultParser(await("result:")).getRec();
        // Released before the checks, so the client unbinds even when an assertion below fails.
        engine.release();
        assertEquals("播放", rec);
        // The exact list allows no error and a single result, whose object is the service's JSON
        // text.
        assertEquals(Arrays.asList("init:0", "ready", "begin", "end", "result:{\"result\":{\"rec\":\"播放\"}}"), events);
    }

    @Test
    public void resServiceAnswersARequest() throws Exception {
        installService();
        AIResEngine engine = new AIResEngine(listener, new AIEngineConfig(app, true));
        assertEquals("0", await("init:"));
        engine.start(new ResParams("{\"request\":{\"coreType\":\"cn.dlg.ita\",\"refText\":\"打开微信\"}}"));
        JSONObject result = new JSONObject(await("result:")).getJSONObject("result");
        engine.release();
        assertEquals("cn.dlg.ita", result.getString("coreType"));
        // The four characters of refText give chars 4.
        assertEquals(4, result.getInt("chars"));
    }

    @Test
    public void releaseBeforeTheBindCompletesLeavesNoEngineAndNoBinding() throws Exception {
        installService();
        QuavaDorEngine speech = new QuavaDorEngine(listener, new AIEngineConfig(app, true));
        AIResEngine res = new AIResEngine(listener, new AIEngineConfig(app, true));
        // Waits until both clients have issued their bind calls, so the releases below come after
        // binding starts but before the main looper runs any connection callback.
        while (shadowOf(app).getBoundServiceConnections().size() < 2) {
            Thread.sleep(5);
        }
        speech.release();
        res.release();
        // The sleep and idle give any late connection callback a chance to run; the empty lists
        // then show that neither client reported anything and both connections were unbound.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(), events);
        assertEquals(Arrays.asList(), shadowOf(app).getBoundServiceConnections());
    }

    @Test
    public void withoutTheServiceBothClientsReport70920() {
        new QuavaDorEngine(listener, new AIEngineConfig(app, true));
        new AIResEngine(listener, new AIEngineConfig(app, true));
        // With no package installed, one idle delivers each client's error and then init -1, in
        // the order the clients were made.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("error:70920", "init:-1", "error:70920", "init:-1"), events);
        assertEquals("请先安装语音服务", ShadowToast.getTextOfLatestToast());
    }
}
