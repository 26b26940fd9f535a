/*
 * Base for modal dialogs whose content subclasses supply through layoutDialogContent.
 * displayDialog blocks until the user leaves the dialog. Without a display, it prints
 * getConsoleText on a ConsoleDialog under the console lock and waits for yes or no. Otherwise it
 * builds a JDialog on the event thread through EDTRunner and waits for it. The outcome is kept in
 * two flags: closed starts true and is cleared by OK or cancel, and canceled is set only by
 * cancel. Calling throwCloseExceptions before displayDialog therefore reports the dialog as
 * closed.
 */
package org.jalvirix.utils.swing.dialog;

import java.awt.BorderLayout;
import java.awt.Dialog.ModalityType;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jalvirix.console.AbstractConsole;
import org.jalvirix.console.ConsoleDialog;
import org.jalvirix.uio.UIOManager;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.locale._AWU;
import org.jalvirix.utils.swing.EDTRunner;

/**
 * A modal dialog: icon, content and the OK and cancel buttons. displayDialog shows it and waits;
 * throwCloseExceptions then tells how it was left.
 */
public abstract class AbstractDialog {

    /**
     * Static, so one parent window serves every dialog unless getDesiredRootFrame is overridden.
     */
    private static Window defaultRoot;

    public static Window getDefaultRoot() {
        return defaultRoot;
    }

    public static void setDefaultRoot(final Window root) {
        defaultRoot = root;
    }

    private final int        flags;
    private String           title;
    protected final String   message;
    private final Icon       icon;
    private final String     okText;
    private final String     cancelText;
    /**
     * Volatile because the flags are written on the event thread and read afterwards by the thread
     * that showed the dialog.
     */
    private volatile boolean closed = true;
    private volatile boolean canceled;

    protected AbstractDialog(final int flags, final String title, final String message, final Icon icon, final String okText, final String cancelText) {
        this.flags = flags;
        this.title = title;
        this.message = message;
        this.icon = icon;
        // Null button texts fall back to the translated OK and Cancel.
        this.okText = okText == null ? _AWU.T.ABSTRACTDIALOG_BUTTON_OK() : okText;
        this.cancelText = cancelText == null ? _AWU.T.ABSTRACTDIALOG_BUTTON_CANCEL() : cancelText;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    protected Window getDesiredRootFrame() {
        return defaultRoot;
    }

    protected abstract JComponent layoutDialogContent();

    protected String getConsoleText() {
        return message;
    }

    /**
     * Without a display the dialog runs on the console.
     */
    public void displayDialog() {
        if (Application.isHeadless()) {
            // Holding the shared console lock keeps other console users from interleaving with the
            // prompt.
            synchronized (AbstractConsole.LOCK) {
                final ConsoleDialog cd = new ConsoleDialog(title);
                cd.start();
                try {
                    cd.printLines(getConsoleText());
                    // Returning normally counts as OK; a DialogClosedException leaves closed true,
                    // so the outcome is reported as closed.
                    cd.waitYesOrNo(flags, okText, cancelText);
                    closed = false;
                } catch (final DialogCanceledException e) {
                    closed = false;
                    canceled = true;
                } catch (final DialogClosedException e) {
                } finally {
                    cd.end();
                }
            }
            return;
        }
        // Runs before any Swing component of the dialog is built.
        Dialog.getInstance().initLaf();
        new EDTRunner() {

            @Override
            protected void runInEDT() {
                final Window root = getDesiredRootFrame();
                // Application-modal, so setVisible below blocks until dispose; runInEDT and then
                // getReturnValue return only after the dialog is left.
                final JDialog dialog = new JDialog(root, title, ModalityType.APPLICATION_MODAL);
                // Closing the window disposes it without touching the flags, so closed stays true.
                dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                final JPanel panel = new JPanel(new BorderLayout(10, 10));
                panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
                if (icon != null) {
                    panel.add(new JLabel(icon), BorderLayout.WEST);
                }
                panel.add(layoutDialogContent(), BorderLayout.CENTER);
                final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
                final JButton ok = new JButton(okText);
                ok.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(final ActionEvent e) {
                        closed = false;
                        dialog.dispose();
                    }
                });
                buttons.add(ok);
                // The BUTTONS_HIDE_CANCEL bit in flags leaves out the cancel button; with it set,
                // only OK or closing the window remains.
                if ((flags & UIOManager.BUTTONS_HIDE_CANCEL) == 0) {
                    final JButton cancel = new JButton(cancelText);
                    cancel.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(final ActionEvent e) {
                            closed = false;
                            canceled = true;
                            dialog.dispose();
                        }
                    });
                    buttons.add(cancel);
                }
                panel.add(buttons, BorderLayout.SOUTH);
                dialog.setContentPane(panel);
                // Makes Enter press OK.
                dialog.getRootPane().setDefaultButton(ok);
                dialog.pack();
                // With a null root the dialog is centered on the screen.
                dialog.setLocationRelativeTo(root);
                dialog.setVisible(true);
            }
        }.getReturnValue();
    }

    public void throwCloseExceptions() throws DialogClosedException, DialogCanceledException {
        // closed is checked first. Closing the window raises DialogClosedException, cancel raises
        // DialogCanceledException, and OK returns normally.
        if (closed) {
            throw new DialogClosedException(title);
        }
        if (canceled) {
            throw new DialogCanceledException(title);
        }
    }
}
