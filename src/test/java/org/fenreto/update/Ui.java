/*
 * Helpers for the GUI tests: window polls for a showing window by title, find searches a component
 * tree by type and text, and click and close act on the event dispatch thread.
 */
package org.fenreto.update;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.text.JTextComponent;

/**
 * Finds and works the windows of the tests.
 */
public class Ui {

    public static <T> T await(final Supplier<T> found) throws InterruptedException {
        // Up to 100 tries 100 ms apart, about ten seconds, before failing with an AssertionError.
        for (int i = 0; i < 100; i++) {
            final T t = found.get();
            if (t != null) {
                return t;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("not found");
    }

    public static Window window(final String title) throws InterruptedException {
        return await(() -> {
            for (final Window w : Window.getWindows()) {
                if (w.isShowing() && title.equals(w instanceof java.awt.Dialog ? ((java.awt.Dialog) w).getTitle() : ((java.awt.Frame) w).getTitle())) {
                    return w;
                }
            }
            return null;
        });
    }

    public static <T extends Component> T find(final Container c, final Class<T> type, final String text) {
        for (final Component child : c.getComponents()) {
            // A null text matches any component of the type; otherwise the button, label or text
            // component text must contain it. The search is depth-first, so the first match in
            // component order wins.
            if (type.isInstance(child) && (text == null || text(child) != null && text(child).contains(text))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                final T t = find((Container) child, type, text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    private static String text(final Component c) {
        return c instanceof AbstractButton ? ((AbstractButton) c).getText() : c instanceof JLabel ? ((JLabel) c).getText() : c instanceof JTextComponent ? ((JTextComponent) c).getText() : null;
    }

    public static void click(final Window w, final String button) {
        final AbstractButton b = find(w, AbstractButton.class, button);
        // Runs later on the event dispatch thread and returns at once, so callers poll for the
        // effect.
        EventQueue.invokeLater(b::doClick);
    }

    public static void close(final Window w) {
        // The event a click on the close box sends, so the window's own close handling runs.
        EventQueue.invokeLater(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
    }
}
