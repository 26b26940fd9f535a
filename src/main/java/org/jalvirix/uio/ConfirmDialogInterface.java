package org.jalvirix.uio;

import org.jalvirix.utils.swing.dialog.DialogCanceledException;
import org.jalvirix.utils.swing.dialog.DialogClosedException;

/**
 * The answer of a shown confirm dialog.
 */
public interface ConfirmDialogInterface {

    void throwCloseExceptions() throws DialogClosedException, DialogCanceledException;
}
