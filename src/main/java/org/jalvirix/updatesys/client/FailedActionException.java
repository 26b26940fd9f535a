/*
 * A checked exception that wraps the cause of a failed action.
 */
package org.jalvirix.updatesys.client;

public class FailedActionException extends Exception {

    public FailedActionException(final Throwable cause) {
        super(cause);
    }
}
