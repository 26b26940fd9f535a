package org.jalvirix.utils.awfc;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Reads an AWFC archive: entries of a DataOutputStream header (writeUTF path, writeBoolean
 * isFile, writeLong size) followed by size content bytes. The read methods return the current
 * entry's content and -1 at its end.
 */
public class AWFCInputStream extends InputStream {
    private final PushbackInputStream in;
    private final DataInputStream     data;
    private long                      remaining = 0;

    public AWFCInputStream(final InputStream in) {
        this.in = new PushbackInputStream(in);
        this.data = new DataInputStream(this.in);
    }

    /**
     * Reads past what is left of the current entry (EOFException if the archive ends in it); null
     * at the end of the archive.
     */
    public AWFCEntry getNextEntry() throws IOException {
        if (remaining > 0) {
            final byte[] skip = new byte[8192];
            while (remaining > 0) {
                read(skip, 0, skip.length);
            }
        }
        final int first = in.read();
        if (first < 0) {
            return null;
        }
        in.unread(first);
        final AWFCEntry entry = new AWFCEntry(data.readUTF(), data.readBoolean(), data.readLong());
        remaining = entry.getSize();
        return entry;
    }

    @Override
    public int read() throws IOException {
        if (remaining <= 0) {
            return -1;
        }
        final int b = in.read();
        if (b < 0) {
            throw new EOFException();
        }
        remaining--;
        return b;
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        if (remaining <= 0) {
            return -1;
        }
        final int ret = in.read(b, off, (int) Math.min(len, remaining));
        if (ret < 0) {
            throw new EOFException();
        }
        remaining -= ret;
        return ret;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
