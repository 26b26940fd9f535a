package org.fenreto.update;

import java.io.File;

/**
 * A pending package in tmp/update: the unpacked archive and its Info.
 */
public class AWFUpdatePackage {
    private final File file;
    private final Info info;

    public AWFUpdatePackage(final File file, final Info info) {
        this.file = file;
        this.info = info;
    }

    public File getFile() {
        return file;
    }

    public Info getInfo() {
        return info;
    }

    public int getsRev() {
        return info.getSourceRevision();
    }

    public int getdRev() {
        return info.getDestRevision();
    }
}
