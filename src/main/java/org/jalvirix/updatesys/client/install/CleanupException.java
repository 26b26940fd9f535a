/*
 * Checked exception for a failed cleanup, carrying either a message or a cause.
 */
package org.jalvirix.updatesys.client.install;

public class CleanupException extends Exception {

    public CleanupException(final String message) {
        super(message);
    }

    public CleanupException(final Throwable cause) {
        super(cause);
    }
}
