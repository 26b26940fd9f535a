/*
 * Runs the console side of DialogHook and UpdateManager in a separate headless JVM and checks what
 * it prints. run starts this class's main with a mode and fixed standard input and returns the
 * combined output; "dialog" answers an exception dialog and two confirm dialogs from that input,
 * and any other mode runs an update check. The last test checks HeadlessUpdateGuiWrapper's polling
 * in this JVM.
 */
package org.fenreto.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.fenreto.updatev2.UpdateSettings;
import org.jalvirix.storage.config.JsonConfig;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.swing.dialog.DialogCanceledException;
import org.jalvirix.utils.swing.dialog.DialogClosedException;
import org.junit.jupiter.api.Test;

/**
 * Without a display: the update progress and DialogHook's dialogs on the console.
 */
class ConsoleTest {

    public static void main(final String[] args) throws Exception {
        if (args[0].equals("dialog")) {
            DialogHook.showExceptionDialog(0, "Title1", "Line1\r\nLine2", new IllegalStateException("boom"));
            for (int i = 0; i < 2; i++) {
                try {
                    DialogHook.showConfirmDialog(0, "Q", "Sure?", null, "Yes", "No");
                } catch (final DialogCanceledException e) {
                    System.out.println("canceled");
                } catch (final DialogClosedException e) {
                    System.out.println("closed");
                }
            }
        } else {
            final UpdateManager manager = new UpdateManager(JsonConfig.create("cfg/consoletest", UpdateSettings.class), false);
            manager.runUpdateCheck(true);
            manager.waitForUpdate();
        }
    }

    private static String run(final String arg, final String input) throws Exception {
        // Same java binary and class path, headless so no window can open, and the application
        // home as working folder so relative cfg paths match; stderr is merged into the output.
        final Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), ConsoleTest.class.getName(), arg).directory(new File(Application.getHome())).redirectErrorStream(true).start();
        p.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
        // Closing stdin gives the child end of input right after the given text.
        p.getOutputStream().close();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        return new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    void dialogsPrintAndReadAnswersUntilEndOfInput() throws Exception {
        // After the blank line taken by the exception dialog, "n" answers the first confirm as
        // canceled, and end of input ends the second as closed.
        final String out = run("dialog", "\nn\n");
        assertTrue(out.contains("| Title1\n| Line1\n| Line2\n| Stacktrace:\n| java.lang.IllegalStateException: boom"), out);
        assertTrue(out.contains("| Sure?"), out);
        assertTrue(out.contains("canceled\n") && out.indexOf("canceled") < out.indexOf("closed"), out);
    }

    @Test
    void headlessUpdatePrintsTextAndProgress() throws Exception {
        final int port;
        // Opening and closing a socket on port 0 yields a free port with nothing listening, so the
        // update check against it fails.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        final File cfg = Application.getResource("cfg/consoletest.json");
        cfg.getParentFile().mkdirs();
        Files.writeString(cfg.toPath(), "{\"updateServers\":[\"http://127.0.0.1:" + port + "\"]}");
        final String out = run("update", "");
        assertTrue(out.contains("Update Message: Checking for updates..."), out);
        // The printed percentage may be negative, hence the optional minus.
        assertTrue(out.matches("(?s).*Update Progress: -?\\d+%.*"), out);
        assertTrue(out.contains("Update Message: The update failed: "), out);
    }

    @Test
    void aRestartedPollerStillStops() throws Exception {
        final AtomicInteger calls = new AtomicInteger();
        final HeadlessUpdateGuiWrapper ui = new HeadlessUpdateGuiWrapper(null);
        // Starting twice and stopping once must leave no poller running: the count taken at stop
        // may not grow over the next 2.5 s.
        ui.startPoll(calls::incrementAndGet);
        ui.startPoll(calls::incrementAndGet);
        Thread.sleep(200);
        ui.stopPoll();
        final int stopped = calls.get();
        Thread.sleep(2500);
        assertEquals(stopped, calls.get());
    }
}
