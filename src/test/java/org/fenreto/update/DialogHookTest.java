/*
 * Drives DialogHook's confirm, error, message and exception dialogs on a real display, each shown
 * from its own thread while the test finds its window by title and clicks or closes it.
 */
package org.fenreto.update;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JTextArea;

import org.jalvirix.utils.locale._AWU;
import org.jalvirix.utils.swing.dialog.DialogCanceledException;
import org.jalvirix.utils.swing.dialog.DialogClosedException;
import org.junit.jupiter.api.Test;

class DialogHookTest {

    /**
     * The show calls block until the dialog ends, so each runs on a new single-thread executor and
     * the test thread stays free to act on the window.
     */
    private static Future<?> show(final Callable<?> dialog) {
        return Executors.newSingleThreadExecutor().submit(dialog);
    }

    /**
     * Null when the call returned, else the exception it threw; a call still running after 5 s
     * fails the test with TimeoutException.
     */
    private static Throwable answer(final Future<?> f) throws Exception {
        try {
            f.get(5, TimeUnit.SECONDS);
            return null;
        } catch (final ExecutionException e) {
            return e.getCause();
        }
    }

    @Test
    void confirmErrorMessageAndExceptionDialogs() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        final Callable<?> confirm = () -> {
            DialogHook.showConfirmDialog(0, "Q", "Sure?", null, "Yes", "No");
            return null;
        };
        // Yes returns normally, No throws DialogCanceledException, and closing the window throws
        // DialogClosedException.
        Future<?> f = show(confirm);
        Window w = Ui.window("Q");
        assertNotNull(Ui.find(w, JTextArea.class, "Sure?"));
        Ui.click(w, "Yes");
        assertNull(answer(f));
        f = show(confirm);
        Ui.click(Ui.window("Q"), "No");
        assertInstanceOf(DialogCanceledException.class, answer(f));
        f = show(confirm);
        Ui.close(Ui.window("Q"));
        assertInstanceOf(DialogClosedException.class, answer(f));

        f = show(() -> {
            DialogHook.showErrorDialog(16, "E", "Broken");
            return null;
        });
        w = Ui.window("E");
        // The error dialog must offer no cancel button; closing it still returns normally.
        assertNull(Ui.find(w, JButton.class, _AWU.T.ABSTRACTDIALOG_BUTTON_CANCEL()));
        Ui.close(w);
        assertNull(answer(f));

        f = show(() -> {
            DialogHook.showMessageDialog("Hello");
            return null;
        });
        Ui.click(Ui.window(_AWU.T.DIALOG_MESSAGE_TITLE()), _AWU.T.ABSTRACTDIALOG_BUTTON_OK());
        assertNull(answer(f));

        f = show(() -> {
            DialogHook.showExceptionDialog(16, "X", "Failed", new IllegalStateException("boom"));
            return null;
        });
        w = Ui.window("X");
        // The details text area must hold the exception's class and message.
        assertNotNull(Ui.find(w, JTextArea.class, "IllegalStateException: boom"));
        Ui.click(w, _AWU.T.ABSTRACTDIALOG_BUTTON_OK());
        assertNull(answer(f));
    }
}
