/*
 * Opens the delta, the old jar and a new output jar, then writes each output name once: first
 * walking the old jar's entries, then any delta entries not yet written. A set of written names
 * keeps duplicates and the REMOVED list itself out of the output. Every removed, replaced or added
 * entry goes through changed, which notifies only after setLogUpdates(true) and with a notifier
 * set. setLogger and setLogUpdates affect a merge only if called before mergeJarDelta.
 */
package org.jalvirix.updatesys.client.jardelta;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.jalvirix.utils.Regex;
import org.jalvirix.utils.logging2.LogInterface;

/**
 * Writes the new jar from the old one and the delta. The delta is a zip of the changed and added
 * entries; its entry REMOVED lists the names of the removed entries, one per line. The old order of
 * the entries is kept, new ones follow. The delta is deleted once the new jar is written.
 */
public class JarDeltaMerge {
    /**
     * Name of the delta entry that lists removed entries; this entry is never copied into the new
     * jar.
     */
    public static final String          REMOVED = "META-INF/updJarDiff.removed";
    private final File                  delta;
    private final File                  oldJar;
    private final File                  newJar;
    private final UpdateNotifyInterface notify;
    private LogInterface                logger;
    private boolean                     logUpdates;

    public JarDeltaMerge(final File delta, final File oldJar, final File newJar, final UpdateNotifyInterface notify) {
        this.delta = delta;
        this.oldJar = oldJar;
        this.newJar = newJar;
        this.notify = notify;
    }

    public void setLogger(final LogInterface logger) {
        this.logger = logger;
    }

    public void setLogUpdates(final boolean logUpdates) {
        this.logUpdates = logUpdates;
    }

    public void mergeJarDelta() throws IOException {
        final HashSet<String> removed = new HashSet<String>();
        final HashSet<String> written = new HashSet<String>();
        // The nested try blocks close the output, then the old jar, then the delta, even when a
        // step throws; in that case the delta is not deleted.
        final ZipFile diff = new ZipFile(delta);
        try {
            final ZipFile old = new ZipFile(oldJar);
            try {
                final ZipOutputStream out = new ZipOutputStream(new FileOutputStream(newJar));
                try {
                    final ZipEntry removedEntry = diff.getEntry(REMOVED);
                    if (removedEntry != null) {
                        final InputStream is = diff.getInputStream(removedEntry);
                        try {
                            // Empty lines are skipped, so a trailing line break adds no blank
                            // name.
                            for (final String s : Regex.getLines(new String(is.readAllBytes(), "UTF-8"))) {
                                if (s.length() > 0) {
                                    removed.add(s);
                                }
                            }
                        } finally {
                            is.close();
                        }
                    }
                    // The name is marked as written up front, so neither loop copies the removal
                    // list into the new jar.
                    written.add(REMOVED);
                    for (final Enumeration<? extends ZipEntry> en = old.entries(); en.hasMoreElements();) {
                        final ZipEntry e = en.nextElement();
                        // A name already seen is skipped, so only the first of duplicate old
                        // entries is kept.
                        if (!written.add(e.getName())) {
                            continue;
                        }
                        // A removed entry is reported but not written, and its name stays in
                        // written, so a delta entry with the same name is not added back by the
                        // second loop.
                        if (removed.contains(e.getName())) {
                            changed(e.getName());
                            continue;
                        }
                        // A delta entry with the same name replaces the old content at the old
                        // position.
                        final ZipEntry replacement = diff.getEntry(e.getName());
                        if (replacement != null) {
                            changed(e.getName());
                            copy(diff, replacement, out);
                        } else {
                            copy(old, e, out);
                        }
                    }
                    // Delta entries that the old jar lacked are appended in the delta's order; for
                    // example, old a, b with delta b, c gives a, b from the delta, then c.
                    for (final Enumeration<? extends ZipEntry> en = diff.entries(); en.hasMoreElements();) {
                        final ZipEntry e = en.nextElement();
                        if (written.add(e.getName())) {
                            changed(e.getName());
                            copy(diff, e, out);
                        }
                    }
                } finally {
                    out.close();
                }
            } finally {
                old.close();
            }
        } finally {
            diff.close();
        }
        if (logger != null) {
            logger.info("Merged " + oldJar + " + " + delta + " = " + newJar);
        }
        // This is reached only after every stream has closed without an exception.
        delta.delete();
    }

    private void changed(final String name) {
        if (logUpdates && notify != null) {
            notify.onUpdatedJarDiff(name);
        }
    }

    private static void copy(final ZipFile zip, final ZipEntry e, final ZipOutputStream out) throws IOException {
        // Only the name and time are carried over, so each entry is recompressed with the stream's
        // default method instead of reusing its size, CRC or compressed data.
        final ZipEntry n = new ZipEntry(e.getName());
        n.setTime(e.getTime());
        out.putNextEntry(n);
        final InputStream is = zip.getInputStream(e);
        try {
            // The input is closed even if the copy throws; closeEntry runs only when the copy
            // succeeds.
            is.transferTo(out);
        } finally {
            is.close();
        }
        out.closeEntry();
    }
}
