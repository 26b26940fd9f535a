/*
 * An install failure that reports how many bytes a path needs and how many are missing.
 */
package org.jalvirix.updatesys.client;

import java.io.File;

public class DiskSpaceException extends InstallException {

    public DiskSpaceException(final File path, final long missing, final long needed) {
        super("Not enough space on " + path + ": " + needed + " bytes needed, " + missing + " bytes missing");
    }
}
