/*
 * Records the deletion of a file or folder whose backup path is stored as given rather than
 * derived. The log holds two lines after the ID: the backup path, then the original path.
 * Reverting deletes a plain file found at the original path and moves the backup back there.
 * Cleanup drops each backed-up file from the file list, then deletes the backup if it exists.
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

public class DeleteFileOrFolderV2 extends InstallerAction {

    public static final String ID          = "DELETE_V2";
    private String             file;
    private String             revert;
    public static final String UPD_REMOVED = ".updRemoved";

    /**
     * The argument order is backup first, then original, the same order read and getParameters
     * use.
     */
    public DeleteFileOrFolderV2(String revert, String file) {
        this.file = file;
      
        this.revert = revert;
    }

    @Override
    public void revert(UpdateClient client) throws RevertException {
      File removed = client.getPathBuilder().fromRelPath(client, revert);
       logger.info("Revert " + removed);
        final File org = client.getPathBuilder().fromRelPath(client, file);
        try {
            // A directory at the original path is not deleted here; only a plain file is.
            if (org.exists() && org.isFile()) {
                logger.info("Delete " + org);
                Files.deleteRecursiv(org);
            }
        } catch (IOException e) {
            throw new RevertException(UpdTrans.I().getErrorCouldNotDeleteFILE(org));
        }
        try {
            // The move failure is wrapped with the backup's name in the message.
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
        return new String[] { revert, file };
    }

    @Override
    public void cleanup(final UpdateClient client, final FileList filelist) throws CleanupException {
        File removed = client.convertRelPath(revert);
        logger.info("Cleanup " + removed);
        try {
            if (filelist != null) {
                Files.walkThroughStructure(new Files.AbstractHandler<IOException>() {
                    @Override
                    public void onFile(File f) throws IOException {

                        String rel = client.convertToRelPath(f);
                        // Strips a dot-number tag plus .updRemoved, e.g. lib/a.jar.3.updRemoved
                        // becomes lib/a.jar, so the entry removed is the file's original relative
                        // path.
                        rel = rel.replaceAll("(\\.\\d+)" + Pattern.quote(UPD_REMOVED), "");
                        filelist.removeFile(rel);
                    }
                }, removed);

            }
            // the root folder may not exist
            if (removed.exists()) {
                Files.deleteRecursiv(removed);
            }

        } catch (IOException e) {
            throw new CleanupException(e);
        }
    }

    public static DeleteFileOrFolderV2 read(BufferedReader reader) throws IOException {
        // The two readLine calls run left to right, so the first line is the backup path and the
        // second is the original path.
        return new DeleteFileOrFolderV2(reader.readLine(), reader.readLine());
    }

}
