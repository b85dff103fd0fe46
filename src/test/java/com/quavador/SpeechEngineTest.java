/*
 * Tests the in-process QuavaDorEngine on audio made by pcm, and also AIEngine's work queue
 * directly. Audio comes either from params data played by the mock recorder (mock) or from a
 * ShadowAudioRecord source (mic). engine() builds the engine with an optional local config and
 * waits for the expected init status. Rec records every callback in thread-safe lists that until
 * polls while idling the main looper, so assertions can check callback order. ResAndFileEngineTest
 * uses the static helpers and Rec as well. tearDown releases the engine and clears the microphone
 * source so tests do not leak into each other.
 */
package com.quavador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.quavador.audio.MockAudioRecord;
import com.quavador.client.QuavaDorEngine;
import com.quavador.common.Util;
import com.quavador.file.FileEngineListener;
import com.quavador.localservice.JSONConvertible;
import com.quavador.localservice.LocalASRConfig;
import com.quavador.localservice.LocalWakeupConfig;
import com.quavador.localservice.WakeupASRConfig;
import com.quavador.param.CloudASRParams;
import com.quavador.param.CustomASRParams;
import com.quavador.param.LocalASRParams;
import com.quavador.param.LocalWakeupASRParams;
import com.quavador.param.LocalWakeupParams;
import com.quavador.res.ResListener;
import com.quavador.speech.BaseSpeechListener;
import com.quavador.speech.SpeechParams;
import com.quavador.speech.SpeechReadyInfo;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Recognition and wakeup through QuavaDorEngine (the in-process SpeechEngine), as the app joins
 * it, on generated PCM fed by MockAudioRecord or heard by the microphone (AIAudioRecord).
 */
@RunWith(RobolectricTestRunner.class)
public class SpeechEngineTest {
    /**
     * Peak amplitudes passed to pcm; one test expects QUIET on the microphone to give a peak rms
     * between 40 and 70, and another expects LOUD to give more than 70.
     */
    static final int LOUD = 12000, QUIET = 1500;
    final Context ctx = RuntimeEnvironment.getApplication();
    final Rec rec = new Rec();
    /**
     * Kept in a field so tearDown can release it even when a test fails.
     */
    QuavaDorEngine engine;

    @After
    public void tearDown() {
        if (engine != null) {
            engine.release();
        }
        ShadowAudioRecord.clearSource();
    }

