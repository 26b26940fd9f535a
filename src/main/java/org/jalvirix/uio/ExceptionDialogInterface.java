package org.jalvirix.uio;

/**
 * A shown exception dialog.
 */
public interface ExceptionDialogInterface {
}
