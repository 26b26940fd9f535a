/*
 * Writes each log line, with timestamp, level and source name, to the console and appends it in
 * UTF-8 to a per-name file. The file is opened on first write under the application's resources.
 */
package org.jalvirix.utils.logging2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;

import org.jalvirix.utils.Application;

/**
 * A named logger: each line goes to the console and to home/logs/&lt;name&gt;.log.
 */
public class LogSource extends ConsoleLogImpl {
    private final String name;
    /**
     * Stays null until the first write, and stays null after a failed open, so the next write
     * tries to open it again.
     */
    private OutputStream file;

    public LogSource(final String name) {
        this.name = name;
    }

    /**
     * Synchronized so lines from several threads neither interleave in the file nor open the
     * stream twice.
     */
    @Override
    protected synchronized void write(final String level, final String msg) {
        final String line = LocalDateTime.now() + " " + level + " [" + name + "] " + msg;
        System.out.println(line);
        try {
            if (file == null) {
                final File f = Application.getResource("logs/" + name + ".log");
                f.getParentFile().mkdirs();
                // The true flag appends, so lines from earlier runs are kept.
                file = new FileOutputStream(f, true);
            }
            file.write((line + System.lineSeparator()).getBytes(StandardCharsets.UTF_8));
            file.flush();
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }
}
