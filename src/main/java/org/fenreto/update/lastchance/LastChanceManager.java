/*
 * A shared instance that needs setLogger, and optionally setSelfTest, before run. run reads the
 * update settings again each time and queries the servers one after another. It stops at the first
 * server that returns a body; a failed request is logged and the next server is tried.
 */
package org.fenreto.update.lastchance;

import java.net.URL;

import org.fenreto.update.FenreToSetup;
import org.fenreto.updatev2.UpdateSettings;
import org.jalvirix.storage.config.JsonConfig;
import org.jalvirix.updatesys.client.defaultimpl.http.HttpClientImpl;
import org.jalvirix.utils.logging2.LogSource;

/**
 * Asks the update servers' lastchance routine whether this installation needs help; a 404 (the
 * usual answer) means there is nothing to do. An answer is logged.
 */
public class LastChanceManager {
    private static final LastChanceManager INSTANCE = new LastChanceManager();

    public static LastChanceManager getInstance() {
        return INSTANCE;
    }

    private LogSource logger;
    private boolean   selfTest;

    public void setLogger(final LogSource logger) {
        this.logger = logger;
    }

    public void setSelfTest(final boolean selfTest) {
        this.selfTest = selfTest;
    }

    /**
     * Synchronized, so two runs never query at the same time.
     */
    public synchronized void run() {
        final UpdateSettings settings = JsonConfig.create(UpdateSettings.class);
        final String[] servers = settings.getUpdateServers();
        // Without a server list or a logger, nothing is sent.
        if (servers == null || logger == null) {
            return;
        }
        final String app = new FenreToSetup(settings).getApplicationIdentifier();
        for (final String server : servers) {
            try {
                // The app parameter is the fixed identifier from FenreToSetup, and selftest
                // carries the current flag as true or false.
                final byte[] answer = new HttpClientImpl(logger).get(new URL(server + "/lastchance?app=" + app + "&selftest=" + selfTest));
                logger.info("Last chance answer: " + new String(answer, "UTF-8"));
                return;
            } catch (final Exception e) {
                logger.info("Last chance: " + e);
            }
        }
    }
}
