package org.jalvirix.swing;

import javax.swing.JFrame;

/**
 * Base of the project's frames.
 */
public class ExtJFrame extends JFrame {

    public ExtJFrame(final String title) {
        super(title);
    }
}
