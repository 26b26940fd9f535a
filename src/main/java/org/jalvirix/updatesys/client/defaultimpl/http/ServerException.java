package org.jalvirix.updatesys.client.defaultimpl.http;

import org.jalvirix.updatesys.transport.TransportException;

/**
 * The update server itself answered with an error.
 */
public class ServerException extends TransportException {

    public ServerException(final Exception e) {
        super(e);
    }
}
