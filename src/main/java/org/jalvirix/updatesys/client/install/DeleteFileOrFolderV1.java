/*
 * Records the deletion of a file or folder that was moved aside to a backup path made by appending
 * .updRemoved to its relative path. Reverting moves the backup back to the original path, first
 * deleting a plain file found there. Cleanup after a successful install drops each backed-up file
 * from the file list and deletes the backup. The log stores one parameter line, the original path.
 */
package org.jalvirix.updatesys.client.install;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

import org.jalvirix.updatesys.client.FileList;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.locale.UpdTrans;
import org.jalvirix.utils.ExtIOException;
import org.jalvirix.utils.Files;

public class DeleteFileOrFolderV1 extends InstallerAction {

    public static final String ID          = "DELETE";
    private String             file;
    private String             revert;
    public static final String UPD_REMOVED = ".updRemoved";

    public DeleteFileOrFolderV1(String file) {
        this.file = file;
        // The backup path is derived, e.g. lib/a.jar becomes lib/a.jar.updRemoved.
        this.revert = file + UPD_REMOVED;
    }

    @Override
    public void revert(UpdateClient client) throws RevertException {
      File removed = client.getPathBuilder().fromRelPath(client, revert);
       logger.info("Revert " + removed);
        final File org = client.getPathBuilder().fromRelPath(client, file);
        try {
            // Only a plain file at the original path is deleted here; a directory there is left as
            // is.
            if (org.exists() && org.isFile()) {
                logger.info("Delete " + org);
                Files.deleteRecursiv(org);
            }
        } catch (IOException e) {
            throw new RevertException(UpdTrans.I().getErrorCouldNotDeleteFILE(org));
        }
        try {
            // Moves the backup back into place; a failure is reported with the backup's name.
            UpdateClient.move(removed, org);
        } catch (ExtIOException e) {
            throw new RevertException(e, UpdTrans.I().getErrorCouldNotRevertFILE(removed));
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
    public void cleanup(final UpdateClient client, final FileList filelist) throws CleanupException {
        File removed = client.convertRelPath(revert);
        logger.info("Cleanup " + removed);
        try {
            if (filelist != null) {
                // Each file inside the backup is mapped back to the relative path it had before
                // the move and removed from the file list.
                Files.walkThroughStructure(new Files.AbstractHandler<IOException>() {
                    @Override
                    public void onFile(File f) throws IOException {

                        String rel = client.convertToRelPath(f);
                      // Removes every .updRemoved occurrence, e.g. lib/a.jar.updRemoved becomes
                      // lib/a.jar.
                      rel=  rel.replaceAll(Pattern.quote(UPD_REMOVED), "");
                        filelist.removeFile(rel);
                    }
                }, removed);

            }
            // Deletes the whole backup tree after the file list has been updated.
            Files.deleteRecursiv(removed);
        } catch (IOException e) {
            throw new CleanupException(e);
        }
    }

    /**
     * Reads the single path line that follows the ID.
     */
    public static DeleteFileOrFolderV1 read(BufferedReader reader) throws IOException {
        return new DeleteFileOrFolderV1(reader.readLine());
    }

}
