/*
 * Checks three shared pieces under Robolectric. TSStatistics.outPutAll must list recorded keys by
 * time with offsets and then empty itself. A WorkQueue must keep running tasks in order past one
 * that throws, and run nothing once destroyed from a task. Errors, results and ready info must
 * keep their values when sent through an IFacadeListener Proxy and Stub.
 */
package com.quavador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.Parcel;

import com.quavador.common.TSStatistics;
import com.quavador.common.WorkQueue;
import com.quavador.server.IFacadeListener;
import com.quavador.speech.SpeechReadyInfo;

import java.util.ArrayList;
import java.util.Arrays;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The timing statistics, the engines' work queue, and the values that cross the binder. */
@RunWith(RobolectricTestRunner.class)
public class CommonTest {

    @Test
    public void outPutAllListsKeysByTimeWithOffsetsAndClears() throws Exception {
        // Empties whatever earlier tests recorded, since each outPutAll call clears the list, as
        // the last assertion shows.
        TSStatistics.outPutAll();
        TSStatistics.addTs("zeta");
        Thread.sleep(30);
        TSStatistics.addTs("alpha");
        // zeta is added first so the expected order is by time, not by key. If zeta lands at time
        // 1000 and alpha at 1032, the lines read "<zeta>,0, 1000" and "<alpha>,32, 1032": the
        // middle number is the offset from the first entry, 1032 minus 1000.
        String[] lines = TSStatistics.outPutAll().toString().split("\n");
        assertEquals(2, lines.length);
        Matcher first = Pattern.compile("<zeta>,0, (\\d+)").matcher(lines[0]);
        Matcher second = Pattern.compile("<alpha>,(\\d+), (\\d+)").matcher(lines[1]);
        assertTrue(lines[0], first.matches());
        assertTrue(lines[1], second.matches());
        long offset = Long.parseLong(second.group(1));
        assertTrue(offset >= 30);
        assertEquals(Long.parseLong(second.group(2)) - Long.parseLong(first.group(1)), offset);
        assertEquals("", TSStatistics.outPutAll().toString());
    }

    @Test
    public void workQueueRunsTasksInOrderPastAFailureUntilDestroyed() throws Exception {
        WorkQueue queue = new WorkQueue(1);
        List<Integer> ran = new CopyOnWriteArrayList<>();
        // Each task counts down before task 1 throws, so the latch reaches zero only if all four
        // ran.
        CountDownLatch done = new CountDownLatch(4);
        for (int i = 0; i < 4; i++) {
            int n = i;
            queue.execute(() -> {
                ran.add(n);
                done.countDown();
                if (n == 1) {
                    throw new IllegalStateException("task failed");
                }
            });
        }
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(List.of(0, 1, 2, 3), ran);
        queue.execute(queue::destroy); // as AIEngine.destroy does, from a task
        queue.execute(() -> ran.add(4));
        // The sleep gives the queue time to run the last task had destroy not stopped it; size 4
        // shows it never ran in that window.
        Thread.sleep(100);
        assertEquals(4, ran.size());
    }

    @Test
    public void callbackValuesCrossTheBinderIntact() throws Exception {
        List<Object> got = new ArrayList<>();
        IFacadeListener.Stub stub = new IFacadeListener.Stub() {
            public void onBeginningOfSpeech() {}
            public void onBufferReceived(byte[] buffer, long timestamp) {}
            public void onEndOfSpeech() {}
            public void onError(AIError error) { got.add(error); }
            public void onEvent(int type, java.util.Map eventParam) {}
            public void onInit(int status) {}
            public void onReadyForSpeech(SpeechReadyInfo info) { got.add(info); }
            public void onResult(AIResult result) { got.add(result); }
            public void onRmsChanged(float rmsdB) {}
        };
        // a binder from another process: the calls go through the Proxy and parcels
        IFacadeListener remote = IFacadeListener.Stub.asInterface(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws android.os.RemoteException {
                // Forwarding straight to the stub runs its onTransact in the calling thread, so
                // got fills in call order before the assertions.
                return stub.onTransact(code, data, reply, flags);
            }
        });
        // errId and error are read from the JSON text and r1 is passed as the record id; the first
        // three assertions below check all three.
        remote.onError(new AIError("{\"errId\":70906,\"error\":\"no speech\"}", "r1"));
        AIResult text = new AIResult();
        text.setResultObject("{\"result\":{}}");
        text.setRecordId("r2");
        text.setLast(true);
        remote.onResult(text);
        AIResult bin = new AIResult();
        bin.setResultObject(new byte[] {1, 2, 3});
        bin.setResultType(2);
        remote.onResult(bin);
        SpeechReadyInfo info = new SpeechReadyInfo();
        // Only audioFile is set, so recordId also crosses as null.
        info.setAudioFile("/tmp/r3.wav");
        remote.onReadyForSpeech(info);

        AIError error = (AIError) got.get(0);
        assertEquals(70906, error.getErrId());
        assertEquals("no speech", error.getError());
        assertEquals("r1", error.getRecordId());
        assertEquals(text.toString(), got.get(1).toString());
        assertTrue(Arrays.equals(new byte[] {1, 2, 3}, (byte[]) ((AIResult) got.get(2)).getResultObject()));
        assertEquals(2, ((AIResult) got.get(2)).getResultType());
        assertEquals("/tmp/r3.wav", ((SpeechReadyInfo) got.get(3)).getAudioFile());
    }
}
