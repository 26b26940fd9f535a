package org.fenreto.update.gui;

/**
 * Called once a second while the update window polls the running update.
 */
public interface PollCallback {

    void run();
}
