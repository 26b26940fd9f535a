package org.jalvirix.updatesys.client;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashSet;

import org.jalvirix.utils.IO;
import org.jalvirix.utils.Regex;
import org.jalvirix.utils.logging2.LogInterface;

/**
 * The relative paths of the installed files. The file holds one line per change, "+path" or
 * "-path", appended as it happens, so a change is kept even if this list is never closed. close
 * rewrites it compactly; revert goes back to the state of the last open or close.
 */
public class FileList {
    private final UpdateClient    client;
    private final File            file;
    private final LogInterface    logger;
    private LinkedHashSet<String> paths = new LinkedHashSet<String>();
    private LinkedHashSet<String> saved;

    public FileList(final UpdateClient client, final File file, final LogInterface logger) throws IOException {
        this.client = client;
        this.file = file;
        this.logger = logger;
        if (file.exists()) {
            for (final String s : Regex.getLines(IO.readFileToString(file))) {
                if (s.startsWith("+")) {
                    paths.add(s.substring(1));
                } else if (s.startsWith("-")) {
                    paths.remove(s.substring(1));
                }
            }
        }
        saved = new LinkedHashSet<String>(paths);
    }

    public synchronized void addFile(final File f) throws IOException {
        final String rel = client.convertToRelPath(f);
        if (paths.add(rel)) {
            append("+" + rel + "\n");
        }
    }

    public synchronized void removeFile(final String relPath) throws IOException {
        if (paths.remove(relPath)) {
            append("-" + relPath + "\n");
        }
    }

    private void append(final String line) throws IOException {
        file.getParentFile().mkdirs();
        final FileOutputStream out = new FileOutputStream(file, true);
        try {
            out.write(line.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    public synchronized void revert() throws IOException {
        paths = new LinkedHashSet<String>(saved);
        close();
    }

    public synchronized void close() throws IOException {
        final StringBuilder sb = new StringBuilder();
        for (final String s : paths) {
            sb.append('+').append(s).append("\n");
        }
        file.getParentFile().mkdirs();
        IO.secureWrite(file, sb.toString().getBytes("UTF-8"));
        saved = new LinkedHashSet<String>(paths);
        logger.info("Filelist: " + paths.size() + " files");
    }
}
