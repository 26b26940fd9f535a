/*
 * Builds an UpdateClient with the default implementations from an anonymous Setup that returns the
 * given key, update servers, working folder, application name and retry count, with the updater
 * name always "upd".
 */
package org.jalvirix.updatesys.client;

import org.jalvirix.updatesys.client.defaultimpl.DefaultImplBuilder;

/**
 * The update clients of the tests: a Setup of the given values with the default implementations.
 */
class TestClients {
    static UpdateClient client(final String key, final String dir, final String app, final int retries, final String... servers) throws Exception {
        return new UpdateClient(new Setup() {
            public String getPublicSignatureKey() {
                return key;
            }

            public String[] getUpdateServers() {
                // Returns the caller's varargs array itself, not a copy.
                return servers;
            }

            public String getWorkingDirectory() {
                return dir;
            }

            public String getApplicationIdentifier() {
                return app;
            }

            public String getUpdaterIdentifier() {
                return "upd";
            }

            public int getMaxDownloadRetriesPerMirror() {
                return retries;
            }
        }, new DefaultImplBuilder());
    }
}
