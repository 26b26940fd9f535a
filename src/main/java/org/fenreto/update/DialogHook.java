/*
 * Shows confirm, error, exception and message dialogs for the updater, parenting each Swing dialog
 * to the first visible UpdateGui window when one exists and leaving it unparented otherwise.
 * showErrorDialog and showMessageDialog go through showConfirmDialog and only log a close or
 * cancel, while showConfirmDialog itself rethrows those two exceptions and swallows every other
 * failure. In headless mode showExceptionDialog writes to the console instead of building a
 * dialog.
 */
package org.fenreto.update;

import java.awt.Window;

import javax.swing.Icon;

import org.jalvirix.console.AbstractConsole;
import org.jalvirix.console.ConsoleDialog;
import org.jalvirix.resources.AWUTheme;
import org.jalvirix.uio.ConfirmDialogInterface;
import org.jalvirix.uio.ExceptionDialogInterface;
import org.jalvirix.uio.UIOManager;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.Exceptions;
import org.jalvirix.utils.locale._AWU;
import org.jalvirix.utils.logging2.extmanager.LoggerFactory;
import org.jalvirix.utils.swing.dialog.ConfirmDialog;
import org.jalvirix.utils.swing.dialog.Dialog;
import org.jalvirix.utils.swing.dialog.DialogCanceledException;
import org.jalvirix.utils.swing.dialog.DialogClosedException;
import org.jalvirix.utils.swing.dialog.ExceptionDialog;
import org.fenreto.update.gui.UpdateGui;

public class DialogHook {

    /**
     * yes and no are passed straight to ConfirmDialog; both error and message wrappers pass null
     * for them.
     */
    public static void showConfirmDialog(final int flags,
            final String title,
            final String msg,
            final Icon icon,
            final String yes,
            final String no) throws DialogClosedException, DialogCanceledException {
        try {

            ConfirmDialog dialog = new ConfirmDialog(flags, title, msg, icon, yes, no) {

                @Override
                protected Window getDesiredRootFrame() {
                    // Scans every open window and takes the first visible UpdateGui, so the dialog
                    // stacks above the updater window; with none visible it returns null and the
                    // dialog has no parent.
                    for (final Window w : Window.getWindows()) {
                        if (w instanceof UpdateGui && w.isVisible()) {
                            return w;
                        }
                    }
                    return null;
                }

            };
            // throwCloseExceptions turns a user close or cancel into the two checked exceptions
            // caught below, so the caller can tell a declined dialog from a confirmed one.
            UIOManager.I().show(ConfirmDialogInterface.class, dialog).throwCloseExceptions();
        } catch (DialogCanceledException e) {
            throw e;
        } catch (DialogClosedException e) {
            throw e;
        } catch (Throwable e) {
            System.err.println("Exception During confirmation. continue");
            e.printStackTrace();

        }
    }

    /**
     * Uses the 32-pixel "dialog/error" icon with default button labels; a close or cancel is
     * logged, not passed to the caller.
     */
    public static void showErrorDialog(int flag, String title, String msg) {
        try {
            showConfirmDialog(flag, title, msg, AWUTheme.I().getIcon("dialog/error", 32), null, null);
        } catch (DialogClosedException e2) {
            LoggerFactory.getDefaultLogger().log(e2);
        } catch (DialogCanceledException e2) {
            LoggerFactory.getDefaultLogger().log(e2);
        }

    }

    public static void showExceptionDialog(final int flags, final String title, final String message, final Throwable e) {
        if (Application.isHeadless()) {
            // The shared console lock is held for the whole exchange, so other console users
            // cannot print between the title, message and stack trace.
            synchronized (AbstractConsole.LOCK) {

                ConsoleDialog cd = new ConsoleDialog("Exception Occured");
                cd.start();
                try {
                    cd.println(title);
                    cd.printLines(message);
                    cd.println("Stacktrace:");
                    cd.printLines(Exceptions.getStackTrace(e));
                    cd.waitToContinue();
                } finally {
                    cd.end();
                }
                // Returns here so no Swing dialog is built when headless.
                return;
            }

        }
        ExceptionDialog dialog = new ExceptionDialog(flags, title, message, e, null, null) {

            @Override
            protected Window getDesiredRootFrame() {
                for (final Window w : Window.getWindows()) {
                    if (w instanceof UpdateGui && w.isVisible()) {
                        return w;
                    }
                }
                return null;
            }
        };

        // Unlike showConfirmDialog, only close and cancel are caught here; any other exception
        // from show propagates to the caller.
        try {
            UIOManager.I().show(ExceptionDialogInterface.class, dialog);
            dialog.throwCloseExceptions();
        } catch (DialogClosedException e2) {
            LoggerFactory.getDefaultLogger().log(e2);
        } catch (DialogCanceledException e2) {
            LoggerFactory.getDefaultLogger().log(e2);
        }

    }

    public static void showMessageDialog(final String message) {

        try {
            // The title is the localized message title and the icon is picked from the message
            // text by Dialog.getIconByText.
            showConfirmDialog(20, _AWU.T.DIALOG_MESSAGE_TITLE(), message, Dialog.getIconByText(message), null, null);
        } catch (DialogClosedException e) {
            LoggerFactory.getDefaultLogger().log(e);
        } catch (DialogCanceledException e) {
            LoggerFactory.getDefaultLogger().log(e);
        }

    }

}
