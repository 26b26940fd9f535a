/*
 * Adapts UpdateSettings to the update client's Setup. The signature key and the server list come
 * from the settings; the identifiers and the retry count are fixed values.
 */
package org.fenreto.update;

import org.fenreto.updatev2.UpdateSettings;
import org.jalvirix.updatesys.client.Setup;

/**
 * The update client's setup: servers and signature key come from UpdateSettings; updates install
 * into the home.
 */
public class FenreToSetup extends Setup {
    /**
     * The settings object is read again on every call rather than copied, so later changes to it
     * show up in the answers.
     */
    private final UpdateSettings settings;

    public FenreToSetup(final UpdateSettings settings) {
        this.settings = settings;
    }

    @Override
    public String getPublicSignatureKey() {
        return settings.getPublicSignatureKey();
    }

    @Override
    public String[] getUpdateServers() {
        return settings.getUpdateServers();
    }

    @Override
    public String getWorkingDirectory() {
        return null;
    }

    @Override
    public String getApplicationIdentifier() {
        return "FenreTo";
    }

    @Override
    public String getUpdaterIdentifier() {
        return "FenreToUpdater";
    }

    @Override
    public int getMaxDownloadRetriesPerMirror() {
        return 3;
    }
}
