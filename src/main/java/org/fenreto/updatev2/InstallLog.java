package org.fenreto.updatev2;

import java.util.ArrayList;
import java.util.List;

/**
 * The paths that one package installation wrote or removed; jar entries merged from a delta carry
 * a "JD: " prefix.
 */
public class InstallLog {
    private final List<String> modifiedRestartRequiredFiles = new ArrayList<String>();

    public synchronized void add(final String relPath) {
        modifiedRestartRequiredFiles.add(relPath);
    }

    public synchronized List<String> getModifiedRestartRequiredFiles() {
        return new ArrayList<String>(modifiedRestartRequiredFiles);
    }
}
