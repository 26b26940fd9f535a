package org.jalvirix.shutdown;

import java.util.ArrayList;
import java.util.List;

import org.jalvirix.utils.logging2.LogSource;

/**
 * A shutdown request runs the registered shutdown events once, in the order they were added. Only
 * a forced request then ends the JVM; for any other request the caller decides how to go on.
 */
public class ShutdownController {
    private static final ShutdownController INSTANCE = new ShutdownController();

    public static ShutdownController getInstance() {
        return INSTANCE;
    }

    private final List<Runnable> events = new ArrayList<Runnable>();
    private LogSource            logger;

    public void setLogger(final LogSource logger) {
        this.logger = logger;
    }

    public synchronized void addShutdownEvent(final Runnable event) {
        events.add(event);
    }

    public void requestShutdown() {
        requestShutdown((ShutdownRequest) null);
    }

    /**
     * @param silent
     *            no questions are asked; this controller asks none anyway
     */
    public void requestShutdown(final boolean silent) {
        requestShutdown((ShutdownRequest) null);
    }

    public void requestShutdown(final ShutdownRequest request) {
        final List<Runnable> run;
        synchronized (this) {
            run = new ArrayList<Runnable>(events);
            events.clear();
        }
        if (logger != null) {
            logger.info("Shutdown requested: " + request);
        }
        for (final Runnable event : run) {
            try {
                event.run();
            } catch (final Throwable e) {
                if (logger != null) {
                    logger.log(e);
                }
            }
        }
        if (request != null && request.isForced()) {
            System.exit(0);
        }
    }
}
