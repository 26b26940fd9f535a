/*
 * Unchecked exception built from either a message or a cause.
 */
package org.jalvirix.exceptions;

public class WTFException extends RuntimeException {

    public WTFException(final String message) {
        super(message);
    }

    public WTFException(final Throwable cause) {
        super(cause);
    }
}
