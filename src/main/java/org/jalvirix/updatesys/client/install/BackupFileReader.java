/*
 * Reads an installer action log from a UTF-8 text file, one action per call, and reports how much
 * has been read. Each read skips blank lines and treats the next line as an action ID that picks
 * the matching action class. That class's static read then takes its own parameter lines from the
 * same shared reader. Progress is estimated from the bytes of the lines returned, so callers call
 * read until it returns null and then close.
 */
package org.jalvirix.updatesys.client.install;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;

import org.jalvirix.updatesys.client.locale.UpdTrans;
import org.jalvirix.utils.ExtIOException;

public class BackupFileReader {
    private BufferedReader reader;

    private long           size;

    public BackupFileReader(final File backupFileTmp) throws UnsupportedEncodingException, MalformedURLException, IOException {
        size = backupFileTmp.length();
        loaded = 0;
        // Overrides readLine so every line read here or by an action class adds its UTF-8 byte
        // length plus two, for an assumed CRLF, to loaded; e.g. a 10-byte line adds 12.
        this.reader = new BufferedReader(new InputStreamReader(backupFileTmp.toURI().toURL().openStream(), "UTF-8")) {
            @Override
            public String readLine() throws IOException {
                String ret = super.readLine();
                if (ret != null) {
                    loaded += ret.getBytes("UTF-8").length + 2;
                }
                return ret;
            }

        };
    }

    public void close() throws IOException {
        try {
            reader.close();
        } catch (final Throwable e) {

        }
    }

    private long loaded;

    public double getProgress() {
        // Capped at 1.0 because the CRLF count above can overshoot the real file length. An empty
        // file counts as read.
        return size == 0 ? 1.0 : Math.min(1.0, (double) loaded / (double) size);
    }

    public InstallerAction read() throws IOException {
        String line = "";
        // Ends at the first non-empty line, or at null at end of file.
        do {
            line = reader.readLine();
        } while ("".equals(line));// skip empty lines

        if (ReplaceExistingFileInstallAction.ID.equals(line)) {
            return ReplaceExistingFileInstallAction.read(reader);
        } else if (NewFileInstallAction.ID.equals(line)) {
            return NewFileInstallAction.read(reader);
        } else if (DeleteFileOrFolderV1.ID.equals(line)) {
            return DeleteFileOrFolderV1.read(reader);
        } else if (DeleteFileOrFolderV2.ID.equals(line)) {
            return DeleteFileOrFolderV2.read(reader);
        } else if (MergeJarFilesAction.ID.equals(line)) {
            return MergeJarFilesAction.read(reader);
        } else {
            // An unknown or null ID is accepted only as the last thing in the file. If another
            // line follows it, the entry is treated as unknown and the error names that following
            // line.
            final String lastLineCheck = reader.readLine();
            if (lastLineCheck != null) {
                throw new ExtIOException(UpdTrans.I().getErrorUnknownEntry(), ExtIOException.IOExceptionType.LOCAL, lastLineCheck);
            }
            // Sets progress to exactly 1.0 at the end, whatever the per-line estimate reached.
            loaded = size;
            return null;
        }
    }

}
