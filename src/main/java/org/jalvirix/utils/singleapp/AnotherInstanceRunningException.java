/*
 * A checked exception that carries only a message.
 */
package org.jalvirix.utils.singleapp;

public class AnotherInstanceRunningException extends Exception {
    public AnotherInstanceRunningException(final String message) {
        super(message);
    }
}
