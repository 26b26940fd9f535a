package org.jalvirix.utils.swing.dialog;

/**
 * The user answered the dialog with cancel.
 */
public class DialogCanceledException extends Exception {

    public DialogCanceledException(final String title) {
        super("Dialog canceled: " + title);
    }
}
