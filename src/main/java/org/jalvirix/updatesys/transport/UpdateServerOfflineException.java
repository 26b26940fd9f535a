/*
 * Wraps an underlying failure as its own TransportException subtype, keeping the original cause.
 */
package org.jalvirix.updatesys.transport;

public class UpdateServerOfflineException extends TransportException {

    public UpdateServerOfflineException(final Throwable cause) {
        super(cause);
    }
}
