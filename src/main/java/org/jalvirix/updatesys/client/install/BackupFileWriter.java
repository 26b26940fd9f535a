package org.jalvirix.updatesys.client.install;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.jalvirix.utils.IO;

/**
 * Writes the actions in the form BackupFileReader reads: the ID line, then one line per
 * parameter, each ended by CRLF. BackupFileReader reads from the top and the actions must be
 * reverted last first, so each action goes before the ones written earlier. The file is written
 * whole at each write.
 */
public class BackupFileWriter {
    private final File file;
    private byte[]     content;

    public BackupFileWriter(final File file) throws IOException {
        this(file, false);
    }

    public BackupFileWriter(final File file, final boolean append) throws IOException {
        this.file = file;
        file.getParentFile().mkdirs();
        content = append && file.exists() ? IO.readFile(file) : new byte[0];
        IO.secureWrite(file, content);
    }

    public synchronized void write(final InstallerAction action) throws IOException {
        final StringBuilder sb = new StringBuilder(action.getID()).append("\r\n");
        for (final String s : action.getParameters()) {
            sb.append(s).append("\r\n");
        }
        final byte[] entry = sb.toString().getBytes("UTF-8");
        final byte[] next = Arrays.copyOf(entry, entry.length + content.length);
        System.arraycopy(content, 0, next, entry.length, content.length);
        IO.secureWrite(file, next);
        content = next;
    }

    public void close() {
    }
}
