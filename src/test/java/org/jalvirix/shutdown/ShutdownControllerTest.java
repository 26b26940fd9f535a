/*
 * Registers a shutdown event and requests shutdown twice, first through a SmartRlyExitRequest; the
 * event must have run once, and reaching the assertion at all shows the JVM is still running.
 */
package org.jalvirix.shutdown;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.fenreto.updatev2.SmartRlyExitRequest;
import org.junit.jupiter.api.Test;

public class ShutdownControllerTest {
    @Test
    public void eventsRunOnceAndAnUnforcedRequestLeavesTheJvmRunning() {
        final AtomicInteger runs = new AtomicInteger();
        ShutdownController.getInstance().addShutdownEvent(runs::incrementAndGet);
        ShutdownController.getInstance().requestShutdown(new SmartRlyExitRequest());
        // The second request must not run the event again.
        ShutdownController.getInstance().requestShutdown();
        assertEquals(1, runs.get());
    }
}
