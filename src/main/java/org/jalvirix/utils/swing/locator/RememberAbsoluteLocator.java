/*
 * Keeps one stored position per id in a JSON config. Until a window with that id has been closed
 * once, it is centred on the usable screen area; afterwards it is placed where it was last closed.
 */
package org.jalvirix.utils.swing.locator;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;

import org.jalvirix.storage.config.JsonConfig;

/**
 * Remembers the last position of a window under its id (cfg/&lt;this class&gt;.&lt;id&gt;.json); the centre of
 * the screen until one is stored.
 */
public class RememberAbsoluteLocator implements Locator {

    public interface LocationStorage {

        boolean isValid();

        void setValid(boolean valid);

        int getX();

        void setX(int x);

        int getY();

        void setY(int y);
    }

    private final String          id;
    private final LocationStorage storage;

    public RememberAbsoluteLocator(final String id) {
        this.id = id;
        storage = JsonConfig.create("cfg/" + RememberAbsoluteLocator.class.getName() + "." + id, LocationStorage.class);
    }

    @Override
    public Point getLocationOnScreen(final Window window) {
        if (storage.isValid()) {
            return new Point(storage.getX(), storage.getY());
        }
        final Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        // Centres within the maximum window bounds, which leave out taskbars: for bounds
        // 0,0,1920x1040 and a 400x300 window this gives (760, 370).
        return new Point(screen.x + (screen.width - window.getWidth()) / 2, screen.y + (screen.height - window.getHeight()) / 2);
    }

    @Override
    public void onClose(final Window window) {
        storage.setX(window.getX());
        storage.setY(window.getY());
        // Valid is set only here, so a stored position is used only after a close has written both
        // coordinates.
        storage.setValid(true);
    }

    @Override
    public String toString() {
        return "RememberAbsoluteLocator(" + id + ")";
    }
}
