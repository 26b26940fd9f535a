package org.jalvirix.utils.swing.locator;

import java.awt.Point;
import java.awt.Window;

/**
 * Places a window when it is shown and learns from it when it closes.
 */
public interface Locator {

    Point getLocationOnScreen(Window window);

    void onClose(Window window);
}
