package org.fenreto.update.launcher;

import java.io.File;

import org.fenreto.update.UpdateManager;
import org.jalvirix.utils.Exceptions;
import org.jalvirix.utils.IO;

/**
 * Checks that this copy of the updater works against the update server: an update check with its
 * signature key and server list. Writes "OK &lt;answer&gt;" or "FAILED" and the stack trace to
 * root/relPath.
 */
public class SelfTest {
    private final UpdateManager manager;
    private final File          result;

    public SelfTest(final UpdateManager manager, final File root, final String relPath) {
        this.manager = manager;
        this.result = new File(root, relPath);
    }

    public void run() {
        String text;
        try {
            manager.getClient().runUpdateCheck();
            text = "OK " + manager.getClient().getUpdate().getResponseStatus();
        } catch (final Throwable e) {
            text = "FAILED\r\n" + Exceptions.getStackTrace(e);
        }
        try {
            result.getParentFile().mkdirs();
            IO.writeStringToFile(result, text);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }
}
