package org.jalvirix.updatesys.client.defaultimpl.http;

import org.jalvirix.updatesys.transport.TransportException;

/**
 * No proxy, and no direct connection, reached the server.
 */
public class NoConnectionException extends TransportException {

    public NoConnectionException(final String message) {
        super(message);
    }

    public NoConnectionException(final String message, final Throwable cause) {
        super(message);
        initCause(cause);
    }
}
