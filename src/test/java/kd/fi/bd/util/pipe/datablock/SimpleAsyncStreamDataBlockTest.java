/*
 * Tests the stage handshake of SimpleAsyncStreamDataBlock across two threads. The test thread
 * blocks in waitStageChange while a producer thread reports completion, and the registered
 * notifier must see that stage together with the block's data.
 */
package kd.fi.bd.util.pipe.datablock;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.fi.bd.indexing.constant.CDCStageEnum;
import kd.fi.bd.model.common.PairTuple;

class SimpleAsyncStreamDataBlockTest {

    @Test
    void waiterWakesOnTheStageChangeAndTheNotifierSeesIt() throws Exception {
        SimpleAsyncStreamDataBlock<String> block = new SimpleAsyncStreamDataBlock<>("g1", "payload", 3, 2, true);
        List<String> notified = new ArrayList<>();
        block.setStageChangeNotifier((stage, b) -> notified.add(stage.getKey() + "/" + stage.getValue() + "/" + b.getData()));
        // the page and flush requests given to the constructor are the ones answered
        assertEquals(3, block.requiredNewPage());
        assertEquals(2, block.requiredFlush());
        assertEquals(new PairTuple<>(CDCStageEnum.Waiting_Start, true), block.getStageStatus());

        Thread producer = new Thread(() -> {
            try {
                // The delay lets the main thread reach waitStageChange before the stage changes,
                // so the blocking path is the one exercised; an interrupted sleep only makes the
                // report come early.
                Thread.sleep(200);
            } catch (InterruptedException ignored) {
            }
            block.onStageCompleted(CDCStageEnum.Completed, false);
        });
        producer.start();
        assertEquals(new PairTuple<>(CDCStageEnum.Completed, false), block.waitStageChange(-1));
        producer.join();
        // Joining the producer before reading the list makes whatever it added there visible to
        // this thread, since the list itself is not synchronized.
        assertEquals("[Completed/false/payload]", notified.toString());
        // a completed block answers at once
        assertEquals(new PairTuple<>(CDCStageEnum.Completed, false), block.waitStageChange(-1));
    }
}
