/*
 * Subclasses supply edtRun, and the result passes back to the caller through a field written on
 * the event thread. Runtime exceptions from edtRun reach the caller unchanged.
 */
package org.jalvirix.utils.swing;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;

/**
 * getReturnValue runs edtRun on the event thread, waits for it and returns its result.
 */
public abstract class EDTHelper<T> {

    private T result;

    public abstract T edtRun();

    public T getReturnValue() {
        // On the event thread edtRun runs directly, because invokeAndWait throws an Error when
        // called from there.
        if (EventQueue.isDispatchThread()) {
            return edtRun();
        }
        try {
            EventQueue.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    result = edtRun();
                }
            });
        } catch (final InterruptedException e) {
            // After an interrupted wait, the flag is restored and result is returned as it stands,
            // possibly null.
            Thread.currentThread().interrupt();
        } catch (final InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new RuntimeException(e.getCause());
        }
        return result;
    }
}
