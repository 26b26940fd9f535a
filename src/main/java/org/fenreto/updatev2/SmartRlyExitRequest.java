package org.fenreto.updatev2;

import org.jalvirix.shutdown.ShutdownRequest;

/**
 * Runs the shutdown events and returns; the caller ends the JVM with its own exit code.
 */
public class SmartRlyExitRequest implements ShutdownRequest {
    @Override
    public boolean isForced() {
        return false;
    }
}
