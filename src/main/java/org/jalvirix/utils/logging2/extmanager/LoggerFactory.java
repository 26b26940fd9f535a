/*
 * Keeps one LogSource per name in a process-wide instance and creates it on first request. Every
 * caller asking for the same name therefore shares one file and one lock.
 */
package org.jalvirix.utils.logging2.extmanager;

import java.util.HashMap;

import org.jalvirix.utils.logging2.LogSource;

public class LoggerFactory {
    private static final LoggerFactory      INSTANCE = new LoggerFactory();
    private final HashMap<String, LogSource> loggers  = new HashMap<String, LogSource>();

    public static LoggerFactory I() {
        return INSTANCE;
    }

    /**
     * The default logger is simply the one named "Log".
     */
    public static LogSource getDefaultLogger() {
        return I().getLogger("Log");
    }

    /**
     * Synchronized so two threads asking for a new name at once cannot create two loggers writing
     * the same file.
     */
    public synchronized LogSource getLogger(final String name) {
        LogSource ret = loggers.get(name);
        if (ret == null) {
            ret = new LogSource(name);
            loggers.put(name, ret);
        }
        return ret;
    }
}
