/*
 * Tests the whole-buffer file engine and the resource engine in process. Each test builds an
 * engine with a non-service AIEngineConfig and waits through the shared Rec listener for "init 0".
 * It then starts a request and polls Rec's recorded events and results. tearDown releases the
 * engine held in the field, so no engine outlives its test even when an assertion fails.
 */
package com.quavador;

import static com.quavador.SpeechEngineTest.LOUD;
import static com.quavador.SpeechEngineTest.QUIET;
import static com.quavador.SpeechEngineTest.pcm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quavador.SpeechEngineTest.Rec;
import com.quavador.client.AIResEngine;
import com.quavador.common.AIConstant;
import com.quavador.file.FileEngine;
import com.quavador.param.LocalASRParams;
import com.quavador.res.ResParams;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The whole-buffer FileEngine and the resource engine (AIResEngine over ResEngine), with the
 * in-process engine as a caller makes them.
 */
@RunWith(RobolectricTestRunner.class)
public class ResAndFileEngineTest {
    final Context ctx = RuntimeEnvironment.getApplication();
    final Rec rec = new Rec();
    SpeechEngine engine;

    @After
    public void tearDown() {
        if (engine != null) {
            engine.release();
        }
    }

    /**
     * The JSON is built by plain concatenation, so coreType and refText must not contain quotes or
     * backslashes; request("cn.sent.syn", "你好") gives
     * {"app":{"userId":"u1"},"request":{"coreType":"cn.sent.syn","refText":"你好"}}.
     */
    static ResParams request(String coreType, String refText) {
        return new ResParams("{\"app\":{\"userId\":\"u1\"},\"request\":{\"coreType\":\"" + coreType
                + "\",\"refText\":\"" + refText + "\"}}");
    }

    @Test
    public void fileEngineGivesOneResultForTheWholeData() throws Exception {
        engine = new FileEngine(rec, new AIEngineConfig(ctx, false));
        rec.await("init 0");
        LocalASRParams p = new LocalASRParams();
        // Segments are 1000 ms loud, 500 ms silent, 200 ms quiet and 500 ms silent: 2200 ms in
        // all, which is 35,200 samples or 70,400 bytes handed to the engine in one buffer.
        p.setData(pcm(1000, LOUD, 500, 0, 200, QUIET, 500, 0));
        engine.start(p);
        rec.awaitEnd();
        // An exact list, so the file engine must report no ready, begin, end or rms callbacks,
        // only the init and a single result.
        assertEquals(List.of("init 0", "result"), rec.events);
        assertEquals("播放音乐啊", rec.result(0).getString("rec"));
    }

    @Test
    public void resEngineAnswersJsonThenSynthesisChunksEachStreamEndingInAFlaggedEmptyChunk() throws Exception {
        AIResEngine e = new AIResEngine(rec, new AIEngineConfig(ctx, false));
        engine = e;
        rec.await("init 0");
        e.start(request("cn.word.query", "今天天气"));
        // The query answer is two results: a JSON answer not flagged last, then an end chunk
        // flagged last.
        rec.until("the end chunk", () -> rec.results.size() == 2);
        // The four characters of the refText give chars 4.
        assertEquals(4, rec.result(0).getInt("chars"));
        assertFalse(rec.results.get(0).isLast());
        assertTrue(rec.results.get(1).isLast());
        e.start(request("cn.sent.syn", "你好"));
        // The size check keeps the wait from ending on the query's own flagged chunk at index 1.
        rec.until("the last chunk", () -> rec.results.get(rec.results.size() - 1).isLast()
                && rec.results.size() > 2);
        // Synthesis chunks start at index 2, after the two query results, and at least three are
        // required.
        List<AIResult> chunks = rec.results.subList(2, rec.results.size());
        assertFalse(rec.events.toString(), chunks.size() < 3);
        for (AIResult c : chunks) {
            // Compared by identity, so only the final element counts as last; every earlier chunk
            // must be non-empty, binary and unflagged.
            boolean last = c == chunks.get(chunks.size() - 1);
            assertEquals(AIConstant.AIENGINE_MESSAGE_TYPE_BIN, c.getResultType());
            assertEquals(last, c.isLast());
            assertEquals(last, ((byte[]) c.getResultObject()).length == 0);
        }
    }
}
