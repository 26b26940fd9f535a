/*
 * Lists the entry paths of an archive file and reports read progress to a ModuleProgress. list()
 * opens the file through AWFCInputStream and walks the entries in stream order. It normalizes each
 * path and updates the progress step after every entry, even when that entry fails. The step is
 * filled when listing ends. An IOException while reading deletes the archive file before it is
 * rethrown.
 */
package org.fenreto.update.awf;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jalvirix.updatesys.client.ModuleProgress;
import org.jalvirix.utils.awfc.AWFCEntry;
import org.jalvirix.utils.awfc.AWFCInputStream;

public class AWFArchive {

    private File           file;
    /**
     * A fresh ModuleProgress is used until setProgress replaces it.
     */
    private ModuleProgress progress;

    public AWFArchive(File file) {
        this.file = file;
        this.progress = new ModuleProgress();

    }

    public ModuleProgress getProgress() {
        return progress;
    }

    public void setProgress(ModuleProgress progress) {
        this.progress = progress;
    }

    private void checkInterruption() throws InterruptedException {
        // Thread.interrupted also clears the thread's interrupt flag, so the interrupt is consumed
        // by the thrown exception.
        if (Thread.interrupted()) { throw new InterruptedException("Has been interruped"); }
    }

    public List<String> list() throws IOException, InterruptedException {
        final List<String> list = new ArrayList<String>();
        AWFCInputStream input = null;
        try {
            input = new AWFCInputStream(new BufferedInputStream(new FileInputStream(file)));
            final long fileSize = file.length();
            AWFCEntry entry;
            long bytesExtracted = 0;
            while ((entry = input.getNextEntry()) != null) {
                try {
                    // Only positive sizes count, so entries that report zero or a negative size
                    // leave progress unchanged.
                    if (entry.getSize() > 0) {
                        bytesExtracted += entry.getSize();
                    }
                    checkInterruption();
                    String relPath = entry.getPath();
                    // remove / from end
                    relPath = relPath.replace("\\", "/");

                    while (relPath.endsWith("/")) {
                        relPath = relPath.substring(0, relPath.length() - 1);
                    }
                    list.add(relPath);

                } finally {
                    // Progress is the running sum of positive entry sizes against the length of
                    // the archive file.
                    progress.setStepValue(bytesExtracted, fileSize);
                }
            }
        } catch (IOException e) {
            // broken file
            try {
                input.close();
            } catch (final Throwable e2) {
            }
            file.delete();
            throw e;
        } finally {
            progress.fillStep();
            try {
                input.close();
            } catch (final Throwable e2) {
            }
        }
        return list;
    }

}
