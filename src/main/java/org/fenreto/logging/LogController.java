/*
 * Hands out named loggers through one shared instance. Each call asks the library's logger factory
 * for the logger with that name.
 */
package org.fenreto.logging;

import org.jalvirix.utils.logging2.LogSource;
import org.jalvirix.utils.logging2.extmanager.LoggerFactory;

public class LogController {
    private static final LogController INSTANCE = new LogController();

    public static LogController getInstance() {
        return INSTANCE;
    }

    public LogSource getLogger(final String name) {
        return LoggerFactory.I().getLogger(name);
    }
}
