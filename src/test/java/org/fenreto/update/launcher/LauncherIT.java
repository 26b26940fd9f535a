/*
 * Integration tests that copy the built jar into a fresh home, under one or more file names, and
 * start it with java -jar next to an update server on the sample data. Each job checks what the
 * launcher leaves behind: the revision reached by an update, replaced jars, the pid file, a copy
 * of the output in logs/out.txt, and a restart after a look-and-feel jar arrives. Every job that
 * starts a server stops it in finally, so a failed assertion does not leave its port bound.
 */
package org.fenreto.update.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.fenreto.update.launcher.Homes.Child;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import updateserver.UpdateServer;

/**
 * The jobs that need the built FenreTo.jar, started with java -jar in a prepared home.
 */
public class LauncherIT {
    /**
     * The fenreto.jar property takes precedence; without it the jar is target/FenreTo.jar under
     * ROOT.
     */
    private static final File JAR = new File(System.getProperty("fenreto.jar", new File(Homes.ROOT, "target/FenreTo.jar").getPath()));

    private static File home(final String name, final String... jarNames) throws Exception {
        final File home = Homes.home(name);
        for (final String jar : jarNames) {
            // The same jar bytes are stored under each given name, so a job can check behaviour
            // that depends only on the name the jar is started as.
            Files.copy(JAR.toPath(), new File(home, jar).toPath());
        }
        return home;
    }

    private static Child jar(final File home, final String jar, final String... args) throws Exception {
        // The sysout path is relative, so the output copy lands in the home's logs folder.
        return Homes.java(home, Arrays.asList("-Djava.awt.headless=true", "-Dsysout=logs/out.txt", "-jar", jar), args);
    }

    @Test
    public void headlessRunUpdatesBeforeLaunch() throws Exception {
        final File home = home("headlessRun", "FenreTo.jar");
        final UpdateServer server = Homes.server(home);
        try {
            // -forceupdate makes the launcher update before it launches; await blocks until the
            // start line appears.
            final Child c = jar(home, "FenreTo.jar", "-forceupdate").await("FenreTo started");
            assertEquals("2", Homes.rev(home));
            // The update must also have set the executable bit on bin/run.sh.
            assertTrue(new File(home, "bin/run.sh").canExecute());
            // The progress line must come earlier in the output than the start line.
            assertTrue(c.out.indexOf("Update Progress: ") < c.out.indexOf("FenreTo started"));
            c.kill();
        } finally {
            server.stop();
        }
    }

    @Test
    public void otherJarNameStartsForcedUpdateThatReplacesUpdaterJars() throws Exception {
        final File home = home("otherJarName", "FenreTo.jar", "Updater.jar");
        // A three-byte file, so the length check at the end shows whether the update replaced it.
        Files.writeString(new File(home, "jdupdate.jar").toPath(), "old");
        final UpdateServer server = Homes.server(home);
        try {
            // Started under the name Updater.jar, the launcher ends with 0 while the application
            // it starts goes on in another process and writes FenreTo.pid, which is polled for up
            // to 60 s.
            assertEquals(0, jar(home, "Updater.jar").exit());
            final File pid = new File(home, "FenreTo.pid");
            for (int i = 0; i < 600 && !pid.exists(); i++) {
                Thread.sleep(100);
            }
            // Stops that application through its pid, if it is still alive; without a pid file the
            // read throws and the job fails.
            ProcessHandle.of(Long.parseLong(Files.readString(pid.toPath()).trim())).ifPresent(ProcessHandle::destroy);
            assertEquals("2", Homes.rev(home));
            // jdupdate.jar now has the built jar's length rather than three bytes.
            assertEquals(JAR.length(), new File(home, "jdupdate.jar").length());
        } finally {
            server.stop();
        }
    }

    @Test
    public void startWritesPidCopiesOutputAndExtendsClassPath() throws Exception {
        final File home = home("startWritesPid", "FenreTo.jar");
        // Lists one jar that does not exist, so the start must not fail on a missing class-path
        // entry.
        Files.writeString(new File(home, "classpath").toPath(), "libs/demo.jar\nlibs/missing.jar\n");
        final UpdateServer server = Homes.server(home);
        try {
            final Child c = jar(home, "FenreTo.jar").await("FenreTo started");
            // The pid file must name the java -jar process itself, not some further child.
            assertEquals(Long.toString(c.process.pid()), Files.readString(new File(home, "FenreTo.pid").toPath()).trim());
            assertTrue(Files.readString(new File(home, "logs/out.txt").toPath()).contains("FenreTo started"));
            // A normal destroy rather than a forced one, so the application's shutdown handling
            // can delete the pid file before exit() returns.
            c.process.destroy();
            c.exit();
            assertFalse(new File(home, "FenreTo.pid").exists());
        } finally {
            server.stop();
        }
    }

    @Test
    public void changedLookAndFeelFileRestartsTheJarAsStarted() throws Exception {
        // Skipped without a display, since this job runs without the headless property.
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        final File home = home("changedLookAndFeel", "FenreTo.jar");
        Files.writeString(new File(home, "classpath").toPath(), "libs/demo.jar\n");
        final UpdateServer server = Homes.server(home);
        // nanoTime makes the switch unique, so finally can find the restarted JVM by its command
        // line.
        final String marker = "-restarttest" + System.nanoTime();
        try {
            final File data = new File(home.getPath() + "-server/revisions");
            // Revision 3 is revision 2 plus a zip at libs/laf/look.jar holding one empty entry, so
            // the forced update brings a new look-and-feel file.
            Homes.copy(new File(data, "2").toPath(), new File(data, "3").toPath());
            new File(data, "3/libs/laf").mkdirs();
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(data, "3/libs/laf/look.jar")))) {
                zip.putNextEntry(new ZipEntry("look.txt"));
            }
            final Child c = Homes.java(home, Arrays.asList("-Dsysout=logs/out.txt", "-jar", "FenreTo.jar"), "-forceupdate", marker);
            // The started JVM ends with 0 and never prints the start line, because the launch
            // happens in the restarted process.
            assertEquals(0, c.exit());
            assertEquals("3", Homes.rev(home));
            assertFalse(c.out.toString().contains("FenreTo started"));
            // the restart keeps -Dsysout, and its jar's agent puts libs/demo.jar on the class path
            final File out = new File(home, "logs/out.txt");
            // The restarted JVM writes only to logs/out.txt, so that file is polled for up to 60
            // s.
            for (int i = 0; i < 600 && !Files.readString(out.toPath()).contains("FenreTo started"); i++) {
                Thread.sleep(100);
            }
            assertTrue(Files.readString(out.toPath()).contains("FenreTo started"));
            assertEquals("3", Homes.rev(home));
        } finally {
            // Destroys every process whose command line carries the marker; where the command line
            // cannot be read, orElse gives an empty string that never matches.
            ProcessHandle.allProcesses().filter(p -> p.info().commandLine().orElse("").contains(marker)).forEach(ProcessHandle::destroy);
            server.stop();
        }
    }
}
