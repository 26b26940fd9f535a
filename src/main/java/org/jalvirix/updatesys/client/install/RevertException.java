/*
 * Checked exception thrown when an installer action cannot be reverted; it carries a message, a
 * cause, or both, where the cause is an ExtIOException.
 */
package org.jalvirix.updatesys.client.install;

import org.jalvirix.utils.ExtIOException;

public class RevertException extends Exception {

    public RevertException(Throwable e) {
        super(e);
    }

    public RevertException(String message) {
        super(message);
    }

    public RevertException(ExtIOException e, String message) {
        super(message, e);
    }

}
