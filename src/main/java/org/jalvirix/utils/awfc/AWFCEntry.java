/*
 * Immutable header of one archive entry: its path, whether it is a file, and how many content
 * bytes follow it.
 */
package org.jalvirix.utils.awfc;

public class AWFCEntry {
    private final String  path;
    private final boolean file;
    private final long    size;

    public AWFCEntry(final String path, final boolean file, final long size) {
        this.path = path;
        this.file = file;
        this.size = size;
    }

    public String getPath() {
        return path;
    }

    public boolean isFile() {
        return file;
    }

    public long getSize() {
        return size;
    }
}
