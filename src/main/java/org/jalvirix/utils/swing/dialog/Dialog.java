/*
 * Single shared entry point for dialogs: showDialog displays a dialog and then calls
 * throwCloseExceptions, which may end the call with DialogClosedException or
 * DialogCanceledException. Look and feel setup goes through a manager that must be set with
 * setLafManager before initLaf does anything.
 */
package org.jalvirix.utils.swing.dialog;

import java.util.Locale;

import javax.swing.Icon;
import javax.swing.JTextArea;

import org.jalvirix.resources.AWUTheme;

/**
 * Shows dialogs; sets up the look and feel once before the first.
 */
public class Dialog {

    private static final Dialog INSTANCE = new Dialog();

    private LAFManagerInterface lafManager;
    private boolean             lafDone;

    public static Dialog getInstance() {
        return INSTANCE;
    }

    /**
     * The error icon for a text that speaks of an error or exception, the warning icon for a
     * warning, else the info icon.
     */
    public static Icon getIconByText(final String text) {
        // Lower-cased with Locale.ENGLISH so the keyword checks do not depend on the default
        // locale, and null gets the info icon. Error wins over warning, so "Warning: IO exception"
        // gets the error icon.
        final String t = text == null ? "" : text.toLowerCase(Locale.ENGLISH);
        if (t.contains("error") || t.contains("exception")) {
            return AWUTheme.I().getIcon("dialog/error", 32);
        }
        if (t.contains("warning")) {
            return AWUTheme.I().getIcon("dialog/warning", 32);
        }
        return AWUTheme.I().getIcon("dialog/info", 32);
    }

    static JTextArea createTextArea(final String text) {
        // Windows line breaks become plain ones; the area is read-only, takes no focus and is
        // transparent, so it reads like a label.
        final JTextArea area = new JTextArea(text == null ? "" : text.replace("\r\n", "\n"));
        area.setEditable(false);
        area.setFocusable(false);
        area.setOpaque(false);
        return area;
    }

    public void setLafManager(final LAFManagerInterface lafManager) {
        this.lafManager = lafManager;
    }

    public synchronized void initLaf() {
        // Without a manager nothing is marked done, so a call after setLafManager still runs init;
        // the flag is set before init, so a failing init is not tried again.
        if (!lafDone && lafManager != null) {
            lafDone = true;
            lafManager.init();
        }
    }

    public void showConfirmDialog(final int flags, final String title, final String message, final Icon icon, final String yes, final String no) throws DialogClosedException, DialogCanceledException {
        showDialog(new ConfirmDialog(flags, title, message, icon, yes, no));
    }

    public void showDialog(final AbstractDialog dialog) throws DialogClosedException, DialogCanceledException {
        dialog.displayDialog();
        dialog.throwCloseExceptions();
    }
}
