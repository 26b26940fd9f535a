/*
 * Checked exception for a failed install, carrying either a message or a cause.
 */
package org.jalvirix.updatesys.client;

public class InstallException extends Exception {

    public InstallException(final String message) {
        super(message);
    }

    public InstallException(final Throwable cause) {
        super(cause);
    }
}
