package org.jalvirix.utils.swing;

import java.awt.EventQueue;
import java.util.concurrent.CountDownLatch;

/**
 * Runs runInEDT on the event thread as soon as it is created: at once on the event thread, else
 * queued. getReturnValue waits until it has run and rethrows its runtime exception.
 */
public abstract class EDTRunner {

    private final CountDownLatch done = new CountDownLatch(1);
    private RuntimeException     exception;

    public EDTRunner() {
        if (EventQueue.isDispatchThread()) {
            runInEDT();
            done.countDown();
            return;
        }
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    runInEDT();
                } catch (final RuntimeException e) {
                    exception = e;
                    throw e;
                } finally {
                    done.countDown();
                }
            }
        });
    }

    protected abstract void runInEDT();

    public void getReturnValue() {
        try {
            done.await();
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (exception != null) {
            throw exception;
        }
    }
}
