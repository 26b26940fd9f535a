/*
 * Test helpers that make an empty home folder per job, run the update server on a fresh copy of
 * the sample data, and start the launcher or any Java main in a child JVM working in that home.
 * home() wipes and recreates homes/<name> under the current working folder. server() puts its data
 * in a sibling folder named after the home with "-server" appended and wipes that folder on every
 * call. A Child merges the process's error output into its standard output, and a daemon thread
 * gathers each line into one shared buffer that await() polls and exit() prints on failure.
 */
package org.fenreto.update.launcher;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import updateserver.UpdateServer;

/**
 * Fresh homes under the working folder, the update server stand-in on the sample data, and child
 * JVMs that run the launcher in a home.
 */
public final class Homes {
    /**
     * When the basedir property is unset this falls back to "../..", taken relative to the working
     * folder; the sample data and the built jar are found under it.
     */
    public static final File ROOT = new File(System.getProperty("basedir", "../.."));

    public static File home(final String name) throws IOException {
        // Made absolute so the same folder is named from any working folder, for example when its
        // path is passed as an argument to a child that runs inside the home.
        final File home = new File("homes/" + name).getAbsoluteFile();
        // Clearing first means every job starts from an empty home even when an earlier run left
        // files there.
        delete(home.toPath());
        home.mkdirs();
        return home;
    }

    public static void delete(final Path path) throws IOException {
        if (Files.exists(path)) {
            try (Stream<Path> s = Files.walk(path)) {
                // Files.walk lists a folder before its contents; reverse order puts deeper paths,
                // which extend their parent's path, first, so each folder is already empty when it
                // is deleted.
                s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }

    public static void copy(final Path from, final Path to) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            // The walk starts with from itself, which relativizes to an empty path, so the first
            // copy creates the folder to and the later entries fill it; to must not exist yet, or
            // Files.copy throws.
            for (final Path p : (Iterable<Path>) s::iterator) {
                Files.copy(p, to.resolve(from.relativize(p).toString()));
            }
        }
    }

    public static int freePort() throws IOException {
        // Port 0 makes the system pick an unused port; the socket is closed on return so the
        // caller can bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * The stand-in on a copy of the sample data beside the home, written into the home's
     * settings.
     */
    public static UpdateServer server(final File home) throws Exception {
        // For a home /w/homes/a this gives the data folder /w/homes/a-server, which is replaced on
        // every call.
        final Path data = new File(home.getPath() + "-server").toPath();
        delete(data);
        copy(new File(ROOT, "stubs/updateserver/sample").toPath(), data);
        final UpdateServer server = new UpdateServer(freePort(), data.toFile(), false);
        // Points the home's update settings at this server's port.
        server.writeSettings(home);
        return server;
    }

    public static String rev(final File home) throws IOException {
        // trim() drops the trailing newline, so a file holding "2\n" compares equal to "2".
        return Files.readString(new File(home, "update/versioninfo/FenreTo/rev").toPath()).trim();
    }

    public static Child launcher(final File home, final String... args) throws IOException {
        // The child gets the test JVM's class path, so Launcher runs from the compiled classes
        // rather than from a jar.
        return java(home, Arrays.asList("-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), Launcher.class.getName()), args);
    }

    public static Child java(final File home, final List<String> jvm, final String... args) throws IOException {
        final List<String> cmd = new ArrayList<String>();
        // Uses the java executable of the running JVM, so the child runs on the same runtime as
        // the tests.
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.addAll(jvm);
        cmd.addAll(Arrays.asList(args));
        // The working folder is the home, so every relative path the child uses resolves inside
        // it.
        return new Child(new ProcessBuilder(cmd).directory(home));
    }

    public static final class Child {
        /**
         * Package-private so tests in this package can read the child's pid or destroy it
         * directly.
         */
        final Process      process;
        /**
         * A StringBuffer because the reader thread appends while the test thread reads.
         */
        public final StringBuffer out = new StringBuffer();

        Child(final ProcessBuilder pb) throws IOException {
            process = pb.redirectErrorStream(true).start();
            // Closing the child's input at once gives it end-of-input, so a read of System.in
            // returns instead of waiting.
            process.getOutputStream().close();
            final Thread reader = new Thread(() -> {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    for (String line; (line = r.readLine()) != null;) {
                        // Each line is stored with '\n' whatever the platform's line ending, which
                        // the multi-line checks in the tests depend on.
                        out.append(line).append('\n');
                    }
                } catch (final IOException e) {
                }
            });
            // A daemon thread, so a reader that is still blocked does not keep the test JVM alive.
            reader.setDaemon(true);
            reader.start();
        }

        /**
         * Waits until the output holds text.
         */
        public Child await(final String text) throws InterruptedException {
            // Polls at most 600 times 100 ms, about 60 s.
            for (int i = 0; i < 600 && out.indexOf(text) < 0; i++) {
                Thread.sleep(100);
            }
            assertTrue(out.indexOf(text) >= 0, "no \"" + text + "\" in:\n" + out);
            return this;
        }

        public int exit() throws InterruptedException {
            // Waits 120 s; a child still running after that is killed before the failure is
            // raised, so no process outlives the test.
            if (!process.waitFor(120, TimeUnit.SECONDS)) {
                kill();
                throw new AssertionError("still running:\n" + out);
            }
            return process.exitValue();
        }

        public void kill() throws InterruptedException {
            // Children of the child, such as a restarted JVM, are destroyed forcibly first, and
            // only then is the child asked to stop normally.
            process.descendants().forEach(ProcessHandle::destroyForcibly);
            process.destroy();
            process.waitFor(30, TimeUnit.SECONDS);
        }
    }
}
