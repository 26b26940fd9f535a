/*
 * Checked exception for transport failures, carrying either a message or a cause.
 */
package org.jalvirix.updatesys.transport;

public class TransportException extends Exception {

    public TransportException(final String message) {
        super(message);
    }

    public TransportException(final Throwable cause) {
        super(cause);
    }
}
