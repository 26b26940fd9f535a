/*
 * Checked exception that only wraps a cause.
 */
package org.jalvirix.updatesys.transport;

public class DoNOTTryNextGatewayOrProxyException extends Exception {

    public DoNOTTryNextGatewayOrProxyException(final Throwable cause) {
        super(cause);
    }
}
