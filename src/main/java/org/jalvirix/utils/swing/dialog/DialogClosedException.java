package org.jalvirix.utils.swing.dialog;

/**
 * The user closed the dialog without answering.
 */
public class DialogClosedException extends Exception {

    public DialogClosedException(final String title) {
        super("Dialog closed: " + title);
    }
}
