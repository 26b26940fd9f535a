/*
 * Moves a file with File.renameTo and turns a false result into an IOException that names both
 * paths.
 */
package org.jalvirix.updatesys.client;

import java.io.File;
import java.io.IOException;

public class UpdateClient16 {

    public static void move(final File src, final File dest) throws IOException {
        if (!src.renameTo(dest)) {
            throw new IOException("Could not move " + src + " to " + dest);
        }
    }
}
