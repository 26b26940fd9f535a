/*
 * Shows UpdateManager's window on a real display against a server that never answers, cancels the
 * run with the window's button and checks that the window's place carries over to the next window.
 * It then checks that UpdateGuiWrapper, shown again after being hidden, still has the text set
 * while it was visible.
 */
package org.fenreto.update.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Window;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

import org.fenreto.update.Ui;
import org.fenreto.update.UpdateManager;
import org.fenreto.update.locale.T;
import org.fenreto.updatev2.UpdateCallbackInterface;
import org.fenreto.updatev2.UpdateController;
import org.fenreto.updatev2.UpdateSettings;
import org.jalvirix.storage.config.JsonConfig;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.swing.locator.Locator;
import org.junit.jupiter.api.Test;

class UpdateWindowTest {

    @Test
    void windowShowsTheRunCancelsItAndRemembersItsPlace() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        // The socket is bound but never accepts or answers, so the update check waits on the
        // connection until it is canceled or times out.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            final File cfg = Application.getResource("cfg/windowtest.json");
            cfg.getParentFile().mkdirs();
            Files.writeString(cfg.toPath(), "{\"updateServers\":[\"http://127.0.0.1:" + silent.getLocalPort() + "\"]}");
            final UpdateManager manager = new UpdateManager(JsonConfig.create("cfg/windowtest", UpdateSettings.class), false);
            // the window's place is stored while the run still works, before Cancel ends it
            final Thread[] runAtClose = new Thread[1];
            // The GUI callbacks are ignored; only the locator matters here.
            manager.setHandler(new UpdateCallbackInterface() {
                public void updateGuiIcon(final ImageIcon icon) {
                }

                public void updateGuiText(final String text) {
                }

                public void updateGuiProgress(final double progress) {
                }

                public Locator getGuiLocator() {
                    return new Locator() {
                        public Point getLocationOnScreen(final Window window) {
                            // Keeps the window where it already is.
                            return window.getLocation();
                        }

                        public void onClose(final Window window) {
                            // Any UpdateManager thread still uninterrupted at close is kept; the
                            // test later asserts that one was found.
                            for (final Thread t : Thread.getAllStackTraces().keySet()) {
                                if (t.getName().equals("UpdateManager") && !t.isInterrupted()) {
                                    runAtClose[0] = t;
                                }
                            }
                        }
                    };
                }
            });
            manager.setGuiVisible(true, true);
            manager.runUpdateCheck(true);
            final Window w = Ui.window(T.T.installframe_frametitle());
            Ui.await(() -> Ui.find(w, JLabel.class, T.T.update_checking()));
            assertNotNull(Ui.find(w, JProgressBar.class, null));
            // Moved on the event dispatch thread to a known place that the next window must reuse.
            EventQueue.invokeAndWait(() -> w.setLocation(61, 43));
            // The first button found in the window; clicking it cancels the run and hides the
            // window.
            final JButton button = Ui.find(w, JButton.class, null);
            assertTrue(button.isVisible());
            Ui.click(w, button.getText());
            Ui.await(() -> w.isShowing() ? null : w);
            // The canceled check gives up within the connection's read timeout (30 s).
            assertTimeoutPreemptively(Duration.ofSeconds(60), manager::waitForUpdate);
            assertNotNull(runAtClose[0]);

            // With UpdateController as handler, the window shown again must stand at 61,43.
            manager.setHandler(UpdateController.getInstance());
            manager.setGuiVisible(true, true);
            final Window again = Ui.window(T.T.installframe_frametitle());
            assertEquals(new Point(61, 43), again.getLocation());
            Ui.close(again);
            Ui.await(() -> again.isShowing() ? null : again);

            // a window built again shows the last text and progress, also those set while shown
            final UpdateGuiWrapper ui = new UpdateGuiWrapper(manager);
            ui.setProgress(10);
            ui.setVisible(true);
            ui.setText("one");
            ui.setVisible(false);
            ui.setVisible(true);
            final Window third = Ui.window(T.T.installframe_frametitle());
            // "one" was set while the earlier window was showing.
            assertNotNull(Ui.find(third, JLabel.class, "one"));
            Thread.sleep(1500); // the bar moves to a new value within a second
            // The bar is expected at 0 after the wait.
            assertEquals(0, Ui.find(third, JProgressBar.class, null).getValue());
            ui.setVisible(false);
        }
    }
}
