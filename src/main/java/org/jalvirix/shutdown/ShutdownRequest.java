package org.jalvirix.shutdown;

public interface ShutdownRequest {
    /**
     * @return true when the JVM ends once the shutdown events have run
     */
    public boolean isForced();
}
