/*
 * Tests of the launcher's jobs, each starting Launcher from the test class path in a child JVM
 * working in a fresh home, most of them with an update server on the sample data. main doubles as
 * a child entry point: pending() runs it in a home to make an update check download a package and
 * store it without installing it. The following jobs start the launcher and judge it by exit code,
 * output lines and files: installing that pending package, handing arguments to a running
 * instance, extensions, the self-test, crash logs and read errors. lastChanceAsksTheServer uses an
 * in-test HTTP server that answers every request with 404.
 */
package org.fenreto.update.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.fenreto.update.UpdateManager;
import org.fenreto.update.launcher.Homes.Child;
import org.fenreto.updatev2.UpdateSettings;
import org.jalvirix.storage.config.JsonConfig;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import updateserver.UpdateServer;

/**
 * The launcher's jobs, each run in a child JVM in its own home (classes from the class path,
 * headless unless a display is needed).
 */
public class LauncherTest {
    /**
     * Child: the check that runs 90 s after a start, storing a pending package.
     */
    public static void main(final String[] args) throws Exception {
        // Reads the update settings that server() wrote into the home, which is this child's
        // working folder.
        final UpdateManager manager = new UpdateManager(JsonConfig.create(UpdateSettings.class), false);
        manager.runUpdateCheck(false);
        // Waits for the check's download to end; System.exit then ends the JVM even if other
        // threads are still running.
        manager.waitForUpdate();
        System.exit(0);
    }