    /** (ms, amplitude) pairs as 16 kHz 16-bit mono PCM of a 440 Hz tone; amplitude 0 is silence. */
    static byte[] pcm(int... msAmp) {
        // 16 samples per ms at 16 kHz: pcm(200, 0, 1000, LOUD, 600, 0) is 1800 ms, which is 28,800
        // samples.
        int n = 0;
        for (int i = 0; i < msAmp.length; i += 2) {
            n += msAmp[i] * 16;
        }
        // Two bytes per 16-bit sample, little-endian; the example above needs 57,600 bytes.
        ByteBuffer b = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < msAmp.length; i += 2) {
            // s restarts at 0 for each segment, so each tone starts at phase zero; an amplitude of
            // 0 writes zeros.
            for (int s = 0; s < msAmp[i] * 16; s++) {
                // Amplitudes must stay within the short range for the cast to keep the sine shape;
                // LOUD at 12000 does.
                b.putShort((short) (msAmp[i + 1] * Math.sin(s * 2 * Math.PI * 440 / 16000)));
            }
        }
        return b.array();
    }

    /** The microphone hears pcm, then silence. */
    static void mic(byte[] pcm) {
        // All reads share one buffer position, and readInByteArray is synchronized so concurrent
        // reads take consecutive slices.
        ByteBuffer in = ByteBuffer.wrap(pcm);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public synchronized int readInByteArray(byte[] b, int off, int size, boolean blocking) {
                int n = Math.min(size, in.remaining());
                in.get(b, off, n);
                // Past the end of pcm the rest of each read is zero-filled and still reported as
                // full, so the recorder hears endless silence rather than an end of stream.
                Arrays.fill(b, off + n, off + size, (byte) 0);
                return size;
            }
        });
    }

    /**
     * realTime goes to setSimulateSpeed; the tests that need time to pass while the audio plays
     * (the no-speech timeout and the cancel) pass true.
     */
    static <P extends SpeechParams> P mock(P p, boolean realTime, byte[] data) {
        p.setUseMock(true);
        p.setSimulateSpeed(realTime);
        p.setData(data);
        return p;
    }

    /** Makes the engine as the app does and waits for onInit(status). */
    QuavaDorEngine engine(JSONConvertible local, int status) throws Exception {
        // false selects the in-process engine, where ServiceEngineTest passes true to bind the
        // service.
        AIEngineConfig config = new AIEngineConfig(ctx, false);
        config.setLocalConfig(local);
        engine = new QuavaDorEngine(rec, config);
        // Waits for "init " plus the expected status, which is -1 where a resource file is
        // missing.
        rec.await("init " + status);
        return engine;
    }

    /** As WakeupService: copies the wakeup files, then names them in the config. */
    LocalWakeupConfig wakeupConfig(String resBinFile) {
        // Both files are copied into the resource directory, but resBinFile is only named, so
        // "missing.res" gives a config whose res file is absent.
        Util.copyResource(ctx, "wakeup.net");
        Util.copyResource(ctx, "wakeup.res");
        LocalWakeupConfig c = new LocalWakeupConfig();
        c.setNetBinFile("wakeup.net");
        c.setResBinFile(resBinFile);
        c.setResDir(Util.getResourceDir(ctx));
        return c;
    }

    @Test
    public void cloudAsrOnMockAudioReportsSpeechAndSavesWav() throws Exception {
        byte[] pcm = pcm(200, 0, 1000, LOUD, 600, 0);
        File dir = new File(ctx.getFilesDir(), "wav");
        CloudASRParams p = mock(new CloudASRParams(), false, pcm);
        p.setAudioFilePath(dir.getPath());
        // With record-id file names, the wav is named after the result's record id, as the path
        // check below shows.
        p.setUseRecordIdFilename(true);
        engine(null, 0).start(p);
        rec.awaitEnd();
        assertEquals("result", rec.events.get(rec.events.size() - 1));
        // containsAll checks neither order nor count; only the last event's position is fixed
        // above.
        assertTrue(rec.events.containsAll(List.of("ready", "rms", "begin", "end")));
        assertTrue(rec.rms > 70);
        AIResult r = rec.results.get(0);
        // The tests expect response type 8 here, 9 for local ASR, 5 for wakeup and 11 for wakeup
        // ASR.
        assertEquals(8, r.getResponseType());
        assertEquals("播放音乐", rec.result(0).getString("rec"));
        assertEquals(new File(dir, r.getRecordId() + ".wav").getPath(), rec.wav);
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(new File(rec.wav).toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // A 44-byte header precedes the PCM; for 57,600 PCM bytes the file is 57,644 bytes, the
        // RIFF size at offset 4 is 57,636 and the data size at offset 40 is 57,600.
        assertEquals(44 + pcm.length, wav.capacity());
        assertEquals(wav.capacity() - 8, wav.getInt(4));
        assertEquals(pcm.length, wav.getInt(40));
        // position(44) makes the buffer compare only its remaining bytes, so equals checks the
        // data section byte for byte against pcm.
        assertEquals(ByteBuffer.wrap(pcm), wav.position(44));
    }

    @Test
    public void localAsrOnMicrophoneStopsAtEndOfSpeechAndRefusesASecondStart() throws Exception {
        mic(pcm(200, QUIET));
        LocalASRParams p = new LocalASRParams();
        QuavaDorEngine e = engine(null, 0);
        e.start(p);
        // The second start comes while the first session runs; the filtered list below must still
        // hold exactly one ready and one result.
        e.start(p);
        rec.awaitEnd();
        // Init and rms events are filtered out because the number of rms callbacks varies.
        assertEquals(List.of("ready", "begin", "end", "result"), rec.events.stream().filter(s -> !s.matches("init 0|rms")).toList());
        assertEquals(9, rec.results.get(0).getResponseType());
        assertEquals("啊", rec.result(0).getString("rec"));
        assertTrue(rec.rms > 40 && rec.rms < 70);
    }

    @Test
    public void silenceEndsInNoSpeechTimeout() throws Exception {
        // Real-time speed, so the 200 ms timeout can elapse while the 500 ms of silence is being
        // fed.
        CloudASRParams p = mock(new CloudASRParams(), true, pcm(500, 0));
        p.setNoSpeechTimeout(200);
        engine(null, 0).start(p);
        rec.awaitEnd();
        assertTrue(rec.events.contains("error 70904"));
    }

    @Test
    public void audioOverMaxSpeechTimeEndsInSizeError() throws Exception {
        CloudASRParams p = mock(new CloudASRParams(), false, pcm(1500, LOUD));
        // A 1 s limit against 1500 ms of loud tone.
        p.setMaxSpeechTimeS(1);
        engine(null, 0).start(p);
        rec.awaitEnd();
        assertTrue(rec.events.contains("error 70905"));
        // 100 ms is 1600 samples at 16 kHz, which is 3200 bytes at two bytes each.
        assertEquals(3200, MockAudioRecord.create(p).calcAudioSize(100));
    }

    @Test
    public void customGrammarDecodeAnswersOneOfItsAlternatives() throws Exception {
        List<String> alternatives = List.of("打开空调", "关闭灯光", "呼叫张三");
        QuavaDorEngine e = engine(null, 0);
        CustomASRParams p = mock(new CustomASRParams(), false, pcm(1000, LOUD, 500, 0));
        // Gives "$cmd = 打开空调 | 关闭灯光 | 呼叫张三;".
        p.setGrammar("$cmd = " + String.join(" | ", alternatives) + ";");
        e.start(p);
        rec.awaitEnd();
        // Any one alternative passes; on failure the message lists the events.
        assertTrue(rec.events.toString(), alternatives.contains(rec.result(0).getString("rec")));
    }

    @Test
    public void localWakeupScoresALongLoudSoundAboveThreeAndAShortQuietOneNot() throws Exception {
        QuavaDorEngine e = engine(wakeupConfig("wakeup.res"), 0);
        // 200 ms quiet, 500 ms silent, 1000 ms loud, 500 ms silent; result 0 must score at most 3
        // and result 1 above 3, the quiet sound and then the loud one in order.
        e.start(mock(new LocalWakeupParams(), false, pcm(200, QUIET, 500, 0, 1000, LOUD, 500, 0)));
        rec.until("two results", () -> rec.results.size() == 2);
        assertEquals(5, rec.results.get(0).getResponseType());
        assertTrue(rec.result(0).getInt("wakeupValue") <= 3);
        assertTrue(rec.result(1).getInt("wakeupValue") > 3);
    }

    @Test
    public void wakeupAsrStopsListeningOnWakeup() throws Exception {
        WakeupASRConfig c = new WakeupASRConfig();
        c.setWakeupConfig(wakeupConfig("wakeup.res"));
        c.setLocalASRConfig(new LocalASRConfig());
        mic(pcm(800, LOUD));
        QuavaDorEngine e = engine(c, 0);
        LocalWakeupASRParams p = new LocalWakeupASRParams();
        e.start(p);
        rec.awaitEnd();
        assertEquals(11, rec.results.get(0).getResponseType());
        assertTrue(rec.result(0).getInt("wakeupValue") > 3);
        // the stop frees the engine for the next session
        rec.until("a second session", () -> {
            e.start(p);
            return rec.count("ready") == 2;
        });
        assertFalse(rec.events.toString().contains("error"));
    }

    @Test
    public void missingResourceFileFailsInitAndStart() throws Exception {
        // Init reports -1, and the start after it must still report error 70902.
        engine(wakeupConfig("missing.res"), -1).start(new LocalWakeupParams());
        rec.await("error 70902");
    }

    @Test
    public void cancelDropsTheRestOfTheSession() throws Exception {
        QuavaDorEngine e = engine(null, 0);
        // Real-time speed keeps the session feeding when cancel comes after the first rms.
        e.start(mock(new CloudASRParams(), true, pcm(500, LOUD)));
        rec.await("rms");
        e.cancel();
        rec.await("end"); // the mock audio has run out; a result would follow at once
        // The sleep and idle give a late result time to arrive, so its absence is meaningful.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(rec.events.contains("result"));
        // Fewer than four rms callbacks show feeding stopped soon after the cancel.
        assertTrue(rec.count("rms") < 4);
    }

    @Test
    public void startRightAfterCancelBeginsANewSession() throws Exception {
        mic(pcm(600, LOUD));
        LocalASRParams p = new LocalASRParams();
        QuavaDorEngine e = engine(null, 0);
        e.start(p);
        rec.await("rms");
        e.cancel();
        e.start(p);
        rec.awaitEnd();
        assertEquals(rec.events.toString(), "result", rec.events.get(rec.events.size() - 1));
        // ids index 1 is the second session's ready, so the only result must belong to the session
        // started after the cancel.
        assertEquals(rec.ids.get(1), rec.results.get(0).getRecordId());
    }

    @Test
    public void aQueuedCancelLeavesASessionStartedAfterIt() throws Exception {
        AIEngine a = new AIEngine(new AIEngineConfig(ctx, false));
        a.init(ctx, rec);
        rec.await("init 0");
        CountDownLatch gate = new CountDownLatch(1), drained = new CountDownLatch(1);
        // This task blocks the work queue until gate opens, so cancel and start2 below are called
        // while the queue is held.
        a.getWorkQueue().execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        a.cancel();
        // start2 must return non-null even while the queue is blocked; the callback lambda returns
        // 0 for everything.
        assertNotNull(a.start2(new LocalASRParams().toString(), (id, type, data, size) -> 0));
        gate.countDown();
        // This countdown runs only after every task queued before it, so awaiting drained means
        // all earlier queued work has run.
        a.getWorkQueue().execute(drained::countDown);
        drained.await();
        // 3200 bytes is 100 ms of audio; feed returning 0 after the queue drained shows the
        // earlier cancel did not close the session started after it.
        assertEquals(0, a.feed(new byte[3200]));
        a.destroy();
    }

    /** Records what a listener hears, in order. */
    static class Rec extends BaseSpeechListener implements FileEngineListener, ResListener {
        /**
         * Copy-on-write lists because callbacks arrive on engine threads and the main looper while
         * the test thread iterates.
         */
        final List<String> events = new CopyOnWriteArrayList<>(), ids = new CopyOnWriteArrayList<>();
        final List<AIResult> results = new CopyOnWriteArrayList<>();
        /**
         * Volatile because callback threads write these and the test thread reads them.
         */
        volatile String wav;
        volatile float rms;

        @Override
        public void onInit(int status) {
            events.add("init " + status);
        }

        @Override
        public void onReadyForSpeech(SpeechReadyInfo info) {
            ids.add(info.getRecordId());
            wav = info.getAudioFile();
            events.add("ready");
        }

        @Override
        public void onBeginningOfSpeech() {
            events.add("begin");
        }

        @Override
        public void onEndOfSpeech() {
            events.add("end");
        }

        @Override
        public void onRmsChanged(float db) {
            // Keeps the highest level seen, so the checks compare the session's peak.
            rms = Math.max(rms, db);
            events.add("rms");
        }

        @Override
        public void onError(AIError error) {
            events.add("error " + error.getErrId());
        }

        @Override
        public void onResults(AIResult result) {
            results.add(result);
            events.add("result");
        }

        long count(String event) {
            return events.stream().filter(event::equals).count();
        }

        /** The "result" object of result i's JSON. */
        JSONObject result(int i) throws JSONException {
            // The cast assumes a String result object, so this cannot read binary synthesis
            // chunks.
            return new JSONObject((String) results.get(i).getResultObject()).getJSONObject("result");
        }

        void await(String event) throws InterruptedException {
            // Any earlier occurrence satisfies it; order is not checked.
            until(event, () -> events.contains(event));
        }

        /** Waits for a result or an error. */
        void awaitEnd() throws InterruptedException {
            // "error.*" matches any error id, so the first result or error of any kind ends the
            // wait.
            until("a result or an error", () -> events.stream().anyMatch(e -> e.matches("result|error.*")));
        }

        /** Polls for up to 8 s, running the main looper's messages meanwhile. */
        void until(String what, BooleanSupplier done) throws InterruptedException {
            // The condition is checked before each sleep, so one already true returns at once;
            // after 8 s the assertion fails and prints the events.
            for (long end = System.currentTimeMillis() + 8000; !done.getAsBoolean(); Thread.sleep(5)) {
                assertTrue("waiting for " + what + ", heard " + events, System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }
}
