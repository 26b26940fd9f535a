/*
 * Records that an existing file at the target path was replaced, with the old copy kept at the
 * from path. Reverting needs that backup: it deletes the new target and moves the backup back into
 * place. Cleanup deletes the backup and records the target in the file list. The log holds two
 * lines after the ID, from and then to.
 */
package org.jalvirix.updatesys.client.install;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;

import org.jalvirix.updatesys.client.FileList;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.locale.UpdTrans;
import org.jalvirix.utils.ExtIOException;

public class ReplaceExistingFileInstallAction extends InstallerAction {

    public static final String ID = "MODIFY";
    private String from;
    private String to;

    public ReplaceExistingFileInstallAction(String from, String to) {
        this.from = from;
        this.to = to;
    }

    public static ReplaceExistingFileInstallAction read(BufferedReader reader) throws IOException {
        return new ReplaceExistingFileInstallAction(reader.readLine(), reader.readLine());
    }

    @Override
    public void revert(UpdateClient client) throws RevertException {
        File toFile = client.getPathBuilder().fromRelPath(client,to);
        File fromFile = client.getPathBuilder().fromRelPath(client,from);
        // Checked before anything is deleted, so a missing backup leaves the new target in place.
        if (!fromFile.exists()) {
            throw new RevertException(UpdTrans.I().getErrorCouldNotRestoreFILEAbecauseFILEBdoesNotExist(toFile, fromFile));
        }
        // The return value of delete is not checked here.
        toFile.delete();
        try {
            UpdateClient.move(fromFile, toFile);
        } catch (ExtIOException e) {
            throw new RevertException(e, UpdTrans.I().getErrorCouldNotRestoreFILE(toFile));
        }
    }

    @Override
    public String getID() {
        return ID;
    }

    @Override
    public String[] getParameters() {
        return new String[] { from, to };
    }

    @Override
    public void cleanup(final UpdateClient client, final FileList filelist) throws CleanupException {
        File fromFile = client.convertRelPath(from);
        // A backup that is already gone counts as cleaned up, so a retry can still record the
        // target.
        if (!fromFile.delete() && fromFile.exists()) {
            throw new CleanupException("Could not cleanup backup files: " + fromFile);
        }
        // A null file list skips recording, but the backup has still been deleted first.
        if (filelist != null) {
            try {
                filelist.addFile(client.convertRelPath(to));
            } catch (Exception e) {
                throw new CleanupException(e);
            }
        }
    }

}
