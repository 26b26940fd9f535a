/*
 * Records a file or folder that the update created where nothing existed before. Reverting deletes
 * it, and cleanup only adds it to the file list. Its log entry is one path line after the ID.
 */
package org.jalvirix.updatesys.client.install;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;

import org.jalvirix.updatesys.client.FileList;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.utils.Files;

public class NewFileInstallAction extends InstallerAction {

    /**
     * used for a newly installed file
     */
    public static final String ID = "NEW";
    private String file;

    public NewFileInstallAction(String file) {
        this.file = file;
    }

    public String getFile() {
        return file;
    }

    public static InstallerAction read(BufferedReader reader) throws IOException {
        return new NewFileInstallAction(reader.readLine());
    }

    @Override
    public void revert(UpdateClient client) throws RevertException {
        File fileOrFolder = client.getPathBuilder().fromRelPath(client,file);
        logger.info("Revert " + fileOrFolder);
        try {
            if (fileOrFolder.exists()) {
                logger.info("Delete " + fileOrFolder);
                // Deletes recursively, so a folder is removed with its contents.
                Files.deleteRecursiv(fileOrFolder);
            }
        } catch (IOException e) {
            throw new RevertException(e);
        }
        // Checks existence again after deleting, so a delete that fails without an exception is
        // still reported.
        if (fileOrFolder.exists()) {
            throw new RevertException("Could not delete file: " + fileOrFolder);
        }
    }

    @Override
    public String getID() {
        return ID;
    }

    @Override
    public String[] getParameters() {
        return new String[] { file };
    }

    @Override
    public void retryFailedcleanup(final UpdateClient client, final FileList filelist) throws CleanupException {
        if (filelist != null) {
            try {
                File file = client.convertRelPath(this.file);
                if (file.exists()) {
                    filelist.addFile(file);
                }
            } catch (Exception e) {
                throw new CleanupException(e);
            }
        }
    }

    @Override
    public void cleanup(final UpdateClient client, final FileList filelist) throws CleanupException {
        if (filelist != null) {
            try {
                // Nothing is deleted here because a newly added file leaves no backup; its only
                // job is to record the path.
                filelist.addFile(client.convertRelPath(file));
            } catch (Exception e) {
                throw new CleanupException(e);
            }
        }
    }

}
