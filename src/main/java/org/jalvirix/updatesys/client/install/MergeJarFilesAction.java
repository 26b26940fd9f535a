/*
 * Records that a jar at the target path was produced by merging, with the previous jar kept at the
 * from path and a .updJarDiff file beside the target. Reverting deletes the merged jar and the
 * diff file and moves the previous jar back. If the previous jar is already gone while the target
 * still exists, only the diff file is removed. Cleanup deletes the previous jar and adds the
 * target to the file list. The log stores two lines after the ID, from and then to.
 */
package org.jalvirix.updatesys.client.install;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;

import org.jalvirix.updatesys.client.FileList;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.locale.UpdTrans;
import org.jalvirix.utils.ExtIOException;

public class MergeJarFilesAction extends InstallerAction {

    public static final String ID = "JARMERGE";
    private String from;
    private String to;

    public MergeJarFilesAction(String from, String to) {
        this.from = from;
        this.to = to;
  
    }

    public static MergeJarFilesAction read(BufferedReader reader) throws IOException {
        return new MergeJarFilesAction(reader.readLine(), reader.readLine());
    }

    @Override
    public void revert(UpdateClient client) throws RevertException {
        File toFile = client.getPathBuilder().fromRelPath(client, to);
        // The diff file is the target's relative path plus .updJarDiff, e.g. lib/x.jar gives
        // lib/x.jar.updJarDiff.
        File diffFile = client.getPathBuilder().fromRelPath(client, to + ".updJarDiff");
        File fromFile = client.getPathBuilder().fromRelPath(client, from);
        // Target present and backup absent: the merged jar is kept and the revert counts as done.
        if (toFile.exists() && !fromFile.exists()) {
            // target exists but the backup is gone. Just
            // remove the diff file now
            diffFile.delete();
            return;
        } else {
            // remove the newly moved file and try to revert to original file
            toFile.delete();
            diffFile.delete();
            // With no backup there is nothing to restore, so the revert fails.
            if (!fromFile.exists()) {
                throw new RevertException(UpdTrans.I().getErrorCouldNotRevertFILEdoesNotExist(fromFile));
            } else {
                try {
                    UpdateClient.move(fromFile, toFile);
                } catch (ExtIOException e) {
                    throw new RevertException(e, UpdTrans.I().getErrorCouldNotMoveFILEAtoFILEB(fromFile, toFile));
                }
              
                // The result of the move is checked on disk as well as through its exception.
                if (!toFile.exists()) {
                    throw new RevertException(UpdTrans.I().getErrorCouldNotRestoreFILE(toFile));
                }
            }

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
        if (filelist != null) {
            try {
                // The target is recorded in the file list only after the backup is gone; a null
                // list skips this step.
                filelist.addFile(client.convertRelPath(to));
            } catch (Exception e) {
                throw new CleanupException(e);
            }
        }
    }

}
