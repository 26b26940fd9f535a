/*
 * Moves a file through Files.move, which fails if the destination already exists.
 */
package org.jalvirix.updatesys.client;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class UpdateClient17 {

    public static void move(final File src, final File dest) throws IOException {
        Files.move(src.toPath(), dest.toPath());
    }
}
