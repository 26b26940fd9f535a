/*
 * Reads files and URLs as bytes or UTF-8 text and writes files, optionally through a temporary
 * file. Every failure first reaches a process-wide IOErrorHandler, if one is set, and is then
 * rethrown unchanged. Writing creates missing parent folders.
 */
package org.jalvirix.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardCopyOption;

/**
 * File helpers. Every error (but reading a missing file) goes to the handler set by setErrorHandler and is then thrown on.
 */
public class IO {
    /**
     * It is volatile so a handler set on one thread is seen by the others. Each method reads it
     * once into a local, so a concurrent setErrorHandler cannot change it between the null check
     * and the call.
     */
    private static volatile IOErrorHandler ERROR_HANDLER;

    public static void setErrorHandler(final IOErrorHandler handler) {
        ERROR_HANDLER = handler;
    }

    public static byte[] readFile(final File file) throws IOException {
        FileInputStream is = null;
        try {
            is = new FileInputStream(file);
            return is.readAllBytes();
        } catch (final IOException e) {
            // A file that does not exist yet is no read error: callers such as readRevision expect it.
            if (file.exists()) {
                // is stays null when the file exists but cannot be opened, so the handler may
                // receive a null stream.
                onReadError(e, is);
            }
            // The original exception is rethrown whether or not it was reported.
            throw e;
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    public static String readFileToString(final File file) throws IOException {
        return new String(readFile(file), StandardCharsets.UTF_8);
    }

    public static String readFileToTrimmedString(final File file) throws IOException {
        // Leading and trailing whitespace, including a final newline, is dropped, e.g. "42\n"
        // becomes "42".
        return readFileToString(file).trim();
    }

    public static String readURLToString(final URL url) throws IOException {
        InputStream is = null;
        try {
            is = url.openStream();
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        } catch (final IOException e) {
            onReadError(e, is);
            throw e;
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    public static void writeStringToFile(final File file, final String string) throws IOException {
        write(file, string.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes a temporary file beside the target first and then moves it over the target, so the
     * target holds either the old or the new content.
     */
    public static void secureWrite(final File file, final byte[] data) throws IOException {
        // The temporary file sits in the same folder with ".tmp" appended, e.g. rev.txt becomes
        // rev.txt.tmp.
        final File tmp = new File(file.getAbsolutePath() + ".tmp");
        // If this write fails, write has already reported the error against the temporary file, so
        // it is not reported a second time.
        write(tmp, data);
        try {
            java.nio.file.Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (final IOException e) {
            // After a failed move the leftover temporary file is removed, and the error is
            // reported against the target file.
            tmp.delete();
            onWriteError(e, file, data);
            throw e;
        }
    }

    public static void copyFile(final File in, final File out) throws IOException {
        try {
            // REPLACE_EXISTING lets the copy overwrite an existing target instead of failing.
            java.nio.file.Files.copy(in.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (final IOException e) {
            final IOErrorHandler handler = ERROR_HANDLER;
            if (handler != null) {
                // Copy errors go to their own callback, which receives both paths.
                handler.onCopyException(e, in, out);
            }
            throw e;
        }
    }

    private static void write(final File file, final byte[] data) throws IOException {
        try {
            final File parent = file.getAbsoluteFile().getParentFile();
            // getParentFile of an absolute path is null only for a root, which needs no folder
            // created.
            if (parent != null) {
                parent.mkdirs();
            }
            final FileOutputStream os = new FileOutputStream(file);
            try {
                os.write(data);
            } finally {
                // Closing in finally releases the handle even when the write throws; a failing
                // close also ends up in the catch below.
                os.close();
            }
        } catch (final IOException e) {
            onWriteError(e, file, data);
            throw e;
        }
    }

    private static void onReadError(final IOException e, final InputStream is) {
        final IOErrorHandler handler = ERROR_HANDLER;
        if (handler != null) {
            handler.onReadStreamException(e, is);
        }
    }

    private static void onWriteError(final IOException e, final File file, final byte[] data) {
        final IOErrorHandler handler = ERROR_HANDLER;
        if (handler != null) {
            handler.onWriteException(e, file, data);
        }
    }
}
