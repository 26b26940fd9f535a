package org.jalvirix.utils;

import java.io.File;
import java.io.IOException;

public class Files {
    public static abstract class AbstractHandler<T extends Exception> {
        public abstract void onFile(File f) throws T;
    }

    /**
     * Calls the handler for root and for every file and folder below it.
     */
    public static <T extends Exception> void walkThroughStructure(final AbstractHandler<T> handler, final File root) throws T {
        handler.onFile(root);
        final File[] children = root.listFiles();
        if (children != null) {
            for (final File child : children) {
                walkThroughStructure(handler, child);
            }
        }
    }

    /**
     * Deletes the file or the folder with its content; a path that is left throws.
     */
    public static void deleteRecursiv(final File file) throws IOException {
        final File[] children = file.listFiles();
        if (children != null) {
            for (final File child : children) {
                deleteRecursiv(child);
            }
        }
        if (!file.delete() && file.exists()) {
            throw new IOException("Could not delete " + file);
        }
    }

    /**
     * The path of file below root with '/' separators, or null when file is not below root.
     */
    public static String getRelativePath(final File root, final File file) {
        final String r = root.getAbsolutePath();
        final String f = file.getAbsolutePath();
        if (!f.startsWith(r + File.separator)) {
            return null;
        }
        return f.substring(r.length() + 1).replace(File.separatorChar, '/');
    }
}
