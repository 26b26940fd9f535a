/*
 * A yes/no dialog whose content is only its message, shown as a read-only text area; flags,
 * buttons and answer handling come from AbstractDialog.
 */
package org.jalvirix.utils.swing.dialog;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.jalvirix.uio.ConfirmDialogInterface;

/**
 * A message with yes (OK) and no (cancel).
 */
public class ConfirmDialog extends AbstractDialog implements ConfirmDialogInterface {

    public ConfirmDialog(final int flags, final String title, final String message, final Icon icon, final String yes, final String no) {
        super(flags, title, message, icon, yes, no);
    }

    @Override
    protected JComponent layoutDialogContent() {
        return Dialog.createTextArea(message);
    }
}
