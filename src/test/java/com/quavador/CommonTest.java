package com.quavador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quavador.common.TSStatistics;
import com.quavador.common.WorkQueue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The first commit's timing statistics and the engines' work queue. */
@RunWith(RobolectricTestRunner.class)
public class CommonTest {

    @Test
    public void outPutAllListsKeysByTimeWithOffsetsAndClears() throws Exception {
        TSStatistics.outPutAll();
        TSStatistics.addTs("zeta");
        Thread.sleep(30);
        TSStatistics.addTs("alpha");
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
        queue.execute(queue::destory); // as AIEngine.destroy does, from a task
        queue.execute(() -> ran.add(4));
        Thread.sleep(100);
        assertEquals(4, ran.size());
    }
}
