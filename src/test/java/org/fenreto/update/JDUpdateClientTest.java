/*
 * Tests JDUpdateClient and UpdateManager in this JVM with the working folder as home: a full
 * update run against a local update server, and how downloaded but not yet installed packages in
 * tmp/update are chained, counted and reflected in extension requests. pending writes such a
 * package as an empty file plus a .info JSON with its revisions, timestamp and extension lists.
 */
package org.fenreto.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.fenreto.update.launcher.Homes;
import org.fenreto.updatev2.InstallLog;
import org.fenreto.updatev2.UpdateSettings;
import org.jalvirix.storage.config.JsonConfig;
import org.jalvirix.updatesys.client.defaultimpl.DefaultImplBuilder;
import org.jalvirix.updatesys.transport.Pkg;
import org.jalvirix.utils.Application;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import updateserver.UpdateServer;

/**
 * JDUpdateClient and UpdateManager in this JVM; the home is the working folder.
 */
public class JDUpdateClientTest {
    static {
        // Set in a static block so it takes effect before any AWT class reads it.
        System.setProperty("java.awt.headless", "true");
    }

    @BeforeEach
    public void clean() throws Exception {
        for (final String s : new String[] { "tmp", "update", "readme.txt", "docs", "notes", "bin", "libs", "extensions" }) {
            Homes.delete(Application.getResource(s).toPath());
        }
        Application.getTempResource("update").mkdirs();
    }

    private static JDUpdateClient client() throws Exception {
        return new JDUpdateClient(new FenreToSetup(JsonConfig.create("homes/none/settings", UpdateSettings.class)), new DefaultImplBuilder());
    }

    private static void pending(final String name, final int from, final int to, final long time, final String install, final String uninstall) throws Exception {
        Files.writeString(Application.getTempResource("update/" + name).toPath(), "");
        Files.writeString(Application.getTempResource("update/" + name + ".info").toPath(), "{\"file\":\"" + name + "\",\"sourceRevision\":" + from + ",\"destRevision\":" + to + ",\"timestamp\":" + time + ",\"installExtensions\":[" + install + "],\"uninstallExtensions\":[" + uninstall + "]}");
    }

    @Test
    public void updatesNowAndPendingWithInstallLogAndRevisionMarker() throws Exception {
        final File home = Homes.home("updateManager");
        final UpdateServer server = Homes.server(home);
        try {
            final UpdateManager manager = new UpdateManager(JsonConfig.create("homes/updateManager/cfg/org.fenreto.updatev2.UpdateSettings", UpdateSettings.class), false);
            assertNotNull(manager.getHandler());
            final JDUpdateClient client = manager.getClient();
            // Forcing revision 1 makes the first run install revision 1, with notes/old.txt.
            client.forceDestRevision(1);
            manager.runUpdateCheck(true);
            manager.waitForUpdate();
            assertEquals(1, client.readSuperRevision());
            assertTrue(Application.getResource("notes/old.txt").exists());

            client.forceDestRevision(-1);
            // With false the next revision is only fetched: readRevision counts the pending
            // package as 2, while the installed super revision stays 1 and its files stay absent
            // until finish.
            manager.runUpdateCheck(false);
            manager.waitForUpdate();
            assertEquals(1, client.readSuperRevision());
            assertEquals(2, client.readRevision());
            assertFalse(Application.getResource("docs/new.txt").exists());

            manager.finish(false);
            // After finish, revision 2 is installed, notes/old.txt is gone, docs/new.txt is there
            // and nothing is pending; the last install log marks a changed file inside
            // libs/demo.jar as needing a restart.
            assertEquals(2, client.readSuperRevision());
            assertTrue(Application.getResource("docs/new.txt").exists());
            assertFalse(Application.getResource("notes/old.txt").exists());
            assertTrue(client.getAWFFilesToInstall().isEmpty());
            final List<InstallLog> logs = manager.getInstallLogs();
            assertTrue(logs.get(logs.size() - 1).getModifiedRestartRequiredFiles().contains("JD: libs/demo.jar/demo/c.txt"));

            // Copying the server's revision 2 as revision 3 gives the next check something new;
            // the single expected file in tmp/update is named for destination 3 from source 2.
            Homes.copy(new File(home.getPath() + "-server/revisions/2").toPath(), new File(home.getPath() + "-server/revisions/3").toPath());
            manager.runUpdateCheck(false);
            manager.waitForUpdate();
            assertEquals(3, client.readSuperRevision());
            assertEquals(1, Application.getTempResource("update").list((d, n) -> n.startsWith("id=FenreTo_jm=false_dr=3_sr=2_ct=")).length);
        } finally {
            server.stop();
        }
    }

    @Test
    public void pendingChainStopsAtAGapAndDropsBadPackages() throws Exception {
        // The chain starts at a (10 to 12) and goes on with b (12 to 15); c starts at 20, so the
        // gap ends it, and d, the one with timestamp -1, is not chained and its file is deleted.
        pending("b.awf", 12, 15, 2, "", "");
        pending("a.awf", 10, 12, 1, "", "");
        pending("c.awf", 20, 22, 3, "", "");
        pending("d.awf", 15, 16, -1, "", "");
        final List<String> chain = new ArrayList<String>();
        for (final AWFUpdatePackage p : client().getAWFFilesToInstall()) {
            chain.add(p.getFile().getName());
        }
        assertEquals(Arrays.asList("a.awf", "b.awf"), chain);
        assertFalse(Application.getTempResource("update/d.awf").exists());
    }

    @Test
    public void revisionCountsPendingChainFromInstalledRevision() throws Exception {
        final JDUpdateClient client = client();
        // With installed revision 10, a (8 to 12) still applies and b follows, giving 15; a lone
        // 11 to 12 package does not cover 10, so the revision stays 10.
        client.writeSuperRevision(10);
        pending("a.awf", 8, 12, 1, "", "");
        pending("b.awf", 12, 15, 2, "", "");
        assertEquals(15, client.readRevision());
        Homes.delete(Application.getTempResource("update").toPath());
        Application.getTempResource("update").mkdirs();
        pending("a.awf", 11, 12, 1, "", "");
        assertEquals(10, client.readRevision());
        assertEquals(10, client.readSuperRevision());
    }

    @Test
    public void extensionListsLeaveOutWhatPendingPackagesDo() throws Exception {
        final JDUpdateClient client = client();
        // Installed b and c, pending p adds a and pending q removes b, then the requests add d and
        // remove c, leaving a and d for the eid list; the eip list keeps only d, since a comes
        // with p, and the eir list keeps c.
        client.getExtensionManager().setInstalled(new ArrayList<String>(Arrays.asList("b", "c")));
        client.getExtensionManager().requestInstallation("a");
        client.getExtensionManager().requestInstallation("d");
        client.getExtensionManager().requestUninstallation("c");
        pending("p.awf", -1, 5, 1, "\"a\"", "");
        pending("q.awf", 5, 7, 2, "", "\"b\"");
        final Pkg pkg = client.createPkgRequest();
        assertEquals(Arrays.asList("a", "d"), sorted(pkg.getEidList()));
        assertEquals(Arrays.asList("d"), pkg.getEipList());
        assertEquals(Arrays.asList("c"), pkg.getEirList());
    }

    private static List<String> sorted(final List<String> list) {
        final List<String> ret = new ArrayList<String>(list);
        // A null comparator sorts in natural order, so the check does not depend on the list's
        // order.
        ret.sort(null);
        return ret;
    }
}