    private static void pending(final File home) throws Exception {
        assertEquals(0, Homes.java(home, Arrays.asList("-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), LauncherTest.class.getName())).exit());
        // Exactly two files: one ending in .awf.info and one package named like 12_x.awf; the
        // regex needs .awf at the very end, so no .info file matches it as well.
        assertEquals(2, new File(home, "tmp/update").list((d, n) -> n.endsWith(".awf.info") || n.matches("\\d+_\\w+\\.awf")).length);
        // The package is only stored, not installed, so its file is not there yet.
        assertFalse(new File(home, "docs/new.txt").exists());
    }

    @Test
    public void normalStartInstallsPendingPackageBeforeLaunch() throws Exception {
        final File home = Homes.home("pendingBeforeLaunch");
        final UpdateServer server = Homes.server(home);
        try {
            pending(home);
            // A plain start must install the pending package before the application comes up.
            final Child c = Homes.launcher(home).await("FenreTo started");
            assertTrue(new File(home, "docs/new.txt").exists());
            assertEquals("2", Homes.rev(home));
            // Installing consumed every .info file in tmp/update.
            assertEquals(0, new File(home, "tmp/update").list((d, n) -> n.endsWith(".info")).length);
            assertTrue(c.out.indexOf("Finished Installation") < c.out.indexOf("FenreTo started"));
            c.kill();
        } finally {
            server.stop();
        }
    }

    @Test
    public void updateOnExitInstallsPendingPackageAndEnds() throws Exception {
        final File home = Homes.home("updateOnExit");
        final UpdateServer server = Homes.server(home);
        try {
            pending(home);
            // With -updateonexit the launcher installs, ends with 0 and never launches.
            final Child c = Homes.launcher(home, "-updateonexit");
            assertEquals(0, c.exit());
            assertEquals("2", Homes.rev(home));
            assertFalse(c.out.toString().contains("FenreTo started"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void secondStartHandsItsArgumentsToTheFirst() throws Exception {
        final File home = Homes.home("secondStart");
        final Child first = Homes.launcher(home).await("FenreTo started");
        Child other = null;
        try {
            // A second start finds the first one, ends with 1 and hands its arguments over; the
            // first prints them.
            assertEquals(1, Homes.launcher(home, "a", "b").exit());
            first.await("FenreTo got parameters: [a, b]");
            // Without arguments the running instance receives --focus instead.
            assertEquals(1, Homes.launcher(home).exit());
            first.await("FenreTo got parameters: [--focus]");
            // -n starts a second, independent instance even though one is running.
            other = Homes.launcher(home, "-n").await("FenreTo started");
        } finally {
            first.kill();
            if (other != null) {
                other.kill();
            }
        }
    }

    @Test
    public void installAndRemoveAnExtension() throws Exception {
        final File home = Homes.home("extension");
        final UpdateServer server = Homes.server(home);
        try {
            // -exitafterupdate makes the launcher end with 0 once the extension is installed.
            assertEquals(0, Homes.launcher(home, "-install", "chat", "-exitafterupdate").exit());
            assertTrue(new File(home, "extensions/JDChat.jar").exists());
            assertEquals("2", Homes.rev(home));
            assertEquals(0, Homes.launcher(home, "-remove", "chat", "-exitafterupdate").exit());
            assertFalse(new File(home, "extensions/JDChat.jar").exists());
            // Removing the extension leaves the other files of the installation in place.
            assertTrue(new File(home, "readme.txt").exists());
        } finally {
            server.stop();
        }
    }

    @Test
    public void selfTestWritesItsResultAndExitsWithOne() throws Exception {
        final File home = Homes.home("selfTest");
        final UpdateServer server = Homes.server(home);
        try {
            // The arguments are the result file, relative to the home, and the home's path; the
            // self-test ends with 1 and the file starts with OK.
            assertEquals(1, Homes.launcher(home, "-selftest", "tmp/selftest_1", home.getPath()).exit());
            assertTrue(Files.readString(new File(home, "tmp/selftest_1").toPath()).startsWith("OK"));
            // a home in tmp/update/self/JDU runs the self-test without the switch
            final File copy = Homes.home("selfTest/tmp/update/self/JDU");
            // Copying cfg gives the nested home the same server settings.
            Homes.copy(new File(home, "cfg").toPath(), new File(copy, "cfg").toPath());
            // Without any switch the self-test writes tmp/selftest_0 inside the nested home.
            assertEquals(1, Homes.launcher(copy).exit());
            assertTrue(Files.readString(new File(copy, "tmp/selftest_0").toPath()).startsWith("OK"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void switchMessages() throws Exception {
        final File home = Homes.home("switchMessages");
        new File(home, "tmp/update/self/JDU").mkdirs();
        // tmp/update/self/JDU exists beforehand so the check below shows that -afterupdate removed
        // the self folder.
        final Child c = Homes.launcher(home, "-n", "-afterupdate", "-selfupdateerror", "Boom").await("FenreTo started");
        c.kill();
        // The message appears in the boxed form, a heading line followed by lines starting with "|
        // ".
        assertTrue(c.out.toString().contains("+--- Selfupdate Error ---\n| Boom\n"));
        assertFalse(new File(home, "tmp/update/self").exists());
    }

    @Test
    public void failedLaunchRunsUpdateAndEndsWithOne() throws Exception {
        final File home = Homes.home("failedLaunch");
        final UpdateServer server = Homes.server(home);
        try {
            // -debug_launchfail makes the launch fail; the launcher then runs the update and ends
            // with 1.
            final Child c = Homes.launcher(home, "-debug_launchfail");
            assertEquals(1, c.exit());
            assertEquals("2", Homes.rev(home));
            assertFalse(c.out.toString().contains("FenreTo started"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void crashLogsAreShownAndMoved() throws Exception {
        final File home = Homes.home("crashLogs");
        Files.writeString(new File(home, "hs_err_pid1.log").toPath(), "crash-one");
        for (int i = 2; i < 6; i++) {
            final File old = new File(home, "hs_err_pid" + i + ".log");
            Files.writeString(old.toPath(), "crash-old");
            // Forty days back is 3,456,000,000 ms, more than the largest int, so the 40L keeps the
            // product in long.
            old.setLastModified(System.currentTimeMillis() - 40L * 24 * 3600 * 1000);
        }
        final Child c = Homes.launcher(home, "-n").await("FenreTo started");
        c.kill();
        // All five logs leave the home and all five land in logs.
        assertEquals(0, home.list((d, n) -> n.startsWith("hs_err")).length);
        assertEquals(5, new File(home, "logs").list((d, n) -> n.startsWith("hs_err_pid")).length);
        assertTrue(c.out.toString().contains("+--- FenreTo crashed ---"));
        assertTrue(c.out.toString().contains("\n| crash-one\n"));
        // Only the fresh log's text is shown; the four old ones are moved without being shown.
        assertFalse(c.out.toString().contains("crash-old"));
    }

    @Test
    public void firstIOErrorIsLoggedAndShown() throws Exception {
        final File home = Homes.home("firstIOError");
        // cfg/uid is created as a folder, so reading it as a file fails and the launcher reports
        // the read error.
        new File(home, "cfg/uid").mkdirs();
        final Child c = Homes.launcher(home, "-n").await("FenreTo started").await("Read error occured");
        c.kill();
        assertTrue(new File(home, "logs/GlobalIOErrors.log").length() > 0);
    }

    @Test
    public void lastChanceAsksTheServer() throws Exception {
        final File home = Homes.home("lastChance");
        final AtomicInteger asked = new AtomicInteger();
        final HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Homes.freePort()), 0);
        http.createContext("/", ex -> {
            // Counts requests to /lastchance; any other path waits 2 s first; every request gets a
            // 404 with no body.
            if (ex.getRequestURI().getPath().equals("/lastchance")) {
                asked.incrementAndGet();
            } else {
                try {
                    Thread.sleep(2000);
                } catch (final InterruptedException e) {
                }
            }
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        http.start();
        try {
            new File(home, "cfg").mkdirs();
            // The settings name this server as the only update server.
            Files.writeString(new File(home, "cfg/org.fenreto.updatev2.UpdateSettings.json").toPath(), "{\"updateServers\":[\"http://127.0.0.1:" + http.getAddress().getPort() + "\"]}");
            // The self-test ends with 1, and the server must have been asked for /lastchance
            // exactly once.
            assertEquals(1, Homes.launcher(home, "-selftest", "tmp/selftest_1", home.getPath()).exit());
            assertEquals(1, asked.get());
        } finally {
            http.stop(0);
        }
    }
}
