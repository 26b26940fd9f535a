package org.jalvirix.utils.swing.dialog;

/**
 * Sets up the look and feel before the first window.
 */
public interface LAFManagerInterface {

    void init();
}
