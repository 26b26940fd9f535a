/*
 * Checks two rules UpdateClient applies around an installation, using a client rooted at a JUnit
 * temp directory. Server options put into the options manager make the extension manager delete
 * files of unrequested extensions and files marked FALSE for every platform, writing backup
 * actions that a later installation reverts. Entries in the failed-cleanups file are retried
 * before the next installation and dropped once they succeed. installEmptyPackage triggers these
 * pre-install steps.
 */
package org.jalvirix.updatesys.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.jalvirix.updatesys.client.install.BackupFileReader;
import org.jalvirix.updatesys.client.install.BackupFileWriter;
import org.jalvirix.updatesys.client.install.DeleteFileOrFolderV2;
import org.jalvirix.updatesys.client.install.ReplaceExistingFileInstallAction;
import org.jalvirix.updatesys.transport.Pkg;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateClientRulesTest {
    @TempDir
    File dir;

    private UpdateClient client() throws Exception {
        return TestClients.client(null, dir.getAbsolutePath(), "app", 1, "http://127.0.0.1:9");
    }

    /**
     * Paths are relative to the temp directory, which is also the client's working directory;
     * parent folders are made first because Files.write does not create them.
     */
    private File write(final String rel, final String text) throws Exception {
        final File f = new File(dir, rel);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Test
    void serverOptionsRemoveFilesOfAbsentExtensionsAndOtherPlatformsRevertibly() throws Exception {
        final UpdateClient c = client();
        write("ext/a.jar", "a");
        write("ext2/b.jar", "b");
        write("lib/native.so", "n");
        write("lib/keep.txt", "k");
        // Every platform flag is FALSE, so the file is removed whatever system runs the test.
        final String nowhere = "{\"windows\":\"FALSE\",\"linux\":\"FALSE\",\"mac\":\"FALSE\",\"bsd\":\"FALSE\"}";
        final String[][] options = { { "ext", "{\"parentIDList\":[\"ext\"]}" }, { "ext2", "{\"parentIDList\":[\"ext2\"]}" }, { "lib/native.so", nowhere }, { "lib/keep.txt", "{}" } };
        // Each option goes into both the full map and the new-entries map, as options just
        // received from the server.
        for (final String[] o : options) {
            c.serverOptionsManager.getAll().put(o[0], o[1]);
            c.serverOptionsManager.getNewEntries().put(o[0], o[1]);
        }
        // Only ext2 is requested, so b.jar stays, while a.jar, whose parent ID ext is not
        // requested, is removed.
        c.getExtensionManager().requestInstallation("ext2");
        // The backup file from the path builder receives the revert actions for the removals, and
        // the revert below depends on them.
        c.getExtensionManager().runInstallation(c.serverOptionsManager, c.getPathBuilder().getBackupFile(c));
        assertFalse(new File(dir, "ext/a.jar").exists());
        assertFalse(new File(dir, "lib/native.so").exists());
        assertTrue(new File(dir, "lib/keep.txt").exists());
        assertTrue(new File(dir, "ext2/b.jar").exists());
        // an unfinished installation is reverted at the next one, last action first
        installEmptyPackage(c);
        assertTrue(new File(dir, "ext/a.jar").exists());
        assertTrue(new File(dir, "lib/native.so").exists());
    }

    /**
     * Parses a minimal URL answer with destination revision 2 and installs a zero-byte archive, so
     * nothing new is copied and only the steps run before installing show their effect.
     */
    private void installEmptyPackage(final UpdateClient c) throws Exception {
        final Pkg pkg = new Pkg(c);
        pkg.parseServerResponse("{\"responseStatus\":\"URL\",\"packageResponse\":{\"destRevision\":2}}".getBytes(StandardCharsets.UTF_8));
        c.setUpdate(pkg);
        c.runPackageInstallation(write("tmp/empty.awf", ""), true);
    }

    @Test
    void failedCleanupsAreRetriedBeforeTheNextInstall() throws Exception {
        final UpdateClient c = client();
        // Only the .updRemoved leftover exists on disk, so the delete action recorded for it can
        // succeed.
        final File removed = write("old.txt.0.updRemoved", "x");
        final File failed = c.getPathBuilder().getFailedCleanupsFile(c);
        final BackupFileWriter w = new BackupFileWriter(failed, true);
        w.write(new DeleteFileOrFolderV2("old.txt.0.updRemoved", "old.txt"));
        // a backup that cannot be deleted (a folder with a file in it) keeps failing
        write("busy.bak/in.txt", "x");
        w.write(new ReplaceExistingFileInstallAction("busy.bak", "busy.txt"));
        w.close();
        installEmptyPackage(c);
        assertFalse(removed.exists());
        final BackupFileReader r = new BackupFileReader(failed);
        // One entry is left, the replace action whose folder backup could not be deleted, and read
        // then returns null.
        assertEquals(ReplaceExistingFileInstallAction.ID, r.read().getID());
        assertNull(r.read());
        r.close();
    }
}
