package org.fenreto.update;

import java.awt.Window;
import java.text.NumberFormat;

import javax.swing.ImageIcon;

import org.fenreto.update.gui.PollCallback;

public class HeadlessUpdateGuiWrapper implements UIInterface {
    /**
     * Default-locale NumberFormat, so in an English locale 42.12345 prints as "42.123" with at
     * most three fraction digits and grouping separators above 999.
     */
    private final NumberFormat df     = NumberFormat.getInstance();
    private Thread             poller;
    private UpdateManager      updateManager;

    public HeadlessUpdateGuiWrapper(UpdateManager updateManager) {
        this.updateManager = updateManager;
    }

    @Override
    public void setIcon(ImageIcon icon) {
    }

    @Override
    public void setText(String text) {
        System.out.println("Update Message: " + text);
    }

    @Override
    public void setProgress(final double d) {
        System.out.println("Update Progress: " + df.format(d) + "%");
    }

    @Override
    public void onHead() {
        System.out.println("FenreTo is Up2Date");
    }

    @Override
    public synchronized void startPoll(final PollCallback pollCallback) {
        // At most one poller runs at a time; an existing one is interrupted before the new one is
        // made.
        if (poller != null) {
            stopPoll();
        }

        poller = new Thread("Update Poller") {
            public void run() {
                try {
                    // The callback runs once per second; an interrupt that arrives while the
                    // callback runs leaves the flag set, so the next sleep throws at once and the
                    // loop ends.
                    while (true) {
                        pollCallback.run();
                        Thread.sleep(1000);
                    }
                } catch (InterruptedException e) {
                    // Only this thread's own entry is cleared, not a poller started since.
                    synchronized (HeadlessUpdateGuiWrapper.this) {
                        if (poller == this) {
                            poller = null;
                        }
                    }
                    return;
                }
            }
        };
        // Daemon, so a still-running poller does not keep the JVM alive.
        poller.setDaemon(true);
        poller.start();
    }

    @Override
    public synchronized void stopPoll() {
        if (poller != null) {
            poller.interrupt();
            // Cleared right away, so a startPoll that follows cannot see the stopped thread.
            poller = null;
        }
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    public void setVisible(boolean b) {
    }

    @Override
    public void setCancelText(String label) {
    }

    @Override
    public void toFront() {
    }

    @Override
    public void setExtendedState(int state) {
    }

    @Override
    public Window getWindow() {
        // Callers must check isVisible, which is always false here, before asking for the window.
        throw new IllegalStateException("Cannot access window in headless mode");

    }

    @Override
    public void setAlwaysOnTop(boolean top) {
    }

}
